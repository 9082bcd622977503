/*
 * Renders a company profile as a cover plus content pages, all on a fixed 595×842 canvas that is
 * scaled to the target size, and bundles them into a PDF. draw picks the cover or a content page
 * by index. Both read their colours from theme and lay out text through block, which returns the
 * height it used so callers can stack elements downward. The cover also shares the decoded logo
 * through a single-entry cache that forgetLogo clears.
 */
package com.pelbevex.erp.feature.design

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Base64
import com.pelbevex.erp.data.model.PrintDesignCatalog
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import org.json.JSONObject

/** Draws company profile pages on a 595×842 point canvas, scaled to the requested size, and exports them as PDF. */
object ProfileArt {
    private const val PAGE_W = 595f
    private const val PAGE_H = 842f
    /**
     * Width over height of the page, 595/842 ≈ 0.707.
     */
    const val RATIO: Float = PAGE_W / PAGE_H

    /**
     * Holds the last Base64 string and its decoded bitmap. A failed decode stores null, so the
     * same bad string is not decoded again until forgetLogo runs.
     */
    private var logoCache: Pair<String, Bitmap?>? = null
    fun forgetLogo() { logoCache = null }
    private fun logo(d: JSONObject): Bitmap? {
        val b64 = d.optString("Logo"); if (b64.isBlank()) return null
        val c = logoCache; if (c != null && c.first == b64) return c.second
        val b = runCatching { val by = Base64.decode(b64, Base64.DEFAULT); BitmapFactory.decodeByteArray(by, 0, by.size) }.getOrNull()
        logoCache = b64 to b; return b
    }
    private fun theme(d: JSONObject): List<Int> {
        val primary = d.optString("Primary")
        // With an explicit Primary, the keys Primary, Secondary and Ink are parsed one by one. Any
        // that fail to parse fall back to gray 0xFF444444 independently.
        if (primary.isNotBlank()) return listOf("Primary", "Secondary", "Ink").map { runCatching { Color.parseColor(d.optString(it)) }.getOrDefault(0xFF444444.toInt()) }
        // An out-of-range Theme index falls back to the first style. Entries 1 to 3 of that style
        // become primary, secondary and ink.
        val s = PrintDesignCatalog.styles.let { val i = d.optInt("Theme", 0); if (i in it.indices) it[i] else it.first() }
        return listOf(s[1], s[2], s[3]).map { runCatching { Color.parseColor(it) }.getOrDefault(0xFF444444.toInt()) }
    }

    fun draw(c: Canvas, data: JSONObject, index: Int, w: Float, h: Float) {
        c.save()
        // Drawing code always works in page units. For example, a 297.5×421 target gives a scale
        // of 0.5 on both axes, and restore undoes it for the caller.
        c.scale(w / PAGE_W, h / PAGE_H)
        c.drawColor(Color.WHITE)
        // Index 0 is the cover and index n is page entry n−1. A missing entry leaves a plain white
        // page.
        if (index == 0) cover(c, data) else { val p = pages(data).optJSONObject(index - 1); if (p != null) page(c, data, p, index) }
        c.restore()
    }

    // ── helpers ────────────────────────────────────────────────────────────
    private fun paint(color: Int, size: Float, bold: Boolean = false) = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color; textSize = size; typeface = Typeface.create(Typeface.SANS_SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun block(c: Canvas, text: String, x: Float, yTop: Float, width: Float, p: TextPaint,
                      align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL, maxLines: Int = 30): Float {
        if (text.isBlank()) return 0f
        // Width is floored at 1 because StaticLayout needs a positive width. Lines use 1.25×
        // spacing, and overflow past maxLines ends in an ellipsis.
        val l = StaticLayout.Builder.obtain(text, 0, text.length, p, width.toInt().coerceAtLeast(1))
            .setAlignment(align).setLineSpacing(0f, 1.25f).setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END).build()
        // The returned layout height lets callers advance y. Blank text returns 0 and draws
        // nothing.
        c.save(); c.translate(x, yTop); l.draw(c); c.restore(); return l.height.toFloat()
    }

