/*
 * Checks that a combo written in keybinds.jsonc runs its command when pressed after a reload, by
 * awaiting the command's output in chat. The original file is written back and reloaded in
 * finally.
 */
package dev.belnodex.ttyclient.client.manager

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Test
import java.io.File

class KeybindsTest {
    @Test
    fun `a combo in keybinds jsonc runs its command`() {
        val file = File(Game.base, "config/keybinds.jsonc")
        val original = file.readText()
        try {
            file.writeText("{ \"binds\": { \"Ctrl+Shift+J\": \"module list\" } }")
            Game.run(".reload keybinds")
            // Marked after the reload, so only output from the key press is searched.
            val from = Game.mark()
            Game.run(":key ctrl+shift+j")
            Game.await(from) { it.startsWith("[CHAT]") && it.endsWith("Modules:") }
        } finally {
            file.writeText(original)
            Game.run(".reload keybinds")
        }
    }
}
