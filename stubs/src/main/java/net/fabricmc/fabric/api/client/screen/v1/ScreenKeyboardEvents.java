// Stands in for the Fabric API's per-screen keyboard events; a false from allowKeyPress keeps the key from the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public final class ScreenKeyboardEvents {
    private static final Map<Screen, Event<AllowKeyPress>> ALLOW_KEY_PRESS = new WeakHashMap<>();

    public static synchronized Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ALLOW_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(ls -> (sc, event) -> {
            for (AllowKeyPress l : ls) if (!l.allowKeyPress(sc, event)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }
}