    // ── COVER ──────────────────────────────────────────────────────────────
    private fun cover(c: Canvas, d: JSONObject) {
        val th = theme(d); val primary = th[0]; val secondary = th[1]; val ink = th[2]
        c.drawRect(0f, 0f, PAGE_W, PAGE_H, Paint().apply { color = primary })
        // A slanted parallelogram runs from 68–76% of the height on the left to 52–60% on the
        // right.
        val wave = Path().apply { moveTo(0f, PAGE_H * 0.68f); lineTo(PAGE_W, PAGE_H * 0.52f); lineTo(PAGE_W, PAGE_H * 0.60f); lineTo(0f, PAGE_H * 0.76f); close() }
        c.drawPath(wave, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = secondary })
        val cover = DesignImages.decode(d.optString("CoverImage"))
        // The image covers the top 78% of the page under a primary tint at alpha 150. The wave is
        // then drawn again so it stays above the tint.
        if (cover != null) {
            DesignImages.drawCover(c, cover, RectF(0f, 0f, PAGE_W, PAGE_H * 0.78f))
            c.drawRect(0f, 0f, PAGE_W, PAGE_H * 0.78f, Paint().apply { color = Color.argb(150, Color.red(primary), Color.green(primary), Color.blue(primary)) })
            val wave2 = Path().apply { moveTo(0f, PAGE_H * 0.68f); lineTo(PAGE_W, PAGE_H * 0.52f); lineTo(PAGE_W, PAGE_H * 0.60f); lineTo(0f, PAGE_H * 0.76f); close() }
            c.drawPath(wave2, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = secondary })
        }
        // A darker band starts at 79% of the height on the left and 63% on the right and fills the
        // page bottom. It is the primary colour blended 25% toward black.
        val band = Path().apply { moveTo(0f, PAGE_H * 0.79f); lineTo(PAGE_W, PAGE_H * 0.63f); lineTo(PAGE_W, PAGE_H); lineTo(0f, PAGE_H); close() }
        c.drawPath(band, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blend(primary, Color.BLACK, 0.25f) })
        logo(d)?.let { lg ->
            val maxW = 110f; val s = (maxW / lg.width).coerceAtMost(maxW / lg.height); val lw = lg.width * s; val lh = lg.height * s
            // The white card pads the logo by 14 points on each side and spans y 76 to 90+lh+14.
            c.drawRoundRect(RectF(PAGE_W / 2 - lw / 2 - 14, 76f, PAGE_W / 2 + lw / 2 + 14, 90f + lh + 14), 18f, 18f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE })
            c.drawBitmap(lg, null, RectF(PAGE_W / 2 - lw / 2, 90f, PAGE_W / 2 + lw / 2, 90f + lh), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        var y = 280f
        // The company name takes up to three lines, and the tagline starts 20 points below
        // wherever it ends.
        y += block(c, d.optString("Company"), 50f, y, PAGE_W - 100f, paint(ink, 44f, true), Layout.Alignment.ALIGN_CENTER, 3)
        block(c, d.optString("Tagline"), 60f, y + 20f, PAGE_W - 120f, paint(blend(ink, primary, 0.25f), 20f), Layout.Alignment.ALIGN_CENTER, 3)
        block(c, "الملف التعريفي", 50f, 722f, PAGE_W - 100f, paint(Color.WHITE, 22f, true), Layout.Alignment.ALIGN_CENTER, 1)
        block(c, d.optString("Year"), 50f, 756f, PAGE_W - 100f, paint(secondary, 16f, true), Layout.Alignment.ALIGN_CENTER, 1)
    }

    // ── CONTENT PAGE ───────────────────────────────────────────────────────
    private fun page(c: Canvas, d: JSONObject, p: JSONObject, pageNo: Int) {
        val th = theme(d); val primary = th[0]; val secondary = th[1]
        val dark = 0xFF1F2937.toInt(); val muted = 0xFF5F6368.toInt()
        val m = 40f; val w = PAGE_W - m * 2
        c.drawRect(0f, 0f, PAGE_W, 110f, Paint().apply { color = primary })
        c.drawRect(0f, 110f, PAGE_W, 116f, Paint().apply { color = secondary })
        // A light primary gets dark title text. Yellow (255,255,0) gives luminance ≈ 0.886, above
        // 0.6, so it uses dark.
        val onHead = if (luminance(primary) > 0.6) dark else Color.WHITE
        val title = p.optString("Title").ifBlank { pageType(p.optString("Type")).title }
        block(c, title, m, 38f, w, paint(onHead, 30f, true), Layout.Alignment.ALIGN_NORMAL, 1)
        var y = 150f
        val image = DesignImages.decode(p.optString("Image"))
        if (image != null) {
            val imageRect = RectF(m, y, m + w, y + 210f)
            c.save()
            c.clipPath(Path().apply { addRoundRect(imageRect, 14f, 14f, Path.Direction.CW) })
            DesignImages.drawCover(c, image, imageRect)
            c.restore()
            // 210 points of image plus a 20-point gap.
            y += 230f
        }
        val bodyH = block(c, p.optString("Body"), m, y, w, paint(dark, 15f), Layout.Alignment.ALIGN_NORMAL, 18)
        y += if (bodyH > 0) bodyH + 24f else 0f

        // Each item splits at its first '|'. "Ana|CEO" gives ("Ana","CEO"), and an item with no
        // '|' gets an empty second part.
        val items = items(p).map { txt -> txt.substringBefore('|').trim() to txt.substringAfter('|', "").trim() }
        when (p.optString("Type")) {
            "team" -> grid(items, cols = 2, top = y, cellH = 96f) { (name, role), x, yy, cw, ch ->
                c.drawRoundRect(RectF(x, yy, x + cw, yy + ch), 14f, 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF5F6F8.toInt() })
                // The initial's circle sits at the right edge of the card. Name and role are
                // narrowed by cw−90 so they stay clear of it.
                val av = 24f; c.drawCircle(x + cw - av - 16f, yy + ch / 2f, av, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = primary })
                block(c, name.take(1), x + cw - 2 * av - 16f, yy + ch / 2f - 15f, 2 * av, paint(Color.WHITE, 20f, true), Layout.Alignment.ALIGN_CENTER, 1)
                block(c, name, x + 14f, yy + 24f, cw - 2 * av - 42f, paint(dark, 15f, true), Layout.Alignment.ALIGN_NORMAL, 1)
                block(c, role, x + 14f, yy + 50f, cw - 2 * av - 42f, paint(muted, 12.5f), Layout.Alignment.ALIGN_NORMAL, 2)
            }
            "stats" -> grid(items, cols = 2, top = y, cellH = 120f) { (big, small), x, yy, cw, ch ->
                c.drawRoundRect(RectF(x, yy, x + cw, yy + ch), 16f, 16f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = blend(primary, Color.WHITE, 0.90f) })
                block(c, big, x, yy + 18f, cw, paint(primary, 38f, true), Layout.Alignment.ALIGN_CENTER, 1)
                block(c, small, x + 8f, yy + 74f, cw - 16f, paint(muted, 14f), Layout.Alignment.ALIGN_CENTER, 2)
            }
            "clients" -> grid(items, cols = 3, top = y, cellH = 70f) { (name, _), x, yy, cw, ch ->
                c.drawRoundRect(RectF(x, yy, x + cw, yy + ch), 12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f; color = blend(primary, Color.WHITE, 0.60f) })
                block(c, name, x + 6f, yy + 22f, cw - 12f, paint(dark, 14f, true), Layout.Alignment.ALIGN_CENTER, 2)
            }
            "contact" -> {
                // Rows stack without a page-end check. Each row takes 22 points for the label,
                // plus the value's height, plus 18.
                items.forEach { (label, value) ->
                    c.drawCircle(m + w - 12f, y + 14f, 7f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = secondary })
                    block(c, label, m, y, w - 30f, paint(primary, 14f, true), Layout.Alignment.ALIGN_NORMAL, 1); y += 22f
                    y += block(c, value.ifBlank { " " }, m, y, w - 30f, paint(dark, 16f), Layout.Alignment.ALIGN_NORMAL, 3) + 18f
                }
            }
            else -> items.forEachIndexed { i, (head, body) ->
                if (y > PAGE_H - 110f) return@forEachIndexed
                val top = y
                val hH = block(c, head, m, top + 6f, w - 60f, paint(dark, 17f, true), Layout.Alignment.ALIGN_NORMAL, 2)
                val bH = block(c, body, m, top + 10f + hH, w - 60f, paint(muted, 13.5f), Layout.Alignment.ALIGN_NORMAL, 4)
                val cx = m + w - 22f; val cy = top + 20f
                c.drawCircle(cx, cy, 20f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = primary })
                block(c, (i + 1).toString(), cx - 20f, cy - 12f, 40f, paint(Color.WHITE, 16f, true), Layout.Alignment.ALIGN_CENTER, 1)
                // Each row takes at least 48 points so the 20-radius number badge fits, plus 16
                // points of spacing.
                y = top + max(48f, hH + 16f + bH) + 16f
                // A one-point hairline at 0x14 alpha, about 8% black, separates rows.
                c.drawRect(m, y - 8f, PAGE_W - m, y - 7f, Paint().apply { color = 0x14000000 })
            }
        }
        // footer: company name and page number
        c.drawRect(0f, PAGE_H - 46f, PAGE_W, PAGE_H, Paint().apply { color = blend(primary, Color.WHITE, 0.92f) })
        block(c, d.optString("Company"), m, PAGE_H - 34f, w - 60f, paint(muted, 12f), Layout.Alignment.ALIGN_NORMAL, 1)
        // The page number is right-aligned in a 60-point box starting at x 30, so it sits near the
        // left margin.
        block(c, pageNo.toString(), m - 10f, PAGE_H - 34f, 60f, paint(primary, 12f, true), Layout.Alignment.ALIGN_OPPOSITE, 1)
    }

    /**
     * Lays items into equal cells and hands each cell's rectangle to the lambda for drawing.
     */
    private fun grid(items: List<Pair<String, String>>, cols: Int, top: Float, cellH: Float,
                     cell: (Pair<String, String>, x: Float, y: Float, cw: Float, ch: Float) -> Unit) {
        val m = 40f; val gap = 14f; val w = PAGE_W - m * 2
        // Across 515 points, two columns give cw = (515−14)/2 = 250.5 and three give (515−28)/3 ≈
        // 162.3.
        val cw = (w - gap * (cols - 1)) / cols
        items.forEachIndexed { i, it ->
            val row = i / cols; val col = i % cols
            val yy = top + row * (cellH + gap)
            // A cell whose bottom passes y 782 is skipped. Later rows only go lower, so the rest
            // of the items are dropped as well.
            if (yy + cellH > PAGE_H - 60f) return@forEachIndexed   // page full
            // columns run right to left
            val x = m + (cols - 1 - col) * (cw + gap)
            cell(it, x, yy, cw, cellH)
        }
    }

    /**
     * Interpolates each RGB channel linearly and drops alpha. Red blended 0.9 toward white gives
     * (255, 229, 229).
     */
    private fun blend(a: Int, b: Int, t: Float) = Color.rgb(
        (Color.red(a) * (1 - t) + Color.red(b) * t).toInt(),
        (Color.green(a) * (1 - t) + Color.green(b) * t).toInt(),
        (Color.blue(a) * (1 - t) + Color.blue(b) * t).toInt())

    /**
     * Weighted brightness from 0 for black to 1 for white, using 0.299/0.587/0.114 weights on the
     * channels.
     */
    private fun luminance(color: Int): Double =
        (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0

    /** Renders the cover and every content page into a PDF and returns its bytes. */
    @Throws(IOException::class)
    fun pdf(data: JSONObject): ByteArray {
        val document = PdfDocument()
        try {
            // One page per content entry plus one for the cover. PDF page numbers run from 1, and
            // each page is drawn at full page size, which is scale 1.
            repeat(pages(data).length() + 1) { index ->
                val pageInfo = PdfDocument.PageInfo.Builder(PAGE_W.toInt(), PAGE_H.toInt(), index + 1).create()
                val page = document.startPage(pageInfo)
                draw(page.canvas, data, index, PAGE_W, PAGE_H)
                document.finishPage(page)
            }
            // writeTo serialises every finished page into the stream.
            return ByteArrayOutputStream().also(document::writeTo).toByteArray()
        } finally {
            // The document is closed even if drawing or writing throws.
            document.close()
        }
    }
}
