// Stands in for the game's chat window: each line added to the chat is printed as "[CHAT] text".
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class ChatComponent {
    public void addMessage(Component message) {
        System.out.println("[CHAT] " + message.getString().replaceAll("§.", ""));
    }

    public void addClientSystemMessage(Component message) {
        addMessage(message);
    }
}
