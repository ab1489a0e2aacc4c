// Stands in for the game's tab-list entry of an online player.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;
    private final int latency;

    public PlayerInfo(GameProfile profile, int latency) {
        this.profile = profile;
        this.latency = latency;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public int getLatency() {
        return latency;
    }
}
