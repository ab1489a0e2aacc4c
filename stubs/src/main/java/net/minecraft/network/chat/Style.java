// Stands in for the game's immutable text style: colour, underline, strikethrough, click and hover events, font.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public record Style(TextColor color, Boolean underlined, Boolean strikethrough, ClickEvent clickEvent,
                    HoverEvent hoverEvent, Identifier font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    /**
     * Always builds a new Style, where the game returns this same one when the colour is
     * unchanged.
     */
    public Style withColor(TextColor color) {
        return new Style(color, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withStrikethrough(Boolean strikethrough) {
        return new Style(color, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, underlined, strikethrough, clickEvent, hoverEvent, font);
    }

    public Style withFont(Identifier font) {
        return new Style(color, underlined, strikethrough, clickEvent, hoverEvent, font);
    }
}
