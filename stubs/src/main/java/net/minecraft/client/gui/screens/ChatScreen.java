// Stands in for the game's chat screen: an input line; Enter sends it as chat, or as a command when it starts
// with "/", and closes the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) {
        super(Component.literal("Chat screen"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox();
        input.setValue(initial);
    }

    public EditBox getInput() {
        return input;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() != GLFW.GLFW_KEY_ENTER && event.key() != GLFW.GLFW_KEY_KP_ENTER) return false;
        handleChatInput(input.getValue(), true);
        if (minecraft.screen == this) minecraft.gui.setScreen(null);
        return true;
    }

    /**
     * addToRecentChat is ignored here, while the game's ChatScreen adds the line to the chat
     * history when it is true.
     */
    public void handleChatInput(String message, boolean addToRecentChat) {
        message = message.trim().replaceAll("\\s+", " ");
        if (message.isEmpty()) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
        graphics.text(font, input.getValue(), 4, height - 12, 0xFFE0E0E0, true);
    }
}
