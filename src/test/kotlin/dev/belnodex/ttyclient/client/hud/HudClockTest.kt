package dev.belnodex.ttyclient.client.hud

import dev.belnodex.ttyclient.client.Game
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class HudClockTest {
    @Test
    fun `the clock is drawn at its anchor and follows its config file`() {
        val file = File(Game.base, "config/hud/time.jsonc")
        val original = file.readText()
        try {
            // Default: top right, 4 px in, 2 px padding, so the 48 px wide "HH:MM:SS" starts 54 px from the right.
            val width = Minecraft.getInstance().window.guiScaledWidth
            val clock = Regex("text ${width - 54},6 #FFCDD6F4 \"\\d\\d:\\d\\d:\\d\\d\"")
            assertTrue(Game.run(":hud").any { clock.matches(it) }, "no clock at the top right")

            file.writeText("{ \"anchor\": \"BOTTOM_LEFT\", \"x\": 10, \"y\": 20, \"text\": \"HudClockTest {H}:{M}\" }")
            Game.run(".reload config")
            val height = Minecraft.getInstance().window.guiScaledHeight
            val moved = Regex("text 12,${height - 13 - 20 + 2} #FFCDD6F4 \"HudClockTest \\d\\d:\\d\\d\"")
            val hud = Game.run(":hud")
            assertTrue(hud.any { moved.matches(it) }, hud.toString())

            // A value that leaves a field null, or a file that can't be read, gives the defaults.
            file.writeText("{ \"anchor\": \"MIDDLE\", \"text\": null }")
            Game.run(".reload config")
            assertTrue(Game.run(":hud").any { clock.matches(it) }, "no default clock")
            file.delete()
            file.mkdir()
            assertTrue(Game.run(".reload config").any { "Reloaded config." in it })
            file.delete()
        } finally {
            file.writeText(original)
            Game.run(".reload config")
        }
    }
}
