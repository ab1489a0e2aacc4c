package dev.belnodex.ttyclient.client.hud

import dev.belnodex.ttyclient.client.ui.Draw
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * A line of text on the HUD with a background box, placed at an anchor plus an offset. The
 * subclass supplies the values (usually from its config); this class does the layout and drawing.
 */
abstract class HudElement {
    abstract fun getEnabled(): Boolean
    abstract fun getAnchor(): HudAnchor
    abstract fun setAnchor(anchor: HudAnchor)
    abstract fun getOffsetX(): Int
    abstract fun getOffsetY(): Int
    abstract fun setOffset(x: Int, y: Int)
    abstract fun getTextColor(): Int
    abstract fun getBackgroundColor(): Int

    /** The text drawn each frame. */
    abstract fun resolveText(): String

    /** Stand-in text for placing the element while its real text is not wanted. */
    abstract fun previewText(): String

    fun render(ctx: GuiGraphicsExtractor) {
        if (!getEnabled()) return
        val mc = Minecraft.getInstance()
        val text = resolveText()
        // The box is sized from the text each frame, since the text (a clock) changes.
        val w = mc.font.width(text) + PAD * 2
        val h = mc.font.lineHeight + PAD * 2
        val anchor = getAnchor()
        val x = if (anchor.right) mc.window.guiScaledWidth - w - getOffsetX() else getOffsetX()
        val y = if (anchor.bottom) mc.window.guiScaledHeight - h - getOffsetY() else getOffsetY()
        Draw.rect(ctx, x, y, w, h, getBackgroundColor())
        ctx.text(mc.font, text, x + PAD, y + PAD, getTextColor(), false)
    }

    private companion object {
        const val PAD = 2
    }
}
