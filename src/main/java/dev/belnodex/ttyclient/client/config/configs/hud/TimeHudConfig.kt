/*
 * HUD clock settings; MainClient gives TimeElement a lambda returning ConfigManager.timeHud.
 */
package dev.belnodex.ttyclient.client.config.configs.hud

import dev.belnodex.ttyclient.client.config.Comment
import dev.belnodex.ttyclient.client.hud.HudAnchor

/** `config/hud/time.jsonc`, the HUD clock. */
class TimeHudConfig {
    @Comment("Show the clock on the HUD")
    var enabled: Boolean = true

    /**
     * An unknown name here makes loading fall back to all defaults.
     */
    @Comment("Corner it is placed from: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT or BOTTOM_RIGHT")
    var anchor: HudAnchor = HudAnchor.TOP_RIGHT

    @Comment("Distance from that corner, in GUI pixels")
    var x: Int = 4
    var y: Int = 4

    /**
     * toInt keeps the bits, so these values are written to the file as negative numbers.
     */
    @Comment("ARGB colours as signed integers (-1 is opaque white)")
    var textColor: Int = 0xFFCDD6F4.toInt()
    var backgroundColor: Int = 0xCC181825.toInt()

    @Comment("{H}, {M} and {S} become the hour, minute and second")
    var text: String = "{H}:{M}:{S}"
}
