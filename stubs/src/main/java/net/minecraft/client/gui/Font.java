// Stands in for the game's font: 9 px lines and a fixed advance of 6 px per character (colour codes take none).
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        String shown = text.replaceAll("§.", "");
        return 6 * shown.codePointCount(0, shown.length());
    }

    public int width(Component text) {
        return width(text.getString());
    }
}
