/*
 * Converts markdown text into a flat list of WikiRow values for display. parse walks the lines
 * with one shared index, and each block branch moves that index past the lines it consumes.
 * Text-bearing lines go through parseInline, which turns them into styled segments. wrapText then
 * splits those segments into display lines using the caller's measureWidth. Each wrapped part
 * becomes its own row, and only the first part of a source line is flagged true.
 */
package dev.belnodex.ttyclient.client.wiki

object MarkdownParser {

    /**
     * The branches are tried in a fixed order: code fence, table, heading, bullet, numbered item,
     * rule, blank line, then paragraph. Lines starting with "|" that have no separator under them
     * fall through to the later checks, and the catch-all paragraph takes what is left. maxWidth
     * and measureWidth must share the same units.
     */
    fun parse(markdown: String, maxWidth: Int, measureWidth: (String) -> Int): List<WikiRow> {
        val rows = mutableListOf<WikiRow>()
        val lines = markdown.lines()
        var i = 0

        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trimStart()

            // Code Block (``` ... ```)
            if (trimmed.startsWith("```")) {
                // The opening fence line is skipped whole, so any text after ``` on that line is
                // not kept.
                i++
                val codeLines = mutableListOf<String>()
                // Without a closing fence, every remaining line becomes code and the loop ends.
                while (i < lines.size && !lines[i].trimStart().startsWith("```")) {
                    codeLines.add(lines[i])
                    i++
                }
                rows.add(WikiRow.CodeBlock(codeLines))
                // When the fence was unclosed, i lands past the end here and the outer loop stops.
                i++ // Skip closing ```
                continue
            }

            // Table (| cell | cell |) - requires separator line
            if (trimmed.startsWith("|") && i + 1 < lines.size) {
                val nextLine = lines[i + 1].trimStart()
                // The separator must start and end with "|" and hold only dashes, colons, pipes
                // and whitespace, for example "|---|:--:|".
                if (Regex("^\\|[-:|\\s]+\\|\\s*$").matches(nextLine)) {
                    // Parse header
                    val headers = trimmed.split("|").map { it.trim() }.filter { it.isNotEmpty() }
                    i++ // Skip header

                    // Parse separator to get alignment
                    val separatorLine = lines[i].trimStart()
                    // For example, ":---:" gives CENTER, "---:" gives RIGHT, and ":---" or "---"
                    // gives LEFT. take caps the list at the header count but does not pad a
                    // shorter one.
                    val alignment = separatorLine.split("|").filter { it.isNotBlank() }.map { sep ->
                        val s = sep.trim()
                        when {
                            s.startsWith(":") && s.endsWith(":") -> TableAlignment.CENTER
                            s.endsWith(":") -> TableAlignment.RIGHT
                            else -> TableAlignment.LEFT
                        }
                    }.take(headers.size)
                    i++ // Skip separator

                    // Parse data rows
                    val dataRows = mutableListOf<List<String>>()
                    // Data rows continue until the first line not starting with "|". Their cell
                    // counts are not checked against the headers.
                    while (i < lines.size && lines[i].trimStart().startsWith("|")) {
                        val cells = lines[i].trimStart().split("|")
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                        dataRows.add(cells)
                        i++
                    }
                    rows.add(WikiRow.Table(headers, dataRows, alignment))
                    continue
                }
            }

            // Heading (#, ##, ...)
            if (trimmed.startsWith("#")) {
                // "### Title" gives level 3. No upper bound is applied, and "#tag" also counts as
                // a heading.
                val level = trimmed.takeWhile { it == '#' }.length
                val content = trimmed.drop(level).trimStart()
                val segments = parseInline(content)
                val wrapped = wrapText(segments, maxWidth, measureWidth)
                wrapped.forEachIndexed { idx, wrap ->
                    rows.add(WikiRow.Heading(level, wrap, idx == 0))
                }
                i++
                continue
            }

            // Unordered List (- or * )
            if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                // The indent counts leading whitespace characters on the untrimmed line, so a tab
                // counts as one.
                val indent = line.takeWhile { it.isWhitespace() }.length
                val content = trimmed.substring(2)
                val segments = parseInline(content)
                // 10 units are reserved per indent character plus 20 for the bullet. For example,
                // maxWidth 300 with indent 2 wraps at 260.
                val wrapped = wrapText(segments, maxWidth - (indent * 10) - 20, measureWidth)
                wrapped.forEachIndexed { idx, wrap ->
                    rows.add(WikiRow.ListItem(indent, wrap, idx == 0))
                }
                i++
                continue
            }

