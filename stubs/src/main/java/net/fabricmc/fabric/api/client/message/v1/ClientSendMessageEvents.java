// Stands in for the Fabric API's send-message events: any listener returning false keeps the chat line or command from being sent.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(ls -> message -> {
        for (AllowChat l : ls) if (!l.allowSendChatMessage(message)) return false;
        return true;
    });
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>(ls -> command -> {
        for (AllowCommand l : ls) if (!l.allowSendCommandMessage(command)) return false;
        return true;
    });

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface AllowCommand {
        boolean allowSendCommandMessage(String command);
    }
}
