/*
 * Turns markdown text into WikiRow lists with one forwarding call and no logic of its own.
 */
package dev.belnodex.ttyclient.client.wiki

/**
 * Thin facade over [MarkdownParser].
 */
object WikiRenderer {
    /**
     * maxWidth and measureWidth are passed to the parser unchanged.
     */
    fun render(markdown: String, maxWidth: Int, measureWidth: (String) -> Int): List<WikiRow> =
        MarkdownParser.parse(markdown, maxWidth, measureWidth)
}