            // Ordered List (1. ...)
            val orderedMatch = Regex("^\\d+\\.\\s.*").matches(trimmed)
            if (orderedMatch) {
                val indent = takeWhitespace(line).length
                val numberStr = trimmed.takeWhile { it.isDigit() }
                // After the digits, drop(1) removes the period and trimStart removes the spaces.
                val content = trimmed.dropWhile { it.isDigit() }.drop(1).trimStart() // Skip the ". "
                val segments = parseInline(content)
                // 30 units are reserved for the number instead of 20. For example, maxWidth 300
                // with indent 0 wraps at 270.
                val wrapped = wrapText(segments, maxWidth - (indent * 10) - 30, measureWidth)
                wrapped.forEachIndexed { idx, wrap ->
                    rows.add(WikiRow.OrderedListItem(indent, numberStr.toIntOrNull() ?: 1, wrap, idx == 0))
                }
                i++
                continue
            }

            // Horizontal Rule (--- or *** or ___)
            if (trimmed.matches(Regex("^(---|\\*\\*\\*|___)\\s*$"))) {
                rows.add(WikiRow.HorizontalRule)
                i++
                continue
            }

            // Empty Line (preserve for spacing)
            if (trimmed.isEmpty()) {
                rows.add(WikiRow.EmptyLine)
                i++
                continue
            }

