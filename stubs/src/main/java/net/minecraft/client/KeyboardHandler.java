// Stands in for the game's keyboard handler: the key callback (keys go to the open screen, else to the key
// bindings) and the clipboard (kept in memory).
package net.minecraft.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private volatile String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text;
    }

    public void keyPress(int key, boolean press) {
        minecraft.getWindow().setKey(key, press);
        Screen screen = minecraft.screen;
        if (!press) {
            KeyMapping.set(key, false);
        } else if (screen != null) {
            KeyEvent event = new KeyEvent(key);
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) screen.keyPressed(event);
        } else {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        }
    }
}
