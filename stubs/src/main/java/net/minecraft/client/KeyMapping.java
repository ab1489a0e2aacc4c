// Stands in for the game's key binding: its GLFW key, down state and click count (clicks counted on press,
// used up by the game in its tick). KeyMappingAccessor is added by Mixin at load time in the game; the
// stand-in implements it directly.
package net.minecraft.client;

import dev.belnodex.ttyclient.mixin.accessors.KeyMappingAccessor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyMapping implements KeyMappingAccessor {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final int key;
    private volatile boolean isDown;
    private volatile int clickCount;

    public KeyMapping(int key) {
        this.key = key;
        ALL.add(this);
    }

    /** A press of the key: one more click on each mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : ALL) if (m.key == key) m.clickCount++;
    }

    public static void set(int key, boolean down) {
        for (KeyMapping m : ALL) if (m.key == key) m.setDown(down);
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    @Override
    public int getClickCount() {
        return clickCount;
    }

    @Override
    public void setClickCount(int clickCount) {
        this.clickCount = clickCount;
    }
}
