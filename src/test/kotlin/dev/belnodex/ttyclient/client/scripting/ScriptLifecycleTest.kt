/*
 * Checks the life of scripts end to end. A run script that returns finishes, one with an onStop
 * handler is killed by its timeout and still runs that handler, one that raises an error reports a
 * crash, and a watch script's onError hears errors from its handlers. The test then checks the
 * root tty.lua written by Game. Finally it starts a separate client on a temp directory to see
 * shutdown handlers run while the shared game goes on.
 */
package dev.belnodex.ttyclient.client.scripting

import dev.belnodex.ttyclient.client.Game
import dev.belnodex.ttyclient.client.start
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class ScriptLifecycleTest {
    /**
     * Returns the first chat line after the mark that contains the text.
     */
    private fun chat(from: Int, text: String) = Game.await(from) { it.startsWith("[CHAT]") && it.contains(text) }

    @Test
    fun `run scripts finish, time out and crash, stop and error handlers run, the root script booted and shuts down`() {
        Game.script("T2Life_done.lua", """
            -- tty, type=run
            tty.chat("T2Life done ran")
        """)
        // Unlike T2Life_done, this script registers onStop; it is not reported finished but killed
        // by its 1 s timeout, after which the handler chats.
        Game.script("T2Life_slow.lua", """
            -- tty, type=run
            tty.onStop(function() tty.chat("T2Life slow stopped") end)
        """)
        Game.script("T2Life_crash.lua", """
            -- tty, type=run
            error("T2Life bad")
        """)
        Game.script("T2Life_err.lua", """
            -- tty, type=watch
            tty.onError(function(e) tty.chat("T2Life error seen") end)
            tty.on("chat", function(m) if m:find("T2Life fail") then error("T2Life handler") end end)
            tty.chat("T2Life err ready")
        """)

        var from = Game.mark()
        Game.run(".script run T2Life_done")
        chat(from, "T2Life done ran")
        chat(from, "T2Life_done.lua: Finished.")

        from = Game.mark()
        Game.run(".script run T2Life_slow --timeout 1")
        chat(from, "T2Life_slow.lua: Started (run, timeout 1s).")
        chat(from, "T2Life_slow.lua: Killed by timeout (1s).")
        chat(from, "T2Life slow stopped")

        from = Game.mark()
        Game.run(".script run T2Life_crash")
        // The crash report must carry the message raised in the script.
        chat(from, "T2Life_crash.lua: Crashed while running:").let { assertTrue(it.contains("T2Life bad"), it) }

        from = Game.mark()
        Game.run(".script run T2Life_err")
        chat(from, "T2Life err ready")
        Game.run(":say T2 T2Life fail")
        chat(from, "T2Life error seen")
        Game.run(".script stop T2Life_err")

        // The root tty.lua (written by Game) ran at boot with its onBoot hook; its chat handler
        // starts a script through runScript, which only the root gets.
        chat(0, "[Script] TTYClient booted.")
        chat(0, "tty.lua onBoot ran")
        from = Game.mark()
        Game.run(":say T2 runScript T2Life_done")
        chat(from, "T2Life_done.lua: Finished.")

        // The root's shutdown handlers run when the client stops: a start of its own, so the shared game goes on.
        val dir = Files.createTempDirectory("T2Life").toFile()
        // The temp directory holds only a ttyclient/tty.lua with a shutdown hook.
        File(dir, "ttyclient/tty.lua").apply { parentFile.mkdirs() }
            .writeText("""tty.onShutdown(function() tty.chat("T2Life root shutdown ran") end)""")
        // Runs another client on that directory against the shared test server's port, feeding it
        // five ticks and :quit; its console output comes back as text.
        val console = start(dir, Game.services.address.port, ":tick 5\n:quit\n")
        assertTrue("[CHAT] T2Life root shutdown ran" in console, console)
    }
}
