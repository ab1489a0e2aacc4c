package dev.belnodex.ttyclient.client.wiki

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import dev.belnodex.ttyclient.client.MainClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Blocking HTTP client that talks to Codeberg's Gitea v1 API:
 *
 *  - GET /api/v1/repos/.../wiki/pages           → list of pages (with subUrl)
 *  - GET /{owner}/{repo}/wiki/raw/{subUrl}     → raw markdown of a page
 *
 * Both calls run synchronously on the caller's thread (the refresh task runs
 * on a background executor); failures are logged and yield an empty list or
 * null instead of throwing.
 */
object WikiFetcher {
    private const val REPO = "exampledev/TTYClient"
    private val PAGES_URL = System.getProperty("ttyclient.wikiBaseUrl", "https://codeberg.org") + "/api/v1/repos/$REPO/wiki/pages"
    /**
     * The page's subUrl is substituted as-is by String.format; nothing here encodes it.
     */
    private val RAW_TMPL = System.getProperty("ttyclient.wikiBaseUrl", "https://codeberg.org") + "/$REPO/wiki/raw/%s"

    private val gson = Gson()

    /**
     * NORMAL follows redirects except HTTPS-to-HTTP. The 5 s connect timeout covers only
     * connecting; the per-request timeout in get bounds the wait for a response.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(5))
        .build()

    private val userAgent = "TTYClient/${MainClient.VERSION}"

    /** Returns the current wiki page list, or an empty list on any failure. */
    fun fetchPageList(): List<WikiPage> {
        val body = get(PAGES_URL) ?: return emptyList()
        val array = gson.fromJson(body, JsonArray::class.java) ?: return emptyList()
        val out = ArrayList<WikiPage>(array.size())
        for (el in array) {
            // Entries that are not objects, or lack a non-empty title or sub_url, are skipped one
            // by one instead of discarding the whole list.
            val obj = el as? JsonObject ?: continue
            val title = obj.get("title")?.asString ?: continue
            val subUrl = obj.get("sub_url")?.asString ?: continue
            if (title.isEmpty() || subUrl.isEmpty()) continue
            out.add(WikiPage(title, subUrl))
        }
        return out
    }

    /** Fetches the raw markdown of one page, or null on any failure. */
    fun fetchPage(page: WikiPage): String? = get(RAW_TMPL.format(page.subUrl))

    /**
     * Catches every Exception, so IO errors, timeouts and a bad URI all come back as null after a
     * warning.
     */
    private fun get(url: String): String? = try {
        val req = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(5))
            .header("User-Agent", userAgent)
            .GET()
            .build()
        val res = client.send(req, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (res.statusCode() == 200) res.body() else null
    } catch (e: Exception) {
        MainClient.LOGGER.warn("Wiki fetch failed for $url", e)
        null
    }
}
