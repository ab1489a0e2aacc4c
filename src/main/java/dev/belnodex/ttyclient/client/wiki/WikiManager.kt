package dev.belnodex.ttyclient.client.wiki

import dev.belnodex.ttyclient.client.MainClient
import net.minecraft.client.Minecraft
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Orchestrates wiki refresh + listener notification:
 *
 *  - [init] loads the last cached snapshot and kicks off a background refresh.
 *  - Every refresh that returns a non-empty page list replaces the in-memory
 *    list and writes the downloaded pages and the list to disk via
 *    [WikiCache]. If any single page fails to download, [lastFetchOk] is false.
 *  - Listeners are notified on the main thread after every state change.
 */
object WikiManager {
    /**
     * One thread, so downloads never overlap. Daemon, so it never keeps the JVM alive on exit.
     */
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "TTYClient-WikiFetch").apply { isDaemon = true }
    }
    /**
     * Copy-on-write lets listeners add or remove themselves while notifyChanged iterates. Adding
     * the same lambda twice returns false.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    @Volatile
    var pages: List<WikiPage> = emptyList()
        private set

    @Volatile
    var refreshing: Boolean = false
        private set

    @Volatile
    var lastFetchOk: Boolean = false
        private set

    fun init() {
        loadCached()
        refresh()
    }

    fun addListener(l: () -> Unit): Boolean = listeners.add(l)
    fun removeListener(l: () -> Unit): Boolean = listeners.remove(l)

    fun refresh() {
        // A call during a running refresh is dropped, not queued.
        if (refreshing) return
        refreshing = true
        // Notify before starting so listeners can show the refreshing state.
        notifyChanged()
        executor.execute {
            try {
                val pages = WikiFetcher.fetchPageList()
                // An empty list counts as failure. The previous pages and the cache stay
                // untouched.
                if (pages.isEmpty()) {
                    lastFetchOk = false
                    return@execute
                }
                var allOk = true
                for (p in pages) {
                    val content = WikiFetcher.fetchPage(p)
                    if (content == null) {
                        allOk = false
                        continue
                    }
                    WikiCache.savePage(p, content)
                }
                // The list is replaced even if some downloads failed. Those pages keep whatever
                // cached copy they already had.
                this.pages = pages
                lastFetchOk = allOk
                WikiCache.saveMeta(WikiCache.Meta(pages, System.currentTimeMillis()))
                MainClient.LOGGER.info("Wiki refreshed: ${pages.size} pages, allOk=$allOk")
            } catch (e: Exception) {
                MainClient.LOGGER.warn("Wiki refresh failed", e)
                lastFetchOk = false
            } finally {
                refreshing = false
                notifyChanged()
            }
        }
    }

    /** Returns the WikiPage matching [id] (sub_url), preferring the live list
     *  and falling back to the persisted snapshot. */
    fun pageById(id: String): WikiPage? =
        pages.find { it.id == id }
            ?: WikiCache.loadMeta()?.pages?.find { it.id == id }

    fun loadPage(page: WikiPage): String? = WikiCache.loadPage(page.subUrl)

    /** True if a markdown copy of [page] exists in the local cache. */
    fun hasLocalPage(page: WikiPage): Boolean = WikiCache.hasPage(page.subUrl)

    private fun loadCached() {
        val meta = WikiCache.loadMeta() ?: return
        // Only fills an empty list, so a list already present is never replaced by the older
        // snapshot.
        if (pages.isEmpty()) pages = meta.pages
    }

    private fun notifyChanged() {
        if (listeners.isEmpty()) return
        val mc = Minecraft.getInstance()
        if (mc.isSameThread) {
            // runCatching keeps one throwing listener from skipping the rest. Its error is
            // discarded.
            for (l in listeners) runCatching { l() }
        } else {
            mc.execute { for (l in listeners) runCatching { l() } }
        }
    }
}
