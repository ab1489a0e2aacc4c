package dev.belnodex.ttyclient.client.ui

import net.minecraft.client.gui.GuiGraphicsExtractor

/** Small drawing helpers in position + size form, as the screens lay things out. */
object Draw {
    /** fill() takes two corners; this takes the top-left corner and a size. */
    fun rect(ctx: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, color: Int) {
        ctx.fill(x, y, x + w, y + h, color)
    }

    /** Replaces the colour's alpha with [alpha] (0-255), keeping its RGB. */
    fun withAlpha(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)
}
