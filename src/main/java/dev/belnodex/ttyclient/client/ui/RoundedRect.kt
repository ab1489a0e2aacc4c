package dev.belnodex.ttyclient.client.ui

import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * A rectangle with rounded corners, made of plain fills: the rows inside a corner's radius are
 * drawn one by one, each inset by where the corner's arc crosses that row.
 */
object RoundedRect {
    data class Radii(val topLeft: Int, val topRight: Int, val bottomRight: Int, val bottomLeft: Int) {
        companion object {
            fun uniform(r: Int) = Radii(r, r, r, r)

            /** Square bottom corners, for a header that sits on top of another box. */
            fun top(r: Int) = Radii(r, r, 0, 0)
        }
    }

    fun draw(ctx: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, radii: Radii, color: Int) {
        val top = maxOf(radii.topLeft, radii.topRight)
        val bottom = maxOf(radii.bottomLeft, radii.bottomRight)
        for (row in 0 until top) {
            row(ctx, x, y + row, w, inset(radii.topLeft, row), inset(radii.topRight, row), color)
        }
        Draw.rect(ctx, x, y + top, w, h - top - bottom, color)
        for (row in 0 until bottom) {
            row(ctx, x, y + h - 1 - row, w, inset(radii.bottomLeft, row), inset(radii.bottomRight, row), color)
        }
    }

    private fun row(ctx: GuiGraphicsExtractor, x: Int, y: Int, w: Int, left: Int, right: Int, color: Int) {
        Draw.rect(ctx, x + left, y, w - left - right, 1, color)
    }

    /** How far the arc of radius [r] is from the edge on the [row]-th row from the corner. */
    private fun inset(r: Int, row: Int): Int {
        if (row >= r) return 0
        // Measured at the middle of the row, so the inset rounds to the nearest whole pixel.
        val dy = r - row - 0.5
        return (r - sqrt(r * r - dy * dy)).roundToInt()
    }
}
