/*
 * Checks how typed console lines are parsed and dispatched by typing them through Game.run and
 * reading the chat and frame lines printed back. One test uses a run script's start and finish
 * lines; the other covers aliases, a screen opened by one, and a command added at run time that
 * throws.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CommandParsingTest {
    @Test
    fun `a flag is taken out of the arguments wherever it stands`() {
        Game.script("CommandParsingTest.lua", "-- tty, type=run")
        val from = Game.mark()
        // Arguments "run CommandParsingTest 90", flag "timeout".
        Game.run(".script run --TIMEOUT CommandParsingTest 90")
        // The upper-case --TIMEOUT still counts as the timeout flag, and 90 seconds is printed as
        // 1m 30s.
        Game.await(from) { "CommandParsingTest.lua: Started (run, timeout 1m 30s)." in it }
        Game.await(from) { "CommandParsingTest.lua: Finished." in it }
    }

    @Test
    fun `aliases name their command and errors thrown in a command are answered in chat`() {
        assertTrue(say(".rl config").any { "Reloaded config." in it })
        Game.run(".w")
        try {
            frameUntil { frame -> frame.any { it.startsWith("[SCREEN] WikiScreen") } }
        } finally {
            // Escape runs even when no frame matched, so the wiki screen is not left open.
            Game.run(":key escape")
        }

        CommandManager.register(object : Command("parsingtestthrows") {
            override fun execute(ctx: CommandContext) = throw IllegalStateException("thrown on purpose")
        })
        assertTrue("·» Command parsingtestthrows failed: thrown on purpose" in say(".parsingtestthrows"))
    }
}
