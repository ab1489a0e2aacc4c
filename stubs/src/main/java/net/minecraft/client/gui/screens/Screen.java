// Stands in for the game's screen base class: size, font, input handlers and Escape to close.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Minecraft minecraft = Minecraft.getInstance();
    protected final Font font = minecraft.font;
    protected final Component title;
    public int width;
    public int height;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {
    }

    public void removed() {
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here, while the game's Screen first asks shouldCloseOnEsc() and
        // also moves focus with Tab and the arrow keys.
        if (event.key() != GLFW.GLFW_KEY_ESCAPE) return false;
        onClose();
        return true;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
