// Stands in for the game's frame timer handed to HUD renderers (the stand-in draws whole ticks only).
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
