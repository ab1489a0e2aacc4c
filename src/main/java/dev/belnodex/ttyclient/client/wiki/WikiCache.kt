/*
 * Caches the wiki page list and page contents on disk under the config base directory. pages.json
 * holds the list plus its fetch time in milliseconds, and each page lives in a .md file named from
 * its sanitized subUrl. Writes go through atomicWrite and swallow exceptions. Loads return null on
 * any missing or unreadable file, which callers see as a cache miss.
 */
package dev.belnodex.ttyclient.client.wiki

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.belnodex.ttyclient.client.config.ConfigManager
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WikiCache {
    private val gson = Gson()

    /**
     * Computed on every access, so a change to ConfigManager.baseDir takes effect on the next
     * call.
     */
    private val cacheDir get() = File(ConfigManager.baseDir, ".cache/wiki")
    private val pagesFile get() = File(cacheDir, "pages.json")

    private fun pageFile(subUrl: String) = File(cacheDir, "${sanitize(subUrl)}.md")

    /**
     * Any character outside letters, digits, dot, underscore and hyphen becomes an underscore, so
     * "guides/setup page" maps to "guides_setup_page"; subUrls that differ only in replaced
     * characters share one file.
     */
    private fun sanitize(name: String) = name.replace(Regex("[^a-zA-Z0-9._-]"), "_")

    data class Meta(val pages: List<WikiPage>, val fetchedAtMs: Long)

    fun loadMeta(): Meta? {
        if (!pagesFile.exists()) return null
        return try {
            val obj = gson.fromJson(pagesFile.readText(), JsonObject::class.java) ?: return null
            // A missing timestamp or pages array voids the whole record, while an entry lacking
            // title or subUrl is only skipped.
            val fetchedAt = obj.get("fetchedAtMs")?.asLong ?: return null
            val pages = obj.getAsJsonArray("pages")?.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                WikiPage(o.get("title")?.asString ?: return@mapNotNull null,
                         o.get("subUrl")?.asString ?: return@mapNotNull null)
            } ?: return null
            Meta(pages, fetchedAt)
        } catch (_: Exception) { null }
    }

    fun saveMeta(meta: Meta) {
        try {
            cacheDir.mkdirs()
            val arr = JsonArray()
            meta.pages.forEach { page ->
                arr.add(JsonObject().apply {
                    addProperty("title", page.title)
                    addProperty("subUrl", page.subUrl)
                })
            }
            val json = gson.toJson(JsonObject().apply {
                add("pages", arr)
                addProperty("fetchedAtMs", meta.fetchedAtMs)
            })
            atomicWrite(json, pagesFile)
        } catch (_: Exception) {}
    }

    fun savePage(page: WikiPage, content: String) {
        try {
            cacheDir.mkdirs()
            atomicWrite(content, pageFile(page.subUrl))
        } catch (_: Exception) {}
    }

    fun loadPage(subUrl: String): String? {
        val f = pageFile(subUrl)
        if (!f.exists()) return null
        return try { f.readText() } catch (_: Exception) { null }
    }

    fun hasPage(subUrl: String): Boolean = pageFile(subUrl).exists()

    fun clear() {
        // Does nothing when the directory does not exist, since listFiles then returns null.
        cacheDir.listFiles()?.forEach { it.delete() }
    }

    private fun atomicWrite(content: String, target: File) {
        target.parentFile.mkdirs()
        // Writing a .tmp sibling first lets the move replace the target in one step, so a reader
        // does not see a half-written file.
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeText(content)
        try {
            Files.move(
                temp.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: Exception) {
            // If the move fails, write directly only when no target exists yet
            if (!Files.exists(target.toPath())) target.writeText(content)
            temp.delete()
        }
    }
}
