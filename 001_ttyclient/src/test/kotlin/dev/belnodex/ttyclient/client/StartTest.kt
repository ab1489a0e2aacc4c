package dev.belnodex.ttyclient.client

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class StartTest {
    @Test
    fun `first start writes the default scripts, the root script and the commented configs`() {
        Game.mark()
        for (path in listOf("scripts/helloworld.lua", "scripts/autogg.lua", "tty.lua")) {
            assertTrue(File(Game.base, path).isFile, path)
        }
        for (path in listOf("general", "theme", "keybinds")) {
            assertTrue(File(Game.base, "config/$path.jsonc").readText().contains("//"), path)
        }
        val out = Game.run(".nosuchcommand")
        assertTrue(out.any { it.startsWith("[CHAT]") && it.contains("nosuchcommand") }, out.toString())
    }
}
