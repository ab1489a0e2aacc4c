/*
 * Checks that WikiCache writes a page list and its fetch time, then reads them back equal. Entries
 * without a subUrl are dropped on reading, and a file with no fetchedAtMs loads as null. A
 * WikiManager refresh runs first, so that the cache file exists and its text can be put back in
 * the finally block.
 */
package dev.belnodex.ttyclient.client.wiki

import dev.belnodex.ttyclient.client.Game
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class WikiCacheTest {
    private val pagesFile = File(Game.base, ".cache/wiki/pages.json")

    @Test
    fun `the page list is saved and read back, and a list without its time is no cache`() {
        refreshed()
        val original = pagesFile.readText()
        try {
            val meta = WikiCache.Meta(listOf(WikiPage("A page", "A%20page"), WikiPage("B", "B")), 1234L)
            WikiCache.saveMeta(meta)
            assertEquals(meta, WikiCache.loadMeta())
            pagesFile.writeText("""{"pages": [{"title": "no sub url"}, {"title": "C", "subUrl": "C"}], "fetchedAtMs": 5}""")
            assertEquals(WikiCache.Meta(listOf(WikiPage("C", "C")), 5), WikiCache.loadMeta())
            pagesFile.writeText("""{"pages": []}""")
            assertNull(WikiCache.loadMeta())
        } finally {
            pagesFile.writeText(original)
        }
    }

    /** Starts a refresh once none is running and waits, bounded, for it to finish. */
    private fun refreshed() {
        // One 10 second deadline covers both waits: the wait for a refresh that is already
        // running, and the wait for the refresh started here.
        val end = System.currentTimeMillis() + 10_000
        while (WikiManager.refreshing && System.currentTimeMillis() < end) Thread.sleep(20)
        WikiManager.refresh()
        while (WikiManager.refreshing && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(WikiManager.refreshing, "refresh did not finish")
    }
}
