/*
 * Exercises the script command on run scripts written into the scripts folder: listing, running
 * with a timeout, the running view and stopping. The second test checks that a stopped sleep loop
 * stops printing. It also checks that when an older copy of a script ends after a newer copy has
 * replaced it, the newer copy is still listed as running.
 */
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
        // --timeout 90 after the name is read as 90 seconds and shown as 1m 30s.
        Game.await(from) { "ScriptCommandTest.lua: Started (run, timeout 1m 30s)." in it }
        try {
            assertTrue(say(".script running").any { "→ ScriptCommandTest.lua <run Δt" in it })
            assertTrue(say(".script list").any { it.trim() == "▸ ScriptCommandTest.lua (run) [RUNNING]" })
        } finally {
            assertTrue(say(".script stop ScriptCommandTest").any { "ScriptCommandTest.lua: Stopped." in it })
        }
        assertTrue(say(".script running").none { "ScriptCommandTest" in it })
    }

    @Test
    fun `a stopped script's sleep loop ends, and a replaced copy ending leaves the new copy's entry`() {
        Game.script("ScriptCommandLoop.lua", """
            -- tty, type=run
            while true do tty.sleep(50) tty.chat("ScriptCommandLoop on") end
        """)
        var from = Game.mark()
        Game.run(".script run ScriptCommandLoop")
        Game.await(from) { it.endsWith("ScriptCommandLoop on") }
        assertTrue(say(".script stop ScriptCommandLoop").any { "ScriptCommandLoop.lua: Stopped." in it })
        // The 200 ms wait lets a loop step already under way finish, so only the following 300 ms
        // must be silent.
        Game.run(":wait 200")
        from = Game.mark()
        Game.run(":wait 300")
        assertTrue(Game.since(from).none { it.endsWith("ScriptCommandLoop on") })

        // The first copy, busy for 0.2 s, finishes after the second copy (busy for 1.5 s) has started.
        val busy = "-- tty, type=run\nlocal t = os.clock() + %s while os.clock() < t do end"
        Game.script("ScriptCommandBusy.lua", busy.format("0.2"))
        Game.run(".script run ScriptCommandBusy")
        Game.script("ScriptCommandBusy.lua", busy.format("1.5"))
        // The script is rewritten to 1.5 s and run again while the first copy is still busy,
        // replacing its entry.
        Game.run(".script run ScriptCommandBusy")
        Game.run(":wait 500")
        // After 500 ms the first copy has ended but the second has not, so the second copy's entry
        // must still be listed.
        assertTrue(say(".script running").any { "→ ScriptCommandBusy.lua" in it })
        Game.run(".script stop ScriptCommandBusy")
    }
}
