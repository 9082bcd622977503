/*
 * Renders an PelbevexReport as a paginated PDF in the app cache and returns the written file. write
 * picks portrait or landscape, then layout flattens KPIs, sections, notes and signatures into a
 * list of Blocks. Each Block has a fixed height and a draw lambda that paints at a given top
 * coordinate. write then paginates by adding up block heights against a floor, repeating the
 * current table header when rows spill onto a new page. It draws each page's header, its blocks
 * and the footer, and writes the document. Heights are measured with the same build helper that
 * draws the text, so measured and drawn text wrap the same way.
 */
package com.pelbevex.erp.core.report

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout.Alignment
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import com.pelbevex.erp.R
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * Stateless renderer: every call to write creates its own PdfDocument, Paints and layouts, and no
 * state is kept between calls.
 */
object PelbevexReportPdf {

    /**
     * A4 in PDF points (72 per inch). Landscape swaps the two values. M is the margin used on both
     * left and right.
     */
    private const val A4W = 595
    private const val A4H = 842
    private const val M = 30f

    private val Ink = Color.rgb(17, 24, 39)
    private val Muted = Color.rgb(100, 109, 122)
    private val Hair = Color.rgb(226, 229, 234)
    private val Zebra = Color.rgb(248, 249, 251)
    private val Sand = Color.rgb(243, 240, 233)
    private val Brand = Color.rgb(15, 61, 62)
    private val Accent = Color.rgb(201, 100, 66)
    private val Good = Color.rgb(21, 128, 61)
    private val Bad = Color.rgb(180, 35, 24)
    private val Warn = Color.rgb(180, 83, 9)

    /**
     * height is the space reserved during pagination. isHeader marks a table header that can be
     * repeated, and isRow marks the blocks that trigger that repeat. startsSection forgets the
     * remembered header. keepWithNext is extra room that must fit below the block, so it is not
     * stranded at a page bottom. draw receives the canvas and the block's top y.
     */
    private class Block(
        val height: Float,
        val isHeader: Boolean = false,
        val isRow: Boolean = false,
        val startsSection: Boolean = false,
        val keepWithNext: Float = 0f,
        val draw: (Canvas, Float) -> Unit
    )

