package dev.belnodex.ttyclient.client.ui

import dev.belnodex.ttyclient.client.MainClient
import dev.belnodex.ttyclient.client.config.ConfigManager
import dev.belnodex.ttyclient.client.config.configs.ThemeConfig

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
        val d = ThemeConfig()
        base = parse(c.base, d.base)
        mantle = parse(c.mantle, d.mantle)
        crust = parse(c.crust, d.crust)
        surface0 = parse(c.surface0, d.surface0)
        surface1 = parse(c.surface1, d.surface1)
        overlay0 = parse(c.overlay0, d.overlay0)
        text = parse(c.text, d.text)
        subtext0 = parse(c.subtext0, d.subtext0)
        subtext1 = parse(c.subtext1, d.subtext1)
        blue = parse(c.blue, d.blue)
        sky = parse(c.sky, d.sky)
        orange = parse(c.orange, d.orange)
        mauve = parse(c.mauve, d.mauve)
        green = parse(c.green, d.green)
        lavender = parse(c.lavender, d.lavender)
    }

    /**
     * "#RRGGBB" in the file; the alpha is set to opaque because drawing with alpha 0 shows
     * nothing. Callers that want transparency go through [Draw.withAlpha].
     */
    private fun parse(hex: String): Int = (0xFF000000L or hex.removePrefix("#").toLong(16)).toInt()

    /** A colour that doesn't parse keeps its [default], with the error logged. */
    private fun parse(hex: String, default: String): Int = try {
        parse(hex)
    } catch (e: NumberFormatException) {
        MainClient.LOGGER.error("Theme colour '$hex' is not #RRGGBB, using $default", e)
        parse(default)
    }
}
