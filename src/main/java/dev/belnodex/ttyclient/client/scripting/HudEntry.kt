/*
 * Holds one piece of text with its x, y position and an Int color.
 */
package dev.belnodex.ttyclient.client.scripting

data class HudEntry(val text: String, val x: Int, val y: Int, val color: Int = 0xFFFFFFFF.toInt())
