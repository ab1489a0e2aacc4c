package dev.belnodex.ttyclient.client.wiki

/**
 * One wiki page, as exposed by Gitea's `/wiki/pages` API.
 *
 * `subUrl` doubles as the page's stable ID. It is used as:
 *  - the key into the Gitea raw-markdown endpoint
 *    (`/Owner/Repo/wiki/raw/{subUrl}`)
 *  - the key for the local cache in [WikiCache]
 */
data class WikiPage(
    val title: String,
    val subUrl: String,
) {
    /** Stable identifier — equal to [subUrl]. */
    val id: String get() = subUrl
}