    fun write(context: Context, report: PelbevexReport, issuer: ReportIssuer): File {
        // Wide tables switch the page to landscape.
        val width = report.sections.filterIsInstance<ReportSection.Table>().any { it.columns.size > 7 || it.columns.sumOf { c -> c.weight.toDouble() } > 9.5 }
        val pageWidth = (if (width) A4H else A4W).toFloat()
        val pageHeight = (if (width) A4W else A4H).toFloat()

        val now = LocalDateTime.now()
        // The report code followed by a minute-precision timestamp. It is printed in the headers
        // and also becomes part of the output file name.
        val reference = "${report.code}-${now.format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm", Locale.US))}"
        val issued = now.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US))

        // If decoding fails or yields null, the logo box is still drawn, just left empty.
        val logo = runCatching {
            BitmapFactory.decodeResource(context.resources, R.drawable.pelbevex_company_logo)
        }.getOrNull()

        val blocks = layout(report, pageWidth)

        // The first page starts below the tall header, whose divider is at 132. Later pages start
        // below the short header, whose divider is at 62. The floor keeps blocks above the footer,
        // which is drawn at pageHeight minus 32.
        val firstTop = 150f
        val nextTop = 82f
        val floor = pageHeight - 46f

        val pages = mutableListOf<MutableList<Pair<Block, Float>>>()
        var page = mutableListOf<Pair<Block, Float>>()
        var y = firstTop
        var lastHead: Block? = null

        for (b in blocks) {
            // A header block becomes the remembered header. Any section title clears it, so a
            // later table's rows never repeat an earlier table's header.
            if (b.isHeader) lastHead = b
            val startsHeader = b.isHeader || b.startsSection
            if (startsHeader) lastHead = if (b.isHeader) b else null
            // A section title needs 30 plus 60 points, so with fewer than 90 left on the page it
            // moves to the next page together with its content.
            val need = b.height + (if (b.keepWithNext > 0f) b.keepWithNext else 0f)
            // The isNotEmpty check places a block taller than the whole page on the current page,
            // instead of opening empty pages for it.
            if (y + need > floor && page.isNotEmpty()) {
                pages.add(page)
                page = mutableListOf()
                y = nextTop
                // Repeat the table header when a table continues on a new page.
                if (b.isRow && lastHead != null) {
                    page.add(lastHead to y)
                    y += lastHead.height
                }
            }
            page.add(b to y)
            y += b.height
        }
        // The last page is always added, so a report with no blocks still yields one page with its
        // header and footer.
        pages.add(page)

        val document = PdfDocument()
        try {
            // Pagination finishes before drawing, so pages.size is the final total used by each
            // footer.
            pages.forEachIndexed { i, items ->
                val pageInfo = PdfDocument.PageInfo.Builder(pageWidth.toInt(), pageHeight.toInt(), i + 1).create()
                val pdfPage = document.startPage(pageInfo)
                val c = pdfPage.canvas

                c.drawColor(Color.WHITE)

                if (i == 0) firstHeader(c, report, issuer, reference, issued, logo, pageWidth)
                else pageHeader(c, report, issuer, reference, pageWidth)

                // Blocks draw in list order at the tops fixed during pagination.
                for ((block, top) in items) block.draw(c, top)

                footer(c, i + 1, pages.size, issued, issuer, pageWidth, pageHeight)

                document.finishPage(pdfPage)
            }

            // Clean-up runs before the new file is written. It removes every file in the folder
            // older than 24 hours, whatever report produced it.
            val dir = File(context.cacheDir, "reports").apply { mkdirs() }
            // Drop reports older than a day.
            dir.listFiles()?.forEach { f ->
                if (System.currentTimeMillis() - f.lastModified() > 24 * 60 * 60 * 1000L) f.delete()
            }
            // Runs of characters that are not letters or digits, in any script, become one dash.
            // For example, "Stock / by branch" becomes "Stock-by-branch". The result is trimmed,
            // cut to 48 characters, and falls back to "report" if blank.
            val slug = report.title.replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').take(48).ifBlank { "report" }
            val out = File(dir, "$slug-$reference.pdf")
            out.outputStream().use { document.writeTo(it) }
            return out
        } finally {
            document.close()
            logo?.recycle()
        }
    }

    private fun layout(r: PelbevexReport, pw: Float): List<Block> {
        // Content width between the margins: 535 in portrait, 782 in landscape.
        val w = pw - M * 2f
        val blocks = mutableListOf<Block>()

        if (r.kpis.isNotEmpty()) {
            // Five KPI cards per row in landscape and four in portrait. Each 62-point row is a
            // 54-point card plus spacing.
            val cols = if (pw > A4W) 5 else 4
            for (row in r.kpis.chunked(cols)) {
                blocks += Block(62f) { c, t -> kpiRow(c, row, cols, t, pw) }
            }
            blocks += Block(6f) { _, _ -> }
        }

        for (s in r.sections) when (s) {
            is ReportSection.Table -> table(blocks, s, pw, w)

            is ReportSection.Facts -> {
                blocks += sectionTitle(s.title, pw, first = true)
                // Two facts per row, the first in the right half. Within each half the label takes
                // the right 42% and the value the left 58%. In portrait a half is 267.5 wide, so
                // the label gets about 106 points.
                for (pair in s.facts.chunked(2)) {
                    blocks += Block(22f) { c, t ->
                        val cw = w / 2f
                        pair.forEachIndexed { j, (label, value) ->
                            val right = pw - M - j * cw
                            text(c, label, right - cw * 0.42f, t + 4f, cw * 0.42f - 6f, 9f, Muted, false)
                            text(c, value, right - cw + 4f, t + 4f, cw * 0.58f - 10f, 9.5f, Ink, true)
                        }
                        c.drawLine(M, t + 21f, pw - M, t + 21f, stroke(Hair, 0.5f))
                    }
                }
                blocks += Block(10f) { _, _ -> }
            }

            is ReportSection.Paragraph -> {
                blocks += sectionTitle(s.title, pw, first = true)
                // The block is sized to the wrapped text, capped at 40 lines, plus 10 points of
                // spacing.
                val h = textHeight(s.text, w, 9.5f, false, max = 40) + 10f
                blocks += Block(h) { c, t -> text(c, s.text, M, t + 2f, w, 9.5f, Ink, false, maxLines = 40) }
            }
        }

        if (r.notes.isNotEmpty()) {
            blocks += sectionTitle("ملاحظات", pw, first = true)
            for (note in r.notes) {
                // Each note is measured with its bullet prefix so its height matches what is
                // drawn, up to 8 lines.
                val h = textHeight("•  $note", w, 9f, false, max = 8) + 4f
                blocks += Block(h) { c, t -> text(c, "•  $note", M, t, w, 9f, Muted, false, maxLines = 8) }
            }
        }

        if (r.signatures) {
            blocks += Block(18f) { _, _ -> }
            blocks += Block(70f) { c, t -> signatures(c, t, pw) }
        }

        return blocks
    }

    private fun sectionTitle(title: String, pw: Float, first: Boolean): Block {
        // The accent bar sits at the right margin. The title gets the full width less 12. Every
        // caller passes first = true, so every title clears the remembered table header.
        return Block(30f, startsSection = first, keepWithNext = 60f) { c, t ->
            c.drawRoundRect(RectF(pw - M - 4f, t + 8f, pw - M, t + 24f), 2f, 2f, fill(Accent))
            text(c, title, M, t + 7f, pw - M * 2f - 12f, 12.5f, Ink, true)
        }
    }

    private fun table(blocks: MutableList<Block>, t: ReportSection.Table, pw: Float, w: Float) {
        blocks += sectionTitle(t.title, pw, first = true)

        if (t.note.isNotBlank()) {
            val h = textHeight(t.note, w, 8.5f, false, max = 4) + 6f
            blocks += Block(h) { c, top -> text(c, t.note, M, top, w, 8.5f, Muted, false, maxLines = 4) }
        }

        // An empty table shows the t.empty message in a tinted rounded box instead of a header and
        // rows.
        if (t.rows.isEmpty()) {
            blocks += Block(34f) { c, top ->
                c.drawRoundRect(RectF(M, top + 2f, pw - M, top + 30f), 8f, 8f, fill(Zebra))
                text(c, t.empty, M, top + 9f, w, 9.5f, Muted, false, align = Alignment.ALIGN_CENTER)
            }
            blocks += Block(10f) { _, _ -> }
            return
        }

        val cols = t.columns.size
        // The font shrinks as columns increase: for example, 9 or 10 columns use 7.6 points.
        val size = when {
            cols >= 11 -> 7f
            cols >= 9 -> 7.6f
            cols >= 7 -> 8.2f
            else -> 9f
        }
        val totalWeight = t.columns.sumOf { it.weight.toDouble() }.toFloat()
        // Widths are proportional to the weights. Weights 2, 1 and 1 over 535 give 267.5, 133.75
        // and 133.75.
        val widths = t.columns.map { it.weight / totalWeight * w }

        // Columns run right to left; rights[i] is the right edge of column i.
        val edges = mutableListOf(pw - M)
        for (cw in widths) edges.add(edges.last() - cw)
        // For that example, rights is 565, 297.5 and 163.75. Each column's left edge is rights[i]
        // minus widths[i].
        val rights = edges.dropLast(1)
        val pad = 4f

        val header = t.columns.indices.maxOf { i ->
            textHeight(t.columns[i].title, widths[i] - pad * 2f, size, true, max = 2)
        }
        // The header is as tall as its tallest title (at most 2 lines) plus 10, with a minimum of
        // 22.
        val headerHeight = max(22f, header + 10f)

        // keepWithNext 20 stops a header from being the last thing on a page without room for a
        // row.
        blocks += Block(headerHeight, isHeader = true, keepWithNext = 20f) { c, top ->
            c.drawRoundRect(RectF(M, top, pw - M, top + headerHeight), 6f, 6f, fill(Brand))
            t.columns.forEachIndexed { i, col ->
                val tw = widths[i] - pad * 2f
                val th = textHeight(col.title, tw, size, true, max = 2)
                val y = top + (headerHeight - th) / 2f
                val align = if (col.align == ReportAlign.Text) Alignment.ALIGN_NORMAL else Alignment.ALIGN_CENTER
                text(c, col.title, rights[i] - widths[i] + pad, y, tw, size, Color.WHITE, true, align = align, maxLines = 2)
            }
        }

        t.rows.forEachIndexed { index, row ->
            val bold = row.style == RowStyle.Group || row.style == RowStyle.Subtotal || row.style == RowStyle.Total
            val rowSize = if (row.style == RowStyle.Total) size + 0.6f else size
            // Each cell is measured at the row's size and weight, up to 3 lines. Only column 0
            // loses 8 points of width per indent level. A missing cell counts as empty.
            val heights = t.columns.indices.map { i ->
                val value = row.cells.getOrElse(i) { "" }
                val indent = if (i == 0) row.indent * 8f else 0f
                textHeight(value, widths[i] - pad * 2f - indent, rowSize, bold, max = 3)
            }
            val content = heights.reduce { a, b -> max(a, b) }
            // The row is as tall as its tallest cell plus 8, with a minimum of 18.
            val rowHeight = max(18f, content + 8f)

            blocks += Block(rowHeight, isRow = true) { c, top ->
                val bg = when (row.style) {
                    RowStyle.Group -> Sand
                    RowStyle.Subtotal -> Zebra
                    RowStyle.Total -> Color.rgb(232, 240, 239)
                    else -> if (index % 2 == 1) Zebra else Color.WHITE
                }
                // White needs no fill because the page was already painted white.
                if (bg != Color.WHITE) c.drawRect(M, top, pw - M, top + rowHeight, fill(bg))

                if (row.style == RowStyle.Total) c.drawLine(M, top, pw - M, top, stroke(Brand, 1.2f))

                t.columns.forEachIndexed { i, col ->
                    val cell = row.cells.getOrElse(i) { "" }
                    val tw = widths[i] - pad * 2f
                    // The indent narrows the first column from its right (reading) side.
                    val indent = if (i == 0) row.indent * 8f else 0f
                    // Only Number columns turn red, and only when the cell starts with a minus and
                    // contains a digit. A lone "-" placeholder stays ink. The Muted style
                    // overrides red.
                    val negative = col.align == ReportAlign.Number && cell.trim().startsWith("-") && cell.any { it.isDigit() }
                    val color = when {
                        row.style == RowStyle.Muted -> Muted
                        negative -> Bad
                        else -> Ink
                    }
                    val ch = textHeight(cell, tw - indent, rowSize, bold, max = 3)
                    val y = top + (rowHeight - ch) / 2f
                    val align = if (col.align == ReportAlign.Text) Alignment.ALIGN_NORMAL else Alignment.ALIGN_CENTER
                    // Number columns use left-to-right direction so signs and digits keep their
                    // order inside the right-to-left page.
                    text(c, cell, rights[i] - widths[i] + pad, y, tw - indent, rowSize, color, bold, align = align, maxLines = 3, ltr = col.align == ReportAlign.Number)
                }

                // A hairline under every row separates it from the next one.
                c.drawLine(M, top + rowHeight, pw - M, top + rowHeight, stroke(Hair, 0.5f))
            }
        }

        blocks += Block(12f) { _, _ -> }
    }

    private fun firstHeader(c: Canvas, r: PelbevexReport, issuer: ReportIssuer, reference: String, issued: String, logo: Bitmap?, pw: Float) {
        c.drawRect(0f, 0f, pw, 6f, fill(Brand))
        // A thin accent strip under the brand bar covers the left 28% of the width.
        c.drawRect(0f, 6f, pw * 0.28f, 8f, fill(Accent))

        // Company, title and subtitle share a text column that starts at 36% of the page width and
        // ends at the right margin.
        text(c, issuer.company, pw * 0.36f, 22f, pw * 0.64f - M, 11f, Muted, true)
        text(c, r.title, pw * 0.36f, 38f, pw * 0.64f - M, 20f, Ink, true)
        if (r.subtitle.isNotBlank()) {
            text(c, r.subtitle, pw * 0.36f, 66f, pw * 0.64f - M, 10f, Muted, false, maxLines = 2)
        }

        // A 64-point logo box at the top-left margin. The logo is fitted inside it with a 6-point
        // inset.
        val box = RectF(M, 20f, M + 64f, 84f)
        c.drawRoundRect(box, 12f, 12f, fill(Zebra))
        c.drawRoundRect(box, 12f, 12f, stroke(Hair, 0.8f))
        logo?.let { fitBitmap(c, it, RectF(box.left + 6f, box.top + 6f, box.right - 6f, box.bottom - 6f)) }

        val metaLeft = 102f
        // The report number and issue date sit in a 140-point column to the right of the logo box.
        // Labels align to the opposite edge, and values are forced left to right.
        text(c, "رقم التقرير", metaLeft, 24f, 140f, 8f, Muted, false, align = Alignment.ALIGN_OPPOSITE)
        text(c, reference, metaLeft, 35f, 140f, 9.5f, Ink, true, ltr = true)
        text(c, "تاريخ الإصدار", metaLeft, 52f, 140f, 8f, Muted, false, align = Alignment.ALIGN_OPPOSITE)
        text(c, issued, metaLeft, 63f, 140f, 9.5f, Ink, true, ltr = true)

        val chips = mutableListOf<String>()
        if (r.period.isNotBlank()) chips.add("الفترة: ${r.period}")
        chips.addAll(r.filters.filter { it.isNotBlank() })
        if (issuer.preparedBy.isNotBlank()) chips.add("أعدّه: ${issuer.preparedBy}")

        // Chips are laid out right to left; ones that don't fit are skipped.
        var x = pw - M
        val chipY = 100f
        val paint = paint(8.5f, Ink, false)
        // At most six chips are drawn. Each is capped at 45% of the page width. A chip that
        // doesn't fit is skipped, but a shorter one after it can still be placed.
        for (chip in chips.take(6)) {
            val cw = min(paint.measureText(chip) + 18f, pw * 0.45f)
            if (x - cw < M) continue
            c.drawRoundRect(RectF(x - cw, chipY, x, chipY + 20f), 10f, 10f, fill(Sand))
            text(c, chip, x - cw + 9f, chipY + 5f, cw - 18f, 8.5f, Ink, false, align = Alignment.ALIGN_CENTER)
            x -= cw + 6f
        }

        // Page-one content begins at 150, which leaves 18 points below this divider.
        c.drawLine(M, 132f, pw - M, 132f, stroke(Hair, 0.8f))
    }

    private fun pageHeader(c: Canvas, r: PelbevexReport, issuer: ReportIssuer, reference: String, pw: Float) {
        c.drawRect(0f, 0f, pw, 4f, fill(Brand))
        // The title and company line occupy the right 70% of the page and the reference the left
        // 28%. The divider at 62 leaves 20 points before content at 82.
        text(c, r.title, pw * 0.3f, 20f, pw * 0.7f - M, 13f, Ink, true)
        text(c, issuer.company + if (r.period.isNotBlank()) "  •  ${r.period}" else "", pw * 0.3f, 40f, pw * 0.7f - M, 8.5f, Muted, false)
        text(c, reference, M, 24f, pw * 0.28f, 8.5f, Muted, false, ltr = true)
        c.drawLine(M, 62f, pw - M, 62f, stroke(Hair, 0.8f))
    }

    private fun footer(c: Canvas, page: Int, total: Int, issued: String, issuer: ReportIssuer, pw: Float, ph: Float) {
        // The footer sits 32 points above the bottom edge, below the pagination floor at 46. The
        // page counter is in a 120-point box on the right, the issue date in one on the left, and
        // the centered line fills the space between.
        val y = ph - 32f
        c.drawLine(M, y, pw - M, y, stroke(Hair, 0.8f))
        text(c, "صفحة $page من $total", pw - M - 120f, y + 8f, 120f, 8f, Muted, false)
        text(c, issuer.company + " • أُنشئ بواسطة Example Suite • للاستخدام الداخلي", M + 120f, y + 8f, pw - M * 2f - 240f, 8f, Muted, false, align = Alignment.ALIGN_CENTER)
        text(c, issued, M, y + 8f, 120f, 8f, Muted, false, ltr = true)
    }

    private fun kpiRow(c: Canvas, kpis: List<ReportKpi>, cols: Int, top: Float, pw: Float) {
        val gap = 8f
        // Card width is the content width less the gaps, divided by cols. Portrait with 4 cards
        // gives (535 minus 24) divided by 4, which is 127.75.
        val cardW = (pw - M * 2f - gap * (cols - 1)) / cols
        kpis.forEachIndexed { i, kpi ->
            val right = pw - M - i * (cardW + gap)
            val box = RectF(right - cardW, top, right, top + 54f)
            c.drawRoundRect(box, 10f, 10f, fill(Zebra))
            c.drawRoundRect(box, 10f, 10f, stroke(Hair, 0.7f))

            // The tone colors both the value and the side stripe. A Normal tone keeps an Ink value
            // but gets a Brand stripe.
            val accent = when (kpi.tone) {
                ReportTone.Good -> Good
                ReportTone.Bad -> Bad
                ReportTone.Warn -> Warn
                ReportTone.Accent -> Accent
                else -> Ink
            }
            c.drawRoundRect(RectF(right - 4f, top + 12f, right - 1f, top + 42f), 2f, 2f, fill(if (kpi.tone == ReportTone.Normal) Brand else accent))

            text(c, kpi.label, box.left + 8f, top + 8f, cardW - 18f, 8.5f, Muted, false)

            // A value starting with a digit or a minus is drawn left to right and aligned to the
            // opposite edge. An empty value counts as non-numeric.
            val numeric = kpi.value.firstOrNull()?.let { it.isDigit() || it == '-' } == true
            text(c, kpi.value, box.left + 8f, top + 22f, cardW - 18f, 13f, accent, true, align = if (numeric) Alignment.ALIGN_OPPOSITE else Alignment.ALIGN_NORMAL, ltr = numeric)

            if (kpi.note.isNotBlank()) text(c, kpi.note, box.left + 8f, top + 40f, cardW - 18f, 7f, Muted, false)
        }
    }

    private fun signatures(c: Canvas, top: Float, pw: Float) {
        val roles = listOf("أعدّه", "راجعه", "اعتمده")
        val gap = 14f
        // Three equal columns laid out from the right. In portrait each is (535 minus 28) divided
        // by 3, which is 169 points. The signature line is drawn 44 points below the role label.
        val w = (pw - M * 2f - gap * 2f) / 3f
        roles.forEachIndexed { i, role ->
            val right = pw - M - i * (w + gap)
            text(c, role, right - w, top, w, 9.5f, Ink, true)
            c.drawLine(right - w, top + 44f, right, top + 44f, stroke(Muted, 0.6f))
            text(c, "الاسم والتوقيع والتاريخ", right - w, top + 48f, w, 7.5f, Muted, false)
        }
    }

    private fun paint(size: Float, color: Int, bold: Boolean): TextPaint {
        // A new TextPaint is created on every call. Only size, color and weight vary.
        return TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            this.color = color
            typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun build(s: String, width: Float, size: Float, color: Int, bold: Boolean, align: Alignment, maxLines: Int, ltr: Boolean): StaticLayout {
        // An empty string becomes a space, so blank cells still measure and draw as one line
        // instead of zero height.
        val clean = s.ifEmpty { " " }
        // Width is floored at 1 pixel because StaticLayout needs a positive width. Text past
        // maxLines is cut with an ellipsis at the end.
        return StaticLayout.Builder.obtain(clean, 0, clean.length, paint(size, color, bold), max(1, width.toInt()))
            .setAlignment(align)
            .setTextDirection(if (ltr) TextDirectionHeuristics.LTR else TextDirectionHeuristics.RTL)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setIncludePad(false)
            .build()
    }

    private fun textHeight(s: String, width: Float, size: Float, bold: Boolean, max: Int): Float {
        // Height does not depend on color or alignment. It is always measured with right-to-left
        // direction, whatever direction the drawn text uses.
        return build(s, width, size, Ink, bold, Alignment.ALIGN_NORMAL, max, false).height.toFloat()
    }

    private fun text(c: Canvas, s: String, left: Float, top: Float, width: Float, size: Float, color: Int, bold: Boolean, align: Alignment = Alignment.ALIGN_NORMAL, maxLines: Int = 1, ltr: Boolean = false) {
        // Widths under 2 are not drawn at all, for example when indentation uses up a narrow first
        // column.
        if (width < 2f) return
        val layout = build(s, width, size, color, bold, align, maxLines, ltr)
        // The layout draws at its own origin, so the canvas is moved to the target point and
        // restored afterwards for later drawing.
        c.save()
        c.translate(left, top)
        layout.draw(c)
        c.restore()
    }

    /**
     * A new anti-aliased fill Paint is created on every call.
     */
    private fun fill(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    /**
     * A new anti-aliased stroke Paint is created on every call. w is the line width in points.
     */
    private fun stroke(color: Int, w: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = w
    }

    private fun fitBitmap(c: Canvas, b: Bitmap, r: RectF) {
        // The bitmap is scaled to fit entirely inside the rectangle and centered. A 200 by 100
        // logo in a 52 by 52 box scales by 0.26 to 52 by 26.
        val scale = min(r.width() / b.width, r.height() / b.height)
        val w = b.width * scale
        val h = b.height * scale
        val dst = RectF(r.centerX() - w / 2f, r.centerY() - h / 2f, r.centerX() + w / 2f, r.centerY() + h / 2f)
        // FILTER_BITMAP_FLAG smooths the scaled bitmap instead of sampling the nearest pixel.
        c.drawBitmap(b, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
    }
}
