// Stands in for the game's mouse button event: pointer position in GUI pixels.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y) {
}
