/*
 * Shows a clock on the HUD. Every getter and setter calls the supplied function and reads or
 * writes the returned TimeHudConfig, so position, colours and template come from that config on
 * each call. resolveText fills the template with the current time, and previewText fills it with
 * fixed digits.
 */
package dev.belnodex.ttyclient.client.hud.elements

import dev.belnodex.ttyclient.client.config.configs.hud.TimeHudConfig
import dev.belnodex.ttyclient.client.hud.HudAnchor
import dev.belnodex.ttyclient.client.hud.HudElement
import java.time.LocalTime

/**
 * The HUD clock. `{H}`, `{M}`, `{S}` in the template are replaced with the
 * current 24-hour hour / minute / second (zero-padded).
 */
class TimeElement(private val config: () -> TimeHudConfig) : HudElement() {

    override fun getEnabled(): Boolean = config().enabled

    override fun getAnchor(): HudAnchor = config().anchor

    override fun setAnchor(anchor: HudAnchor) {
        config().anchor = anchor
    }

    override fun getOffsetX(): Int = config().x

    override fun getOffsetY(): Int = config().y

    override fun getTextColor(): Int = config().textColor

    override fun getBackgroundColor(): Int = config().backgroundColor

    override fun resolveText(): String {
        // The time is read once, so all three fields come from the same instant. For example,
        // 9:05:07 gives "09", "05" and "07". Placeholders match case-insensitively, so "{h}" also
        // works.
        val now = LocalTime.now()
        return config().text
            .replace("{H}", "%02d".format(now.hour), ignoreCase = true)
            .replace("{M}", "%02d".format(now.minute), ignoreCase = true)
            .replace("{S}", "%02d".format(now.second), ignoreCase = true)
    }

    /**
     * The digits are fixed, so a template of "{H}:{M}" always previews as "12:34".
     */
    override fun previewText(): String =
        config().text
            .replace("{H}", "12", ignoreCase = true)
            .replace("{M}", "34", ignoreCase = true)
            .replace("{S}", "56", ignoreCase = true)

    override fun setOffset(x: Int, y: Int) {
        config().x = x
        config().y = y
    }
}
