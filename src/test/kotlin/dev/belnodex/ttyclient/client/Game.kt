package dev.belnodex.ttyclient.client

import com.sun.net.httpserver.HttpServer
import net.minecraft.client.main.Main
import standin.Services
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.util.Collections

/**
 * Boots the game stand-in with the mod once per test JVM, in a fresh game directory and pointed at the
 * stand-in services, as the README's start does; types console lines and reads what the console prints.
 */
object Game {
    val dir: File = Files.createTempDirectory("ttyclient-game").toFile()
    val base = File(dir, "ttyclient")
    val wikiDir: File = Files.createTempDirectory("ttyclient-wiki").toFile()
    val services: HttpServer
    private val printed = Collections.synchronizedList(mutableListOf<String>())

    init {
        File("stubs/wiki").listFiles()!!.forEach { it.copyTo(File(wikiDir, it.name)) }
        services = Services.start(0, wikiDir)
        val url = "http://127.0.0.1:${services.address.port}"
        System.setProperty("ttyclient.wikiBaseUrl", url)
        System.setProperty("ttyclient.uploadUrl", "$url/1/log")
        val console = System.out
        // A local, so the client thread printing while this object is still being built never waits for it.
        val sink = printed
        System.setOut(PrintStream(object : OutputStream() {
            private val line = ByteArrayOutputStream()
            override fun write(b: Int) = synchronized(this) {
                console.write(b)
                if (b == '\n'.code) {
                    sink.add(line.toString(Charsets.UTF_8).trimEnd('\r'))
                    line.reset()
                } else line.write(b)
            }
        }, true, Charsets.UTF_8))
        // The root script, in place before the first start: its boot and join hooks, and runScript from chat.
        File(base, "tty.lua").apply { parentFile.mkdirs() }.writeText(
            """
            tty.log("TTYClient booted.")
            tty.onBoot(function() tty.chat("tty.lua onBoot ran") end)
            tty.on("join", function() tty.chat("tty.lua join") end)
            tty.on("chat", function(m) local name = m:match("^<%S+> runScript (%S+)$") if name then runScript(name) end end)
            """.trimIndent()
        )
        Main.boot(dir)
        await(0) { it.contains("Root script loaded") }
    }

    /** Where the next printed line will stand. */
    fun mark(): Int = printed.size

    /** Types one console line and returns what the console printed while it was handled. */
    fun run(line: String): List<String> {
        val from = mark()
        Main.command(line)
        return since(from)
    }

    fun since(from: Int): List<String> = synchronized(printed) { printed.drop(from) }

    /** Waits, bounded, for a line printed since [from] that matches; fails with what was printed. */
    fun await(from: Int, timeoutMs: Long = 10_000, match: (String) -> Boolean): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            since(from).firstOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("nothing matched; printed:\n" + since(from).joinToString("\n"))
    }

    /** Writes a script into the scripts folder. */
    fun script(name: String, text: String): File =
        File(base, "scripts/$name").apply { parentFile.mkdirs(); writeText(text.trimIndent() + "\n") }
}
