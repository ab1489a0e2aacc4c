// Stands in for the game's click action on chat text.
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
