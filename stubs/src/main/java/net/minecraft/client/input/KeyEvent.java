// Stands in for the game's key event: GLFW key code, scancode and GLFW modifier bits.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
