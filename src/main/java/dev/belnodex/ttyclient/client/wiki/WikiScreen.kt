/*
 * Shows an in-game wiki browser with a header holding the page title and fetch status, a sidebar
 * listing WikiManager pages, a content pane, and a key-hint status bar. Every page change goes
 * through loadPage, called at construction, on wiki updates, on Enter, on sidebar clicks and on
 * internal link clicks; it reads the text, wraps it into WikiRow rows with WikiRenderer and resets
 * scrolling. drawContent, calculateTotalHeight and mouseClicked each walk renderedRows with the
 * same per-row heights, so spacing changed in one must be changed in all three. All text is drawn
 * and measured through the companion extensions, so widths used for wrapping and hit tests match
 * what is drawn.
 */
package dev.belnodex.ttyclient.client.wiki

import dev.belnodex.ttyclient.client.screens.TTYClientTitleScreen
import dev.belnodex.ttyclient.client.ui.Draw
import dev.belnodex.ttyclient.client.ui.RoundedRect
import dev.belnodex.ttyclient.client.ui.Theme
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import org.lwjgl.glfw.GLFW

/**
 * initialPage is matched against page subUrl values; when nothing matches, loadPage shows the
 * first page instead, and with no pages at all the screen stays empty.
 */
class WikiScreen(initialPage: String = "Home") : Screen(Component.literal("Wiki")) {

    /**
     * Rewritten by loadPage to the resolved page's subUrl, so after a fallback it names the page
     * actually shown.
     */
    private var currentPageId: String = initialPage
    /**
     * Null when WikiManager returned no text; the status label and the placeholder message in
     * drawContent both test it.
     */
    private var content: String? = null
    private var renderedRows: List<WikiRow> = emptyList()
    /**
     * Pixels scrolled in the content pane, kept within 0 to totalH - availH by mouseScrolled and
     * set back to 0 on every page load.
     */
    private var contentScroll = 0
    /**
     * Only scrollSidebarToSelection changes this; the mouse wheel moves the content pane, never
     * the sidebar.
     */
    private var sidebarScroll = 0
    /**
     * Keyboard focus in the sidebar; it can sit on a different page than the one shown until Enter
     * loads it.
     */
    private var selectedSidebarIdx = 0
    /**
     * Starts at 0, so the first frame drawn with a real width wraps the rows again at that width.
     */
    private var lastRenderWidth = 0

    /**
     * Kept as a single lambda instance so the same object is handed to addListener and
     * removeListener.
     */
    private val updateListener: () -> Unit = { onWikiUpdate() }

    init {
        WikiManager.addListener(updateListener)
        // The rows built here use the width known at construction; extractRenderState rewraps them
        // on the first frame.
        loadPage(currentPageId)
    }

    override fun removed() {
        // Unregisters so wiki updates no longer reload pages into this screen after it is closed.
        WikiManager.removeListener(updateListener)
        super.removed()
    }

    private fun onWikiUpdate() {
        // Reloading also resets contentScroll to 0, so a refresh returns the reader to the top of
        // the page.
        loadPage(currentPageId)
    }

    private fun loadPage(pageId: String) {
        // Falls back to the first page when the id is unknown; with an empty page list it returns
        // and leaves every field as it was.
        val page = WikiManager.pageById(pageId) ?: WikiManager.pages.firstOrNull() ?: return
        currentPageId = page.subUrl
        content = WikiManager.loadPage(page)
        reRenderContent()
        // Reset after rerendering so the new page always opens at its top, whatever the old page's
        // scroll was.
        contentScroll = 0
        val idx = WikiManager.pages.indexOfFirst { it.subUrl == currentPageId }
        // If the page is missing from the list, the sidebar focus stays where it was.
        if (idx >= 0) selectedSidebarIdx = idx
    }

