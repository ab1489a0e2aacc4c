package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ScriptCommandTest {
    @Test
    fun `script lists, runs with a timeout, shows running and stops a script`() {
        // A handler keeps a run script alive after its main chunk.
        Game.script("ScriptCommandTest.lua", """
            -- tty, type=run
            tty.on("chat", function() end)
        """)
        assertTrue(say(".script list").any { it.trim() == "▸ ScriptCommandTest.lua (run)" })
        val from = Game.mark()
        Game.run(".script run ScriptCommandTest --timeout 90")
        Game.await(from) { "ScriptCommandTest.lua: Started (run, timeout 1m 30s)." in it }
        try {
            assertTrue(say(".script running").any { "→ ScriptCommandTest.lua <run Δt" in it })
            assertTrue(say(".script list").any { it.trim() == "▸ ScriptCommandTest.lua (run) [RUNNING]" })
        } finally {
            assertTrue(say(".script stop ScriptCommandTest").any { "ScriptCommandTest.lua: Stopped." in it })
        }
        assertTrue(say(".script running").none { "ScriptCommandTest" in it })
    }
}
