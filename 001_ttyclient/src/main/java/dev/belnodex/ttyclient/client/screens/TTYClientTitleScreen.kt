package dev.belnodex.ttyclient.client.screens

import net.minecraft.resources.Identifier

/**
 * Holds the font id the client's screens style their text with. The client draws no title screen
 * of its own; the name stays so the screens keep the import they were written with.
 */
object TTYClientTitleScreen {
    val JETBRAINS_FONT: Identifier = Identifier.fromNamespaceAndPath("ttyclient", "jetbrains_mono")
}