    private fun reRenderContent() {
        val raw = content ?: run { renderedRows = emptyList(); return }
        // Text width is the screen width less the sidebar and 36 pixels of padding; for a width of
        // 480 rows are wrapped to 304 pixels.
        val contentWidth = width - SIDEBAR_W - 32 - 2 - 2
        // Passing the font measurer lets WikiRenderer wrap with the same widths that drawSegments
        // later draws.
        renderedRows = WikiRenderer.render(raw, contentWidth) { font.widthWithFont(it) }
    }

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mx: Int, my: Int, delta: Float) {
        // Rewraps only when the width changes, so a resize reflows the text without wrapping on
        // every frame.
        if (lastRenderWidth != width) {
            lastRenderWidth = width
            reRenderContent()
        }

        // Row pitch for the sidebar and content; a font lineHeight of 9 gives 11.
        val lh    = font.lineHeight + 2
        val cy1   = HDR_H
        val cy2   = height - STATUS_H
        val ch    = cy2 - cy1

        Draw.rect(ctx, 0, 0, width, height, Theme.base)

        Draw.rect(ctx, 0, 0, width, HDR_H, Theme.mantle)
        Draw.rect(ctx, 0, HDR_H - 1, width, 1, Theme.overlay0)

        // Checked in order: an active refresh wins, then a successful last fetch, then whether any
        // text is loaded at all.
        val status = when {
            WikiManager.refreshing   -> "refreshing..."
            WikiManager.lastFetchOk  -> "online"
            content != null          -> "cached"
            else                     -> "offline"
        }
        val title = "Wiki: ${WikiManager.pageById(currentPageId)?.title ?: "?"} [$status]"
        // Centered both ways inside the header bar.
        ctx.textWithFont(font, title, (width - font.widthWithFont(title)) / 2, (HDR_H - font.lineHeight) / 2, Theme.text, false)

        Draw.rect(ctx, 0, cy1, SIDEBAR_W, ch, Theme.crust)
        Draw.rect(ctx, SIDEBAR_W, cy1, 1, ch, Theme.overlay0)

        // The scissor hides entries scrolled above or below the sidebar area.
        ctx.enableScissor(0, cy1, SIDEBAR_W, cy2)
        drawSidebar(ctx, font, lh, cy1, ch, mx, my)
        ctx.disableScissor()

        val cLeft = SIDEBAR_W + 1
        Draw.rect(ctx, cLeft, cy1, width - SIDEBAR_W - 1, ch, Theme.base)

        // The scrollbar is drawn inside this scissor because it sits at the right edge of the
        // content pane.
        ctx.enableScissor(cLeft, cy1, width, cy2)
        drawContent(ctx, font, lh, cy1, ch, mx, my)
        drawScrollbar(ctx, cy1, cy2, lh)
        ctx.disableScissor()

        Draw.rect(ctx, 0, cy2, width, STATUS_H, Theme.mantle)
        Draw.rect(ctx, 0, cy2, width, 1, Theme.overlay0)
        val st = "  ${WikiManager.pages.size} pages   [Esc] close · [↑/↓] navigate · [Enter] open"
        ctx.textWithFont(font, st, 4, cy2 + (STATUS_H - font.lineHeight) / 2 + 2, Theme.subtext1, false)
    }

    private fun drawSidebar(
        ctx: GuiGraphicsExtractor, font: Font, lh: Int,
        y0: Int, aH: Int, mx: Int, my: Int
    ) {
        // Entry i sits at y0 + i*lh - sidebarScroll + 3; entries wholly outside the area are
        // skipped.
        WikiManager.pages.forEachIndexed { i, page ->
            val ey = y0 + i * lh - sidebarScroll + 3
            if (ey + lh < y0 || ey > y0 + aH) return@forEachIndexed
            val sel   = page.subUrl == currentPageId
            val hov   = mx in 0 until SIDEBAR_W && my in ey until ey + lh
            val focus = (i == selectedSidebarIdx)

            // Only one highlight applies: the shown page beats hover, and hover beats keyboard
            // focus.
            when {
                sel  -> {
                    Draw.rect(ctx, 0, ey, SIDEBAR_W, lh, Draw.withAlpha(Theme.surface0, 120))
                    Draw.rect(ctx, 0, ey, 2, lh, Theme.blue)
                }
                hov  -> Draw.rect(ctx, 0, ey, SIDEBAR_W, lh, Draw.withAlpha(Theme.surface0, 70))
                focus -> Draw.rect(ctx, 0, ey, SIDEBAR_W, lh, Draw.withAlpha(Theme.surface0, 60))
            }
            val color = if (sel) Theme.text else Theme.subtext0
            ctx.textWithFont(font, page.title, 6, ey + (lh - font.lineHeight) / 2, color, false)
        }
    }

    private fun drawContent(
        ctx: GuiGraphicsExtractor, font: Font, lh: Int,
        y0: Int, aH: Int, mx: Int, my: Int
    ) {
        // Left text edge of the content pane, 149 pixels with the current sidebar width.
        val cx0 = SIDEBAR_W + 1 + 8

        if (content == null) {
            val msg = if (WikiManager.refreshing) "Loading..." else "No content available"
            ctx.textWithFont(font, msg, cx0, y0 + aH / 2, Theme.subtext1, false)
            return
        }

        // Content starts with 8 pixels of top padding, the same 8 that calculateTotalHeight begins
        // with.
        var y = y0 - contentScroll + 8

        for (row in renderedRows) {
            when (row) {
                is WikiRow.Heading -> {
                    // A first heading takes 6 pixels above plus (lh*1.3)+4 below; with lh 11 that
                    // is 6+14+4 = 24, the same as calculateTotalHeight.
                    if (row.isFirst) y += 6
                    // Rows outside the visible band are not drawn but still advance y, so the rows
                    // below keep their positions.
                    if (y + lh > y0 && y < y0 + aH) {
                        val scale = when (row.level) { 1 -> 1.4f; 2 -> 1.2f; else -> 1.0f }
                        ctx.pose().pushMatrix()
                        ctx.pose().scale(scale, scale)
                        // Coordinates are divided by the scale because the pose multiplies them
                        // back; at 1.4 the left edge 149 becomes 106 and is drawn near 148.
                        drawSegments(ctx, font, row.segments, (cx0 / scale).toInt(), (y / scale).toInt(), lh, mx, my, true)
                        ctx.pose().popMatrix()
                    }
                    y += if (row.isFirst) (lh * 1.3).toInt() + 4 else lh
                }
                is WikiRow.Paragraph -> {
                    if (y + lh > y0 && y < y0 + aH) {
                        drawSegments(ctx, font, row.segments, cx0, y, lh, mx, my)
                    }
                    y += lh
                }
                is WikiRow.EmptyLine -> {
                    y += lh / 2
                }
                is WikiRow.CodeBlock -> {
                    y += 4
                    // Each code line takes lh plus 8 pixels of inner padding; three lines with lh
                    // 11 give 41.
                    val blockH = row.lines.size * lh + 8
                    if (y + blockH > y0 && y < y0 + aH) {
                        // The block spans the whole pane width whatever the line lengths are.
                        RoundedRect.draw(ctx, cx0 - 4, y - 2, width - SIDEBAR_W - 24, blockH,
                            RoundedRect.Radii.uniform(4), Draw.withAlpha(Theme.surface0, 150))

                        row.lines.forEachIndexed { idx, line ->
                            ctx.textWithFont(font, line, cx0, y + idx * lh + 4, Theme.text, false)
                        }
                    }
                    y += blockH + 4
                }
                is WikiRow.Table -> {
                    y += 4
                    val colWidths = calculateColumnWidths(row, font)
                    // Adds 8 pixels per gap including both outer edges; two columns of 40 and 60
                    // give 100 + 3*8 = 124.
                    val tableW = colWidths.sum() + (colWidths.size + 1) * 8
                    // One lh+4 band per data row plus one for the header, plus 8 for padding.
                    val tableH = (row.rows.size + 1) * (lh + 4) + 8
                    val top = y

                    if (y + tableH > y0 && y < y0 + aH) {
                        RoundedRect.draw(ctx, cx0 - 4, y - 2, tableW, tableH,
                            RoundedRect.Radii.uniform(6), Draw.withAlpha(Theme.surface0, 80))

                        RoundedRect.draw(ctx, cx0 - 4, y - 2, tableW, lh + 6,
                            RoundedRect.Radii.top(6), Draw.withAlpha(Theme.surface1, 120))

                        var x = cx0
                        row.headers.forEachIndexed { colIdx, header ->
                            ctx.textWithFont(font, header, x + 4, y + 2, Theme.text, false)
                            x += colWidths[colIdx] + 8
                            if (colIdx < row.headers.size - 1) {
                                // Separators fall 4 pixels before the next column, the middle of
                                // the 8-pixel gap, and run the full table height.
                                Draw.rect(ctx, x - 4, y - 2, 1, tableH, Draw.withAlpha(Theme.overlay0, 100))
                            }
                        }

                        // After the header band a 1-pixel rule is drawn, then 3 pixels of space
                        // before the first data row.
                        y += lh + 4
                        Draw.rect(ctx, cx0 - 4, y, tableW, 1, Theme.overlay0)
                        y += 3

                        row.rows.forEach { rowData ->
                            x = cx0
                            rowData.forEachIndexed { colIdx, cell ->
                                // Cells past the header count are left out, as calculateColumnWidths leaves them out.
                                if (colIdx >= colWidths.size) return@forEachIndexed
                                ctx.textWithFont(font, cell, x + 4, y + 2, Theme.subtext0, false)
                                x += colWidths[colIdx] + 8
                            }
                            y += lh + 4
                        }
                    }
                    // Drawn or not, a table advances as in calculateTotalHeight and mouseClicked.
                    y = top + tableH + 4
                }
                is WikiRow.HorizontalRule -> {
                    y += 4
                    if (y + 1 > y0 && y < y0 + aH) {
                        Draw.rect(ctx, cx0, y, width - SIDEBAR_W - 24, 1, Theme.overlay0)
                    }
                    // A rule takes 4 pixels above, its 1-pixel line and 4 below, 9 in all.
                    y += 5
                }
                is WikiRow.ListItem -> {
                    if (y + lh > y0 && y < y0 + aH) {
                        // Each indent level shifts the row 12 pixels right.
                        val indent = cx0 + row.indent * 12
                        // Rows with isFirst false get no bullet but keep the same text offset, so
                        // they line up under the first row.
                        if (row.isFirst) {
                            ctx.textWithFont(font, "•", indent, y, Theme.subtext0, false)
                        }
                        drawSegments(ctx, font, row.segments, indent + 10, y, lh, mx, my)
                    }
                    y += lh
                }
                is WikiRow.OrderedListItem -> {
                    if (y + lh > y0 && y < y0 + aH) {
                        val indent = cx0 + row.indent * 12
                        if (row.isFirst) {
                            ctx.textWithFont(font, "${row.number}.", indent, y, Theme.subtext0, false)
                        }
                        // 16 pixels leave room for the number and dot, against 10 for a bullet.
                        drawSegments(ctx, font, row.segments, indent + 16, y, lh, mx, my)
                    }
                    y += lh
                }
            }
        }
    }

    private fun drawSegments(
        ctx: GuiGraphicsExtractor, font: Font, segments: List<TextSegment>,
        startX: Int, y: Int, lh: Int, mx: Int, my: Int, isHeading: Boolean = false
    ) {
        var x = startX
        segments.forEach { segment ->
            val color = when {
                isHeading -> Theme.sky
                segment is TextSegment.Bold -> Theme.orange
                segment is TextSegment.Italic -> Theme.mauve
                segment is TextSegment.Code -> Theme.green
                segment is TextSegment.Strikethrough -> Theme.subtext1
                segment is TextSegment.InternalLink -> Theme.blue
                segment is TextSegment.ExternalLink -> Theme.lavender
                else -> Theme.text
            }

            // The code background is drawn before the text so the text lands on top of it.
            if (segment is TextSegment.Code) {
                val w = font.widthWithFont(segment.text)
                RoundedRect.draw(ctx, x - 1, y - 1, w + 2, font.lineHeight + 2,
                    RoundedRect.Radii.uniform(2), Draw.withAlpha(Theme.surface0, 120))
            }

            val text = Component.literal(segment.text)
                .withStyle { style ->
                    var s = style.withColor(TextColor.fromRgb(color))
                    if (segment is TextSegment.Strikethrough) s = s.withStrikethrough(true)
                    if (segment is TextSegment.InternalLink || segment is TextSegment.ExternalLink) {
                        s = s.withUnderlined(true)
                    }
                    s
                }

            ctx.textWithFont(font, text, x, y, color, false)
            // Advances by the width of the plain text, the same sum checkLinkClick uses, so hit
            // areas line up with drawn segments.
            x += font.widthWithFont(segment.text)
        }
    }

    private fun calculateColumnWidths(table: WikiRow.Table, font: Font): List<Int> {
        // The column count comes from the headers alone; a table with no headers yields an empty
        // list and a width of just 8.
        val widths = MutableList(table.headers.size) { 0 }
        table.headers.forEachIndexed { idx, header ->
            widths[idx] = maxOf(widths[idx], font.widthWithFont(header))
        }
        table.rows.forEach { row ->
            row.forEachIndexed { idx, cell ->
                if (idx < widths.size) {
                    widths[idx] = maxOf(widths[idx], font.widthWithFont(cell))
                }
            }
        }
        return widths
    }

    private fun drawScrollbar(ctx: GuiGraphicsExtractor, cy1: Int, cy2: Int, lh: Int) {
        // With no rows, not even the track is drawn.
        if (renderedRows.isEmpty()) return

        val tx = width - SB_THICKNESS - SB_PADDING
        val ty = cy1 + 1
        val th = cy2 - cy1 - 2
        Draw.rect(ctx, tx, ty, SB_THICKNESS, th, Draw.withAlpha(Theme.overlay0, 70))

        val totalH = calculateTotalHeight(lh)
        val availH = cy2 - cy1
        // When everything fits, only the track is shown and no handle.
        if (totalH <= availH) return

        // Handle length is proportional to the visible share; with th 206, availH 208 and totalH
        // 416 it is 103, never below 8 or above the track.
        val hh = (th.toFloat() * availH / totalH).toInt().coerceAtLeast(8).coerceAtMost(th)
        val maxS = (totalH - availH).coerceAtLeast(1)
        // Position follows the scroll fraction; at contentScroll 104 of maxS 208 the handle starts
        // 51 pixels down the track.
        val handleY = ty + ((th - hh).toFloat() * contentScroll / maxS).toInt()
        // Clamped so the handle cannot leave the track.
        Draw.rect(ctx, tx, handleY.coerceIn(ty, ty + th - hh), SB_THICKNESS, hh, Theme.subtext0)
    }

    private fun calculateTotalHeight(lh: Int): Int {
        // Must match how drawContent and mouseClicked advance y, or scroll limits and the
        // scrollbar drift from the drawn content.
        var total = 8
        renderedRows.forEach { row ->
            total += when (row) {
                is WikiRow.Heading -> if (row.isFirst) (lh * 1.3).toInt() + 10 else lh
                is WikiRow.Paragraph -> lh
                is WikiRow.EmptyLine -> lh / 2
                is WikiRow.CodeBlock -> row.lines.size * lh + 16
                is WikiRow.Table -> {
                    (row.rows.size + 1) * (lh + 4) + 16
                }
                is WikiRow.HorizontalRule -> 9
                is WikiRow.ListItem -> lh
                is WikiRow.OrderedListItem -> lh
            }
        }
        return total
    }

    override fun keyPressed(input: KeyEvent): Boolean {
        return when (input.key()) {
            GLFW.GLFW_KEY_ESCAPE -> {
                onClose()
                true
            }

            GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Enter opens the focused sidebar entry, not the one under the mouse.
                WikiManager.pages.getOrNull(selectedSidebarIdx)?.let { loadPage(it.subUrl) }
                true
            }

            GLFW.GLFW_KEY_DOWN -> {
                // Down stops at the last page instead of wrapping.
                selectedSidebarIdx = (selectedSidebarIdx + 1).coerceAtMost(WikiManager.pages.size - 1)
                scrollSidebarToSelection()
                true
            }

            GLFW.GLFW_KEY_UP -> {
                // Up stops at the first page instead of wrapping.
                selectedSidebarIdx = (selectedSidebarIdx - 1).coerceAtLeast(0)
                scrollSidebarToSelection()
                true
            }

            else -> super.keyPressed(input)
        }
    }

    override fun mouseScrolled(mX: Double, mY: Double, amountX: Double, amountY: Double): Boolean {
        val my = mY.toInt()
        val cy1 = HDR_H
        val cy2 = height - STATUS_H
        // Any wheel movement in the vertical band between header and status bar scrolls the
        // content, even over the sidebar.
        if (my in cy1 until cy2) {
            val lh = font.lineHeight + 2
            val totalH = calculateTotalHeight(lh)
            val availH = cy2 - cy1
            val maxS = (totalH - availH).coerceAtLeast(0)
            // Each wheel notch moves three rows; with lh 11 one notch up lowers contentScroll by
            // 33.
            contentScroll = (contentScroll - (amountY * 3 * lh).toInt()).coerceIn(0, maxS)
            return true
        }
        return super.mouseScrolled(mX, mY, amountX, amountY)
    }

    override fun mouseClicked(click: MouseButtonEvent, doubled: Boolean): Boolean {
        val mx = click.x().toInt()
        val my = click.y().toInt()
        val cy1 = HDR_H
        val cy2 = height - STATUS_H
        val lh = font.lineHeight + 2

        // sidebar click
        if (mx < SIDEBAR_W && my in cy1 until cy2) {
            // Reverses the sidebar layout; with lh 11 and no scroll, a click 30 pixels below the
            // header gives (30-3)/11 = 2, and clicks below the last entry pick the last page.
            val idx = ((my - cy1 + sidebarScroll - 3) / lh).coerceIn(0, (WikiManager.pages.size - 1).coerceAtLeast(0))
            selectedSidebarIdx = idx
            WikiManager.pages.getOrNull(idx)?.let { loadPage(it.subUrl) }
            return true
        }

        // content link click
        if (mx > SIDEBAR_W && my in cy1 until cy2) {
            val cx0 = SIDEBAR_W + 1 + 8
            // Uses the same start, padding and per-row advances as drawContent so y matches what
            // is drawn.
            var y = cy1 - contentScroll + 8

            renderedRows.forEach { row ->
                when (row) {
                    is WikiRow.Heading -> {
                        if (row.isFirst) y += 6
                        val h = if (row.isFirst) (lh * 1.3).toInt() + 4 else lh
                        if (my in y until y + h) {
                            // A heading is drawn scaled, so the click is scaled back as drawContent scales its x.
                            val scale = when (row.level) { 1 -> 1.4f; 2 -> 1.2f; else -> 1.0f }
                            if (checkLinkClick(row.segments, (cx0 / scale).toInt(), y, (mx / scale).toInt(), lh)) return true
                        }
                        y += h
                    }
                    is WikiRow.Paragraph -> {
                        if (my in y until y + lh) {
                            if (checkLinkClick(row.segments, cx0, y, mx, lh)) return true
                        }
                        y += lh
                    }
                    is WikiRow.EmptyLine -> y += lh / 2
                    is WikiRow.CodeBlock -> {
                        y += 4
                        // 4 + lines*lh + 12 equals the drawn 4 + blockH + 4, i.e. lines*lh + 16.
                        y += row.lines.size * lh + 12
                    }
                    is WikiRow.Table -> {
                        // Equals the drawn 4 + tableH + 4, so rows below a table line up.
                        val tableH = (row.rows.size + 1) * (lh + 4) + 16
                        y += tableH
                    }
                    is WikiRow.HorizontalRule -> y += 9
                    is WikiRow.ListItem -> {
                        if (my in y until y + lh) {
                            // Offsets match where drawContent starts list text: indent*12 plus 10
                            // for bullets or 16 for numbers.
                            if (checkLinkClick(row.segments, cx0 + row.indent * 12 + 10, y, mx, lh)) return true
                        }
                        y += lh
                    }
                    is WikiRow.OrderedListItem -> {
                        if (my in y until y + lh) {
                            if (checkLinkClick(row.segments, cx0 + row.indent * 12 + 16, y, mx, lh)) return true
                        }
                        y += lh
                    }
                }
            }
        }

        return super.mouseClicked(click, doubled)
    }

    private fun checkLinkClick(segments: List<TextSegment>, startX: Int, y: Int, mx: Int, lh: Int): Boolean {
        var x = startX
        segments.forEach { segment ->
            val w = font.widthWithFont(segment.text)
            // Only x is tested here; the caller has already matched the row's vertical band.
            if (mx in x until x + w) {
                if (segment is TextSegment.InternalLink) {
                    // loadPage replaces renderedRows, so returning right away ends the walk over
                    // the old rows; clicks on other segment types are ignored.
                    loadPage(segment.pageId)
                    return true
                }
            }
            x += w
        }
        return false
    }

    private fun scrollSidebarToSelection() {
        val lh = font.lineHeight + 2
        val cy1 = HDR_H
        val cy2 = height - STATUS_H
        val aH = cy2 - cy1
        // Uses index times lh without the 3-pixel offset drawSidebar adds.
        val ey = selectedSidebarIdx * lh
        if (ey < sidebarScroll) sidebarScroll = ey
        // Scrolls just enough to show the entry at the bottom; with lh 11 and aH 208, index 20
        // gives ey 220 and sidebarScroll 23.
        if (ey + lh > sidebarScroll + aH) sidebarScroll = (ey + lh - aH).coerceAtLeast(0)
    }

    private companion object {
        /**
         * Sidebar width in pixels; content offsets, wrap width and hit tests are all derived from
         * it.
         */
        const val SIDEBAR_W = 140
        const val HDR_H = 18
        const val STATUS_H = 14
        const val SB_THICKNESS = 2
        const val SB_PADDING = 1

        // Draws text in the JetBrains font
        fun GuiGraphicsExtractor.textWithFont(font: Font, text: String, x: Int, y: Int, color: Int, shadow: Boolean = false) {
            val component = Component.literal(text)
                .setStyle(Style.EMPTY.withFont(TTYClientTitleScreen.JETBRAINS_FONT))
            this.text(font, component, x, y, color, shadow)
        }

        // Draws a component in the JetBrains font, keeping its other style
        fun GuiGraphicsExtractor.textWithFont(font: Font, component: Component, x: Int, y: Int, color: Int, shadow: Boolean = false) {
            val styledComponent = component.copy()
                .setStyle(component.style.withFont(TTYClientTitleScreen.JETBRAINS_FONT))
            this.text(font, styledComponent, x, y, color, shadow)
        }

        /**
         * Measuring in the same font as textWithFont keeps wrapping and hit testing in step with
         * drawing.
         */
        fun Font.widthWithFont(text: String): Int {
            val component = Component.literal(text)
                .setStyle(Style.EMPTY.withFont(TTYClientTitleScreen.JETBRAINS_FONT))
            return width(component)
        }

        fun Font.widthWithFont(component: Component): Int {
            val styledComponent = component.copy()
                .setStyle(component.style.withFont(TTYClientTitleScreen.JETBRAINS_FONT))
            return width(styledComponent)
        }
    }
}
