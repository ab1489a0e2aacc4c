/*
 * Checks the log command against the game's own log. Lines written through an SLF4J logger named
 * LogCommandTest land in the log the command reads, and they are counted by the [LOG] chat lines
 * they come back as. The first test also follows show and hide, then fetches the uploaded log's
 * link over HTTP from the local services. The second checks how the requested line count is read
 * and bounded.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class LogCommandTest {
    // Booted first, so that the lines logged here go to the game's latest.log.
    private val log = Game.mark().let { LoggerFactory.getLogger("LogCommandTest") }

    private fun logLines(line: String) = say(line).count { it.startsWith("[LOG] ") }

    @Test
    fun `log get prints the last lines, show and hide follow the log in chat, upload links to the stored log`() {
        repeat(5) { log.info("LogCommandTest line $it") }
        // Exactly five lines come back, so the leading minus is dropped rather than the number
        // being refused.
        assertEquals(5, logLines(".log get -5"))

        val from = Game.mark()
        Game.run(".log show")
        try {
            log.info("LogCommandTest live 1")
            Game.await(from) { it.startsWith("[CHAT]") && "LogCommandTest live 1" in it }
        } finally {
            Game.run(".log hide")
        }
        val hidden = Game.mark()
        log.info("LogCommandTest live 2")
        Game.run(":tick 3")
        // Three ticks give a shown line time to reach chat, so finding none here means hide took
        // effect.
        assertTrue(chat(Game.since(hidden)).none { "LogCommandTest live 2" in it })

        val up = Game.mark()
        Game.run(".log upload")
        val url = Game.await(up) { it.startsWith("[CHAT]") && "Log uploaded: " in it }.substringAfter("Log uploaded: ")
        val paste = HttpClient.newHttpClient()
            .send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
        assertEquals(200, paste.statusCode())
        assertTrue("LogCommandTest live 2" in paste.body(), paste.body())
    }

    @Test
    fun `log get takes the number without its sign, 50 without one, and keeps it within 1 to 1000`() {
        repeat(1000) { log.info("LogCommandTest filler $it") }
        assertEquals(50, logLines(".log get"))
        // The 1000 filler lines make sure enough exist, so 1000 here is the cap, not a short log.
        assertEquals(1000, logLines(".log get -5000"))
        assertEquals(1, logLines(".log get 0"))
    }
}
