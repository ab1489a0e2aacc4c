package dev.belnodex.ttyclient.client.config.configs

import dev.belnodex.ttyclient.client.config.Comment

/**
 * `config/theme.jsonc`. Only the first key carries a comment: CommentPreserver keeps a user's
 * comment only above a key the class gives none, so the colour keys stay free for the user's notes.
 */
class ThemeConfig {
    @Comment("Colours of the client's screens, as #RRGGBB")
    var base: String = "#1E1E2E"
    var mantle: String = "#181825"
    var crust: String = "#11111B"
    var surface0: String = "#313244"
    var surface1: String = "#45475A"
    var overlay0: String = "#6C7086"
    var text: String = "#CDD6F4"
    var subtext0: String = "#A6ADC8"
    var subtext1: String = "#BAC2DE"
    var blue: String = "#89B4FA"
    var sky: String = "#89DCEB"
    var orange: String = "#FAB387"
    var mauve: String = "#CBA6F7"
    var green: String = "#A6E3A1"
    var lavender: String = "#B4BEFE"
}
