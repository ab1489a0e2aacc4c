// Stands in for the game's input helper: whether a GLFW key is held down in the window.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static boolean isKeyDown(Window window, int key) {
        return window.keysDown.contains(key);
    }
}
