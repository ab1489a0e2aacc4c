/*
 * Represents wiki text as a closed set of styled runs, each carrying its text, with the two link
 * kinds also carrying a page id or a URL.
 */
package dev.belnodex.ttyclient.client.wiki

sealed class TextSegment {
    abstract val text: String
    /**
     * Returns a segment of the same kind with only the text replaced; the data class copy keeps
     * pageId and url on the link kinds, so callers can rewrite text without losing the link
     * target.
     */
    abstract fun copyWithText(newText: String): TextSegment

    data class Plain(override val text: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
    data class Bold(override val text: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
    data class Italic(override val text: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
    data class Code(override val text: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
    data class Strikethrough(override val text: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
    data class InternalLink(override val text: String, val pageId: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
    data class ExternalLink(override val text: String, val url: String) : TextSegment() {
        override fun copyWithText(newText: String) = copy(text = newText)
    }
}
