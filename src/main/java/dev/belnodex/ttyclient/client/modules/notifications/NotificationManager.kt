package dev.belnodex.ttyclient.client.modules.notifications

import dev.belnodex.ttyclient.client.ui.Draw
import dev.belnodex.ttyclient.client.ui.Theme
import java.util.concurrent.CopyOnWriteArrayList
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Notifications stacked upwards from the bottom-right corner of the HUD (the clock's default
 * corner is the top-right), each for five seconds ([SHOW_MS]), while [NotificationsModule] is enabled.
 */
object NotificationManager {
    private class Notification(val title: String, val body: String, val until: Long)

    // Scripts call show() from their own threads while the client thread renders.
    private val active = CopyOnWriteArrayList<Notification>()

    private const val MARGIN = 4
    private const val PAD = 4
    private const val SHOW_MS = 5000L

    /** Dropped while the module is disabled, so enabling it later doesn't show old alerts. */
    fun show(title: String, body: String) {
        if (!NotificationsModule.enabled) return
        val until = System.currentTimeMillis() + SHOW_MS
        active.add(Notification(title, body, until))
    }

    fun render(ctx: GuiGraphicsExtractor) {
        val now = System.currentTimeMillis()
        active.removeIf { it.until <= now }
        // Disabling hides the ones already showing; they still expire meanwhile.
        if (!NotificationsModule.enabled) return
        val mc = Minecraft.getInstance()
        val font = mc.font
        val h = font.lineHeight * 2 + PAD * 3
        var y = mc.window.guiScaledHeight - MARGIN
        for (n in active) {
            y -= h
            val w = maxOf(font.width(n.title), font.width(n.body)) + PAD * 2
            val x = mc.window.guiScaledWidth - w - MARGIN
            Draw.rect(ctx, x, y, w, h, Theme.mantle)
            Draw.rect(ctx, x, y, 2, h, Theme.blue)
            ctx.text(font, n.title, x + PAD, y + PAD, Theme.text, false)
            ctx.text(font, n.body, x + PAD, y + PAD * 2 + font.lineHeight, Theme.subtext0, false)
            y -= MARGIN
        }
    }
}
