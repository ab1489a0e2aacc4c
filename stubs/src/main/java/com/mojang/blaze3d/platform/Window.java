// Stands in for the game's window: an 854x480 frame buffer with the game's GUI scale, and the keys held down.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;

public class Window {
    private static final int WIDTH = 854;
    private static final int HEIGHT = 480;
    final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public void setKey(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    /** The game's rule: the largest scale up to the setting (0 = auto) that leaves at least 320x240. */
    public int getGuiScale() {
        int wanted = Minecraft.getInstance().options.guiScale().get();
        int scale = 1;
        while (scale != wanted && WIDTH / (scale + 1) >= 320 && HEIGHT / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() {
        return (WIDTH + getGuiScale() - 1) / getGuiScale();
    }

    public int getGuiScaledHeight() {
        return (HEIGHT + getGuiScale() - 1) / getGuiScale();
    }
}
