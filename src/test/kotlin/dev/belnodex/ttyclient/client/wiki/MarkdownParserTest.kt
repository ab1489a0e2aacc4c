/*
 * Checks WikiRenderer.render, which turns Markdown into wiki rows wrapped to a width measured by
 * the given function. The cases cover fenced code, tables, ordered and bulleted lists, headings,
 * paragraphs, and inline links and markup. The helpers count one width unit per character and join
 * a row's segments back into text, so every expected width and wrap point is a count of
 * characters.
 */
package dev.belnodex.ttyclient.client.wiki

import dev.belnodex.ttyclient.client.wiki.TableAlignment.CENTER
import dev.belnodex.ttyclient.client.wiki.TableAlignment.LEFT
import dev.belnodex.ttyclient.client.wiki.TableAlignment.RIGHT
import dev.belnodex.ttyclient.client.wiki.TextSegment.Plain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MarkdownParserTest {
    /** One unit per character, so widths are character counts. */
    private fun parse(markdown: String, width: Int = 100) = WikiRenderer.render(markdown.trimIndent(), width) { it.length }

    /**
     * Each word gets a Plain space before it and the leading space is dropped, so words("one",
     * "two") gives "one", " ", "two" as three segments.
     */
    private fun words(vararg w: String) = w.flatMap { listOf(Plain(" "), Plain(it)) }.drop(1)

    @Test
    fun `code keeps its lines as written and a block without a closing fence takes the rest`() {
        // A fence left open at the end still gives a block, and the text inside keeps its leading
        // spaces and markup.
        val rows = parse(
            """
            ```
              **not bold**
            ```
            ```lua
            x = 1
            # not a heading
            """
        )
        // The lua info word after the fence appears in neither block.
        assertEquals(listOf(WikiRow.CodeBlock(listOf("  **not bold**")), WikiRow.CodeBlock(listOf("x = 1", "# not a heading"))), rows)
    }

    @Test
    fun `a table takes its alignments from the separator and ends at the first line without a bar`() {
        // The colons in the separator set the alignment: a left colon gives left, colons at both
        // ends give centre, and a right colon gives right.
        val rows = parse(
            """
            | Name | Qty | Note |
            |:-----|:---:|-----:|
            | a | 1 | x |
            | b | 2 |
            after
            """
        )
        // Row b keeps its two cells without padding to three, and "after" starts a paragraph of
        // its own.
        assertEquals(
            listOf(
                WikiRow.Table(listOf("Name", "Qty", "Note"), listOf(listOf("a", "1", "x"), listOf("b", "2")), listOf(LEFT, CENTER, RIGHT)),
                WikiRow.Paragraph(listOf(Plain("after")), true),
            ),
            rows,
        )
    }

    @Test
    fun `list items keep their number and indent, and nested items wrap narrower`() {
        // The items keep their written numbers 12 and 3, and the two-space indent of the second
        // item shows as indent 2.
        assertEquals(
            listOf(WikiRow.OrderedListItem(0, 12, words("one", "two"), true), WikiRow.OrderedListItem(2, 3, words("three"), true)),
            parse("12. one two\n  3. three"),
        )
        // 46 less 20 for the marker leaves 26, less 2 * 10 more for the nested item's indent leaves 6.
        val rows = parse("- aaa bbb\n  - aaa bbb", width = 46)
        // The nested item wraps over two rows, and only its first row has isFirst set.
        assertEquals(listOf(0 to true, 2 to true, 2 to false), rows.map { (it as WikiRow.ListItem).indent to it.isFirst })
        assertEquals(listOf("aaa bbb", "aaa", "bbb"), texts(rows))
    }

    @Test
    fun `long lines wrap between words at the width, and a longer word stands alone`() {
        // At width 10, "aaa bbb" (7) fits but adding the next word doesn't; the 12-character word
        // is wider than the line, so it takes a row alone.
        val rows = parse("aaa bbb cccccccccccc d", width = 10)
        assertEquals(listOf("aaa bbb", "cccccccccccc", "d"), texts(rows))
        assertEquals(listOf(true, false, false), rows.map { (it as WikiRow.Paragraph).isFirst })
        // Headings wrap the same way: width 5 fits "aaa" but not "aaa bbb", and each part keeps
        // level 2.
        val heading = parse("## aaa bbb", width = 5)
        assertEquals(listOf(2 to true, 2 to false), heading.map { (it as WikiRow.Heading).level to it.isFirst })
        assertEquals(listOf("aaa", "bbb"), texts(heading))
    }

    @Test
    fun `links with a scheme are external, others internal pages`() {
        // Blank segments are filtered out because the space between the links is a Plain segment
        // of its own.
        val row = parse("[Home](Home) [site](https://example.org/a)").single() as WikiRow.Paragraph
        assertEquals(
            listOf(TextSegment.InternalLink("Home", "Home"), TextSegment.ExternalLink("site", "https://example.org/a")),
            row.segments.filter { it.text.isNotBlank() },
        )
    }

    @Test
    fun `a space stands only where the source has one`() {
        // No space is added after the link or the bold text, so the period and comma stay
        // attached.
        val row = parse("see [Home](Home). **bold**, `code`").single() as WikiRow.Paragraph
        assertEquals("see Home. bold, code", row.segments.joinToString("") { it.text })
    }

    @Test
    fun `a marker or bracket with no closing partner stays as written`() {
        // Each marker lacks its partner: an underscore inside a word, brackets with no (target)
        // after them, an unclosed bracket, and unclosed **, ~~, backtick and a lone star.
        val source = "my_var, [note] and [open, **half, ~~no, `tick and a * star"
        val row = parse(source, width = 200).single() as WikiRow.Paragraph
        assertEquals(source, row.segments.joinToString("") { it.text })
    }

    /** Each row's text. */
    private fun texts(rows: List<WikiRow>) = rows.map { row ->
        val segments = when (row) {
            is WikiRow.Paragraph -> row.segments
            is WikiRow.Heading -> row.segments
            is WikiRow.ListItem -> row.segments
            else -> error("unexpected $row")
        }
        // Joined with no separator, since spaces are segments of their own.
        segments.joinToString("") { it.text }
    }
}
