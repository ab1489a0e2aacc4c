/*
 * Drives the chat screen through console keys to check tab completion. Text typed with Game.run
 * goes into the open input, :key tab prints the candidates as chat lines, and :screen shows the
 * input as drawn. Each escape closes the screen before the next part reopens it with t. The last
 * block lowers the operator level to check a permission refusal, then sets it back to 4.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompletionTest {
    /** The chat screen's input line, as drawn. */
    private fun input() = Game.run(":screen").last { it.startsWith("text ") }.substringAfter('"').substringBeforeLast('"')

    private fun tab(): List<String> = chat(Game.run(":key tab"))

    @Test
    fun `tab completes command names, arguments and flags, and a command above the player's level is refused`() {
        Game.run(":key t")
        try {
            Game.run(".scr")
            assertTrue("script  scripts" in tab())
            assertEquals(".script", input())
            Game.run(" ru")
            assertTrue("run  running" in tab())
            assertEquals(".script run", input())
            Game.run(" x --ti")
            tab()
            // A single match fills in the whole flag and adds a trailing space.
            assertEquals(".script run x --timeout ", input())
            Game.run(":key escape")

            // Only what begins with the typed word fills it in; a placeholder is only listed.
            Game.run(":key t")
            Game.run(".script stop hel")
            tab()
            assertEquals(".script stop helloworld.lua ", input())
            Game.run(":key escape")
            Game.run(":key t")
            Game.run(".options export ")
            assertTrue("<path>" in tab())
            assertEquals(".options export ", input())
        } finally {
            Game.run(":key escape")
        }

        Game.run(":set op 0")
        try {
            val out = say(".log get")
            assertTrue(out.any { "You need permission level 2 to use log (you have 0)." in it }, out.toString())
            assertTrue(out.none { it.startsWith("[LOG]") })
        } finally {
            Game.run(":set op 4")
        }
    }
}
