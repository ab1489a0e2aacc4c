/*
 * Describes the kinds of row a wiki page is split into, each holding only what that row needs;
 * because the class is sealed, a when over WikiRow can cover every kind without an else branch.
 */
package dev.belnodex.ttyclient.client.wiki

sealed class WikiRow {

    data class Heading(
        val level: Int,
        val segments: List<TextSegment>,
        val isFirst: Boolean,
    ) : WikiRow()

    data class Paragraph(
        val segments: List<TextSegment>,
        val isFirst: Boolean,
    ) : WikiRow()

    data class CodeBlock(
        val lines: List<String>,
    ) : WikiRow()

    data class ListItem(
        val indent: Int,
        val segments: List<TextSegment>,
        val isFirst: Boolean,
    ) : WikiRow()

    data class OrderedListItem(
        val indent: Int,
        val number: Int,
        val segments: List<TextSegment>,
        val isFirst: Boolean,
    ) : WikiRow()

    /**
     * Header, row and alignment list lengths are not checked against each other here.
     */
    data class Table(
        val headers: List<String>,
        val rows: List<List<String>>,
        val alignments: List<TableAlignment>,
    ) : WikiRow()

    object HorizontalRule : WikiRow()
    object EmptyLine : WikiRow()
}
