// Stands in for the Fabric API's screen events; AFTER_INIT fires each time a screen is set and initialised.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = new Event<>(ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
