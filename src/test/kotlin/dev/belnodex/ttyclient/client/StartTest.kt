package dev.belnodex.ttyclient.client

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Services
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

class StartTest {
    @Test
    fun `first start writes the default scripts, the root script and the commented configs, and a typed command replies`() {
        // A start of its own, as the README's start command does it: a fresh game directory, the
        // stand-in services, the console on stdin.
        val dir = Files.createTempDirectory("ttyclient-start").toFile()
        val services = Services.start(0, File("stubs/wiki"))
        val console = try {
            start(dir, services.address.port, ":tick 5\n.nosuchcommand\n:quit\n")
        } finally {
            services.stop(0)
        }
        assertTrue(console.contains("[CHAT] ·» [Script] tty.lua: Root script loaded."), console)
        assertTrue(console.contains("[CHAT] ·» Unknown command: nosuchcommand."), console)
        val base = File(dir, "ttyclient")
        for (path in listOf("scripts/helloworld.lua", "scripts/autogg.lua", "tty.lua")) {
            assertTrue(File(base, path).isFile, path)
        }
        for (path in listOf("general", "theme", "keybinds")) {
            assertTrue(File(base, "config/$path.jsonc").readText().contains("//"), path)
        }
    }
}

/** Starts the game with the mod as a process in [dir], types [input] on its console; returns what it printed. */
internal fun start(dir: File, port: Int, input: String): String {
    val url = "http://127.0.0.1:$port"
    val out = File(dir, "console.txt")
    val game = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
        "-Dttyclient.wikiBaseUrl=$url", "-Dttyclient.uploadUrl=$url/1/log",
        "net.minecraft.client.main.Main", "--gameDir", dir.path,
    ).redirectErrorStream(true).redirectOutput(out).start()
    game.outputStream.bufferedWriter().use { it.write(input) }
    try {
        assertTrue(game.waitFor(60, TimeUnit.SECONDS), "the game did not quit")
    } finally {
        game.destroyForcibly()
    }
    return out.readText()
}
