package dev.belnodex.ttyclient.client.screens

import net.minecraft.resources.Identifier

/**
 * Holds the font id the client's screens style their text with: the wiki screen draws and measures
 * its text in it. It draws no screen itself.
 */
object TTYClientTitleScreen {
    val JETBRAINS_FONT: Identifier = Identifier.fromNamespaceAndPath("ttyclient", "jetbrains_mono")
}
