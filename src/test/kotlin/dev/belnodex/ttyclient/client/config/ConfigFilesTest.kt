/*
 * Drives the running client through Game to check config files on disk. A reload keeps user
 * comments and marks unknown keys, a colour that fails to parse leaves its default, and a module
 * file edited without any command is picked up by the file watcher. Each test reads the file first
 * and, in finally, writes it back and reloads, because the files live under the shared Game.base
 * where later tests read them.
 */
package dev.belnodex.ttyclient.client.config

import dev.belnodex.ttyclient.client.Game
import dev.belnodex.ttyclient.client.ui.Theme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ConfigFilesTest {
    @Test
    fun `reload keeps the user's comments and marks unknown keys outdated`() {
        val file = File(Game.base, "config/general.jsonc")
        val original = file.readText()
        try {
            // Guards the premise that the file already holds a generated comment before the edit,
            // or the comment-keeping check would prove little.
            assertTrue(original.contains("// Chat lines starting with this run a client command"), original)
            // String.replace changes every brace, so any nested object gains the note and key as
            // well; the regex below needs only one match.
            file.writeText(original.replace("{", "{\n    // ConfigFilesTest note\n    \"configFilesTestKey\": 1,"))
            Game.run(".reload config")
            val text = file.readText()
            // The key the class lacks is written after the class's keys, still under its comment.
            assertTrue(Regex("// ConfigFilesTest note\\s*\"configFilesTestKey\": 1,?\\s*// OUTDATED").containsMatchIn(text), text)
        } finally {
            file.writeText(original)
            Game.run(".reload config")
        }
    }

    @Test
    fun `a theme colour that doesn't parse keeps its default`() {
        val file = File(Game.base, "config/theme.jsonc")
        val original = file.readText()
        try {
            // The replacement has the shape of a hex colour but its letters are not hex digits, so
            // parsing fails and the reload must fall back.
            file.writeText(original.replace(Regex("\"mantle\": \"[^\"]*\""), "\"mantle\": \"#GGHHII\""))
            assertTrue(Game.run(".reload theme").any { "Reloaded theme." in it })
            // 0xFF181825 is above Int.MAX_VALUE, so Kotlin types the literal as Long; toInt keeps
            // the same 32 bits to compare with the Int colour.
            assertEquals(0xFF181825.toInt(), Theme.mantle)
        } finally {
            file.writeText(original)
            Game.run(".reload theme")
        }
    }

    @Test
    fun `a module's config file edited on disk is reloaded without a command`() {
        val file = File(Game.base, "config/modules/notifications.jsonc")
        val original = file.readText()
        try {
            file.writeText(original.replace(Regex("\"enabled\":\\s*true"), "\"enabled\": false"))
            // No reload is typed here; eventually keeps listing modules until the watcher has
            // applied the edit.
            eventually(".module list") { it.endsWith("notifications disabled") }
        } finally {
            file.writeText(original)
            eventually(".module list") { it.endsWith("notifications enabled") }
        }
    }

    /** Types [line] until a printed line matches, bounded, as the file watcher polls on its own. */
    private fun eventually(line: String, match: (String) -> Boolean) {
        // A 10 second bound makes a watcher that never fires fail the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        var out = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            out = Game.run(line)
            if (out.any(match)) return
            // Ticks between tries let the game advance while waiting for the watcher.
            Game.run(":tick 2")
        }
        // The message shows the last listing seen before the deadline.
        throw AssertionError("nothing matched; printed:\n" + out.joinToString("\n"))
    }
}
