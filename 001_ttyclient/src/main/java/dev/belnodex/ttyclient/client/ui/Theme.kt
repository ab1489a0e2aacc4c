package dev.belnodex.ttyclient.client.ui

import dev.belnodex.ttyclient.client.config.ConfigManager

/**
 * The client's colours as opaque ARGB ints, built from `config/theme.jsonc`. The fields stay
 * 0 until [loadFromConfig] runs, which the entry point does right after the config loads.
 */
object Theme {
    var base = 0; private set
    var mantle = 0; private set
    var crust = 0; private set
    var surface0 = 0; private set
    var surface1 = 0; private set
    var overlay0 = 0; private set
    var text = 0; private set
    var subtext0 = 0; private set
    var subtext1 = 0; private set
    var blue = 0; private set
    var sky = 0; private set
    var orange = 0; private set
    var mauve = 0; private set
    var green = 0; private set
    var lavender = 0; private set

    fun loadFromConfig() {
        val c = ConfigManager.theme
        base = parse(c.base)
        mantle = parse(c.mantle)
        crust = parse(c.crust)
        surface0 = parse(c.surface0)
        surface1 = parse(c.surface1)
        overlay0 = parse(c.overlay0)
        text = parse(c.text)
        subtext0 = parse(c.subtext0)
        subtext1 = parse(c.subtext1)
        blue = parse(c.blue)
        sky = parse(c.sky)
        orange = parse(c.orange)
        mauve = parse(c.mauve)
        green = parse(c.green)
        lavender = parse(c.lavender)
    }

    /**
     * "#RRGGBB" in the file; the alpha is set to opaque because drawing with alpha 0 shows
     * nothing. Callers that want transparency go through [Draw.withAlpha].
     */
    private fun parse(hex: String): Int = (0xFF000000L or hex.removePrefix("#").toLong(16)).toInt()
}
