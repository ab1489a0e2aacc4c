// Stands in for the game's play connection: sends chat and commands (printed, as the stand-in has no server)
// and keeps the online players while joined.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class ClientPacketListener {
    private final List<PlayerInfo> players = new CopyOnWriteArrayList<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    public void sendChat(String message) {
        if (ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) {
            System.out.println("[SEND CHAT] " + message);
        }
    }

    public void sendCommand(String command) {
        if (ClientSendMessageEvents.ALLOW_COMMAND.invoker().allowSendCommandMessage(command)) {
            System.out.println("[SEND COMMAND] /" + command);
        }
    }
}
