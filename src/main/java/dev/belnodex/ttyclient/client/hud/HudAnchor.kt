package dev.belnodex.ttyclient.client.hud

/**
 * The screen corner a HUD element is placed from. The element's offset is measured inwards from
 * that corner, so a right anchor keeps its gap to the right edge whatever the text's width.
 */
enum class HudAnchor(val right: Boolean, val bottom: Boolean) {
    TOP_LEFT(false, false),
    TOP_RIGHT(true, false),
    BOTTOM_LEFT(false, true),
    BOTTOM_RIGHT(true, true),
}
