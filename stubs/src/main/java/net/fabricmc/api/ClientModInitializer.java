// Stands in for the loader's client entry point interface.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