            // Regular Paragraph - preserve original newlines, wrap only long lines
            val segments = parseInline(line)
            val wrapped = wrapText(segments, maxWidth, measureWidth)
            wrapped.forEachIndexed { idx, wrap ->
                rows.add(WikiRow.Paragraph(wrap, idx == 0))
            }
            i++
        }

        return rows
    }

    /**
     * No nesting: markers inside a span stay literal text, and a marker with no closing partner is plain text.
     */
    private fun parseInline(text: String): List<TextSegment> {
        val segments = mutableListOf<TextSegment>()
        var i = 0
        val chars = text.toCharArray()
        val plain = StringBuilder()

        // This is called before each styled segment is added, so plain text stays in source order.
        fun flushPlain() {
            if (plain.isNotEmpty()) {
                segments.add(TextSegment.Plain(plain.toString()))
                plain.clear()
            }
        }

        // Bold is tested before italic so that "**" is not read as two single asterisks.
        while (i < chars.size) {
            // Link [text](url)
            if (chars[i] == '[') {
                flushPlain()
                val start = i
                i++
                val linkText = StringBuilder()
                while (i < chars.size && chars[i] != ']') {
                    linkText.append(chars[i])
                    i++
                }
                if (i < chars.size && chars[i] == ']') {
                    i++
                    if (i < chars.size && chars[i] == '(') {
                        i++
                        val url = StringBuilder()
                        while (i < chars.size && chars[i] != ')') {
                            url.append(chars[i])
                            i++
                        }
                        if (i < chars.size) {
                            val urlStr = url.toString()
                            // External links contain a scheme separator (://)
                            // Internal links: relative paths like /docs/... or docs/...
                            val isExternal = urlStr.contains("://")
                            if (isExternal) {
                                segments.add(TextSegment.ExternalLink(linkText.toString(), urlStr))
                            } else {
                                segments.add(TextSegment.InternalLink(linkText.toString(), urlStr))
                            }
                            // Steps past the closing ")".
                            i++
                            continue
                        }
                    }
                }
                // Not a whole [text](url): the bracket stays plain text and what follows is read again.
                plain.append('[')
                i = start + 1
                continue
            }

            // Bold ** text **
            if (i < chars.size - 1 && chars[i] == '*' && chars[i + 1] == '*') {
                flushPlain()
                val start = i
                i += 2
                val boldText = StringBuilder()
                // The scan stops at the first "**", so "**a*b**" gives Bold("a*b").
                while (i < chars.size - 1 && !(chars[i] == '*' && chars[i + 1] == '*')) {
                    boldText.append(chars[i])
                    i++
                }
                if (i < chars.size - 1) {
                    segments.add(TextSegment.Bold(boldText.toString()))
                    i += 2
                    continue
                }
                // Unclosed, as in "**x": "**" is kept as plain text and scanning resumes at "x".
                plain.append("**")
                i = start + 2
                continue
            }

            // Italic * text * or _ text _
            if (i < chars.size && (chars[i] == '*' || chars[i] == '_')) {
                flushPlain()
                val delimiter = chars[i]
                val start = i
                i++
                val italicText = StringBuilder()
                while (i < chars.size && chars[i] != delimiter) {
                    italicText.append(chars[i])
                    i++
                }
                if (i < chars.size) {
                    segments.add(TextSegment.Italic(italicText.toString()))
                    i++
                    continue
                }
                plain.append(delimiter)
                i = start + 1
                continue
            }

            // Strikethrough ~~ text ~~
            if (i < chars.size - 1 && chars[i] == '~' && chars[i + 1] == '~') {
                flushPlain()
                val start = i
                i += 2
                val strikeText = StringBuilder()
                while (i < chars.size - 1 && !(chars[i] == '~' && chars[i + 1] == '~')) {
                    strikeText.append(chars[i])
                    i++
                }
                if (i < chars.size - 1) {
                    segments.add(TextSegment.Strikethrough(strikeText.toString()))
                    i += 2
                    continue
                }
                plain.append("~~")
                i = start + 2
                continue
            }

            // Inline code `code`
            if (i < chars.size && chars[i] == '`') {
                // The text between backticks is taken as is, with no other markers read inside it.
                flushPlain()
                val start = i
                i++
                val codeText = StringBuilder()
                while (i < chars.size && chars[i] != '`') {
                    codeText.append(chars[i])
                    i++
                }
                if (i < chars.size) {
                    segments.add(TextSegment.Code(codeText.toString()))
                    i++
                    continue
                }
                plain.append('`')
                i = start + 1
                continue
            }

            // Regular text
            plain.append(chars[i])
            i++
        }

        flushPlain()
        return segments
    }

    /**
     * Fills lines greedily, one word at a time. The result always holds at least one line,
     * possibly empty, so callers emit at least one row per source line. A maxWidth of 0 or less,
     * which the list width reductions can produce, turns wrapping off.
     */
    private fun wrapText(
        segments: List<TextSegment>,
        maxWidth: Int,
        measureWidth: (String) -> Int
    ): List<List<TextSegment>> {
        if (segments.isEmpty()) {
            return listOf(emptyList())
        }
        if (maxWidth <= 0) {
            return listOf(segments)
        }

        val result = mutableListOf<List<TextSegment>>()
        var currentLine = mutableListOf<TextSegment>()
        var currentWidth = 0

        for ((segIdx, segment) in segments.withIndex()) {
            // Code is never split; it moves to a new line as a whole if it doesn't fit.
            if (segment is TextSegment.Code) {
                val text = segment.text
                val textWidth = measureWidth(text)
                val spaceWidth = if (currentLine.isNotEmpty()) measureWidth(" ") else 0

                // The line breaks only if it already has content. A code span wider than maxWidth
                // therefore sits alone on its line and overflows.
                if (currentLine.isNotEmpty() && currentWidth + spaceWidth + textWidth > maxWidth) {
                    result.add(currentLine)
                    currentLine = mutableListOf()
                    currentWidth = 0
                }

                // A Code segment gets a space before it whenever the line already has content,
                // whether or not the source had one.
                if (currentLine.isNotEmpty()) {
                    currentLine.add(TextSegment.Plain(" "))
                    currentWidth += measureWidth(" ")
                }
                currentLine.add(segment)
                currentWidth += textWidth
                continue
            }

            // Splitting on single spaces turns "a  b" into "a", "", "b". The empty words add
            // nothing, so runs of spaces collapse.
            val words = segment.text.split(' ')
            for (wordIdx in words.indices) {
                val word = words[wordIdx]
                // A leading empty word comes from a segment that starts with a space. That space
                // is accounted for as spaceInSource on the next word.
                if (word.isEmpty() && wordIdx == 0) continue

                // wordIdx > 0, or a segment before that ends in a space, means a space came before
                // the word in the source. Adjacent segments with no space between them, as in
                // "**a**b", stay joined, and a wrapped line starts without a space.
                val spaceInSource = wordIdx > 0 || segments.getOrNull(segIdx - 1)?.text?.endsWith(' ') == true
                val needsSpace = currentLine.isNotEmpty() && spaceInSource
                val spaceWidth = if (needsSpace) measureWidth(" ") else 0
                val wordWidth = measureWidth(word)

                // A single word wider than maxWidth is never broken. It gets a line of its own and
                // overflows.
                if (currentLine.isNotEmpty() && currentWidth + spaceWidth + wordWidth > maxWidth) {
                    result.add(currentLine)
                    currentLine = mutableListOf()
                    currentWidth = 0
                }

                if (currentLine.isNotEmpty() && spaceInSource) {
                    if (word.isNotEmpty()) {
                        // copyWithText keeps the segment's style, so the space between two bold
                        // words is bold as well.
                        val space = segment.copyWithText(" ")
                        currentLine.add(space)
                        currentWidth += measureWidth(" ")
                    }
                }

                if (word.isNotEmpty()) {
                    val wordSegment = segment.copyWithText(word)
                    currentLine.add(wordSegment)
                    currentWidth += wordWidth
                }
            }
        }

        if (currentLine.isNotEmpty()) {
            result.add(currentLine)
        }

        // The result can be empty here when every word was empty, as with a single Plain(" ")
        // segment.
        return if (result.isEmpty()) listOf(emptyList()) else result
    }

    private fun takeWhitespace(s: String): String {
        return s.takeWhile { it.isWhitespace() }
    }
}
