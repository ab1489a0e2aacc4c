/*
 * Checks the wiki screen against the pages served from Game.wikiDir by reading each frame's text
 * lines. The sidebar sits at x 6, content lies right of x 140, and titled waits until the title
 * names the page and whether it came online or from the cache. The test moves through pages by
 * keys, link clicks and the command, and it scrolls. It then checks the cache on disk, moves the
 * served pages away to see a refresh fall back to the cache, and puts everything back.
 */
package dev.belnodex.ttyclient.client.commandsys

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class WikiCommandTest {
    /** Where [text] is drawn right of the 140 px sidebar, as x to y. */
    private fun contentAt(frame: List<String>, text: String): Pair<Int, Int>? = frame.firstNotNullOfOrNull { line ->
        Regex("""text (\d+),(\d+) \S+ "(.*)"""").matchEntire(line)?.destructured
            ?.takeIf { (x, _, t) -> t == text && x.toInt() > 140 }?.let { (x, y) -> x.toInt() to y.toInt() }
    }

    /**
     * Text drawn at x 6 is the sidebar, listed top to bottom.
     */
    private fun sidebar(frame: List<String>) = frame.mapNotNull { Regex("""text 6,\d+ \S+ "(.*)"""").matchEntire(it)?.groupValues?.get(1) }

    private fun titled(title: String) = frameUntil { frame -> frame.any { "\"Wiki: $title\"" in it } }

    @Test
    fun `wiki shows and caches the pages, opens them by keys and links, scrolls, and falls back to the cache`() {
        Game.run(".wiki")
        try {
            var frame = titled("Home [online]")
            assertEquals(listOf("Commands", "Home", "Scripting"), sidebar(frame))
            assertNotNull(contentAt(frame, "config/general.jsonc"), "Home rendered")

            Game.run(":key down")
            Game.run(":key enter")
            frame = titled("Scripting [online]")
            val (x, y) = contentAt(frame, "Home")!! // the link back to Home
            // Clicks 2 px inside where the link's text starts; for example, text at 150,40 is
            // clicked at 152,42.
            Game.run(":click ${x + 2} ${y + 2}")
            frame = titled("Home [online]")

            // A link below a table is clicked where it is drawn; the table has a row with more cells than its header.
            Game.run(":key escape")
            Game.run(".wiki Commands")
            frame = titled("Commands [online]")
            val (sx, sy) = contentAt(frame, "Scripting")!!
            Game.run(":click ${sx + 2} ${sy + 2}")
            titled("Scripting [online]")
            Game.run(":key escape")
            Game.run(".wiki")
            frame = titled("Home [online]")

            val before = contentAt(frame, "config/general.jsonc")!!.second
            Game.run(":scroll 300 100 -1")
            // A scroll of -1 at 300,100, over the content, moves the text up, so its y ends below
            // the earlier value.
            assertTrue(contentAt(Game.run(":screen"), "config/general.jsonc")!!.second < before)
        } finally {
            Game.run(":key escape")
        }
        val cache = File(Game.base, ".cache/wiki")
        assertEquals(File(Game.wikiDir, "Home.md").readText(), File(cache, "Home.md").readText())
        assertTrue(File(cache, "pages.json").isFile)

        // With no pages to list the fetch fails, and the pages come from the cache.
        val away = Files.createTempDirectory("WikiCommandTest").toFile()
        // Moving the files out leaves the server nothing to list.
        Game.wikiDir.listFiles()!!.forEach { it.renameTo(File(away, it.name)) }
        try {
            Game.run(".wiki --refresh")
            val frame = titled("Home [cached]")
            assertEquals(listOf("Commands", "Home", "Scripting"), sidebar(frame))
            assertNotNull(contentAt(frame, "config/general.jsonc"))
        } finally {
            Game.run(":key escape")
            away.listFiles()!!.forEach { it.renameTo(File(Game.wikiDir, it.name)) }
            val from = Game.mark()
            Game.run(".reload wiki")
            // allOk=true confirms the restored pages were fetched again, leaving the wiki online
            // for later tests.
            Game.await(from) { "Wiki refreshed:" in it && "allOk=true" in it }
        }
    }
}
