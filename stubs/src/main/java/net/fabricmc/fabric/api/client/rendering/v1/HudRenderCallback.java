// Stands in for the Fabric API's HUD render callback, fired each frame while the HUD is drawn.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = new Event<>(ls -> (drawContext, tickCounter) -> {
        for (HudRenderCallback l : ls) l.onHudRender(drawContext, tickCounter);
    });

    void onHudRender(GuiGraphicsExtractor drawContext, DeltaTracker tickCounter);
}
