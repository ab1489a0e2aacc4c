/*
 * Toggles the notifications module off and on while a watch script listens for the module event,
 * then checks that the script's alert reaches the HUD. Each await starts from a mark taken just
 * before its toggle, so only lines printed after that toggle count.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModuleCommandTest {
    @Test
    fun `module list and toggle, the module event reaching a script, and its alert on the HUD`() {
        assertTrue(say(".module list").any { it.trim() == "▸ notifications enabled" })
        Game.script("ModuleCommandTest.lua", """
            -- tty, type=watch
            tty.on("module", function(id, on)
                tty.log("ModuleCommandTest " .. id .. " " .. tostring(on))
                tty.alert("ModuleCommandTest", id .. " is " .. tostring(on))
            end)
            tty.log("ModuleCommandTest ready")
        """)
        val from = Game.mark()
        Game.run(".script run ModuleCommandTest")
        try {
            Game.await(from) { "ModuleCommandTest ready" in it }
            val off = Game.mark()
            assertTrue(say(".module toggle notifications").any { "Module notifications is now disabled." in it })
            Game.await(off) { "ModuleCommandTest notifications false" in it }
            val on = Game.mark()
            assertTrue(say(".module toggle notifications").any { "Module notifications is now enabled." in it })
            Game.await(on) { "ModuleCommandTest notifications true" in it }
            // The alert comes from the last toggle, so its text ends in true.
            frameUntil(":hud") { hud -> hud.any { "\"notifications is true\"" in it } }
        } finally {
            // Turns the module back on only if a failure came between the two toggles, so other
            // tests find it enabled.
            if (say(".module list").any { it.trim() == "▸ notifications disabled" }) Game.run(".module toggle notifications")
            Game.run(".script stop ModuleCommandTest")
        }
    }
}
