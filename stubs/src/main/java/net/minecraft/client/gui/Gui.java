// Stands in for the game's in-game GUI: the HUD with its chat and action bar, drawn each frame, and the
// screen switch.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setScreen(Screen screen) {
        if (minecraft.screen != null) minecraft.screen.removed();
        minecraft.screen = screen;
        if (screen == null) return;
        int w = minecraft.getWindow().getGuiScaledWidth();
        int h = minecraft.getWindow().getGuiScaledHeight();
        screen.init(minecraft, w, h);
        ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, w, h);
    }

    /**
     * Prints the text to standard output with colour codes removed; the game's Gui instead shows
     * it above the hotbar for a while.
     */
    public void setOverlayMessage(Component message) {
        System.out.println("[ACTION BAR] " + message.getString().replaceAll("§.", ""));
    }

    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudRenderCallback.EVENT.invoker().onHudRender(graphics, deltaTracker);
    }

    public static class Hud {
        public final ChatComponent chat = new ChatComponent();
    }
}
