/*
 * Runs a watch script that logs every configReload event, then reloads config, keybinds and
 * everything, checking which file paths each reload reports. A mark taken before each reload keeps
 * earlier events out of that reload's waits.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ReloadCommandTest {
    @Test
    fun `reload config, keybinds and all tell a watch script which files were reloaded`() {
        Game.script("ReloadCommandTest.lua", """
            -- tty, type=watch
            tty.on("configReload", function(path) tty.log("ReloadCommandTest saw " .. path) end)
            tty.log("ReloadCommandTest ready")
        """)
        val from = Game.mark()
        Game.run(".script run ReloadCommandTest")
        try {
            Game.await(from) { "ReloadCommandTest ready" in it }
            val config = Game.mark()
            assertTrue(say(".reload config").any { "Reloaded config." in it })
            // Reloading config reports both general.jsonc and theme.jsonc.
            Game.await(config) { "ReloadCommandTest saw config/general.jsonc" in it }
            Game.await(config) { "ReloadCommandTest saw config/theme.jsonc" in it }
            val keybinds = Game.mark()
            assertTrue(say(".reload keybinds").any { "Reloaded keybinds." in it })
            Game.await(keybinds) { "ReloadCommandTest saw config/keybinds.jsonc" in it }

            // All of them, each file's event once, and the wiki.
            val all = Game.mark()
            assertTrue(say(".reload").any { "Reloaded all." in it })
            val paths = listOf("general", "theme", "modules/notifications", "keybinds").map { "ReloadCommandTest saw config/$it.jsonc" }
            for (path in paths) Game.await(all) { path in it }
            // Waiting for "Wiki refreshed" as well means the wiki reload has finished before the
            // lines are compared.
            Game.await(all) { "Wiki refreshed:" in it }
            // Each printed line is mapped to the path it names. The result must equal the list
            // exactly, so every file is reported once and in this order.
            assertEquals(paths, Game.since(all).mapNotNull { line -> paths.find { it in line } })
        } finally {
            Game.run(".script stop ReloadCommandTest")
        }
    }
}
