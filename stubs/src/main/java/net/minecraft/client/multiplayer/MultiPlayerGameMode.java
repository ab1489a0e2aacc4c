// Stands in for the game's client-side game mode holder.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private volatile GameType playerMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return playerMode;
    }

    public void setLocalMode(GameType mode) {
        playerMode = mode;
    }
}
