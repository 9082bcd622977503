/*
 * Lays out and draws product barcode labels, either as one label bitmap or as a grid of labels on
 * a sheet. barcodeSheetLayout turns the print settings into columns, rows, a scale and an origin
 * in millimetres. drawBarcodePage walks the page's slots and calls drawBarcodeLabel for each,
 * which builds its text rows with barcodeInfoLines and draws the code through drawBarcodeImage.
 * drawBarcodeImage takes its bitmap from a one-entry cache that all callers share, and access to
 * that cache is serialized. The two render functions wrap this drawing in a fresh bitmap at a
 * fixed pixels-per-millimetre.
 */
package com.pelbevex.erp.feature.supply

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import com.pelbevex.erp.data.model.Product
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Each preset's first two numbers are the label width and height in millimetres, matching its
 * title; presets that pass fewer numbers rely on the constructor's defaults for the rest.
 */
internal val BarcodeA4Presets = listOf(
    BarcodeSheetPreset("A4 — 65 ملصق (38.1 × 21.2)", 38.1f, 21.2f, 10.7f, 4.7f, 2.5f),
    BarcodeSheetPreset("A4 — 40 ملصق (52.5 × 29.7)", 52.5f, 29.7f),
    BarcodeSheetPreset("A4 — 24 ملصق (70 × 37)", 70f, 37f, 0.5f),
    BarcodeSheetPreset("A4 — 21 ملصق (63.5 × 38.1)", 63.5f, 38.1f, 15.1f, 7.2f, 2.5f),
    BarcodeSheetPreset("A4 — 14 ملصق (99.1 × 38.1)", 99.1f, 38.1f, 15.1f, 4.7f, 2.5f)
)

internal fun barcodeSheetLayout(
    settings: BarcodePrintSettings,
    pageWidthMm: Float? = null,
    pageHeightMm: Float? = null
): BarcodeSheetLayout {
    val labelWidth = settings.labelWidthMm
    val labelHeight = settings.labelHeightMm
    // A label roll is treated as a page exactly one label in size, with a single slot, no scaling
    // and a zero origin.
    if (settings.sheet == BarcodeSheet.LABELS) {
        return BarcodeSheetLayout(labelWidth, labelHeight, 1, 1, 1f, 0f, 0f)
    }
    val pageWidth = pageWidthMm ?: settings.sheet.widthMm
    val pageHeight = pageHeightMm ?: settings.sheet.heightMm
    val usableWidth = pageWidth - settings.marginSideMm * 2f
    val usableHeight = pageHeight - settings.marginTopMm * 2f
    // One gap is added to the numerator because n labels need only n - 1 gaps; e.g. page width
    // 210, side margin 4.7 and gap 2.5 give usable width 200.6, and (200.6 + 2.5) / (38.1 + 2.5) ≈
    // 5.002 floors to 5 columns. At least one column or row is kept even when a label is larger
    // than the page.
    val columns = max(1, floor((usableWidth + settings.gapXMm) / (labelWidth + settings.gapXMm)).toInt())
    val rows = max(1, floor((usableHeight + settings.gapYMm) / (labelHeight + settings.gapYMm)).toInt())
    // The scale only shrinks a label that is bigger than the usable area and never enlarges one;
    // gaps are not scaled.
    val scale = min(1f, min(usableWidth / labelWidth, usableHeight / labelHeight)).coerceAtLeast(0.1f)
    val gridWidth = columns * labelWidth * scale + (columns - 1) * settings.gapXMm
    // The grid is centred horizontally but placed at the top margin vertically; e.g. 5 × 38.1 + 4
    // × 2.5 = 200.5 gives originX = (210 − 200.5) / 2 = 4.75.
    val originX = (pageWidth - gridWidth) / 2f
    return BarcodeSheetLayout(pageWidth, pageHeight, columns, rows, scale, originX, settings.marginTopMm)
}

/**
 * Whole values print without decimals (70f → "70"), and other values print with one decimal (38.1f
 * → "38.1").
 */
internal fun Float.fmt(): String = if (this % 1f == 0f) toInt().toString() else String.format(Locale.US, "%.1f", this)

/**
 * Returns the info rows in display order, each paired with a bold flag; the price row comes first.
 */
private fun barcodeInfoLines(
    product: Product,
    settings: BarcodePrintSettings,
    job: BarcodePrintJob
): List<Pair<String, Boolean>> {
    val lines = mutableListOf<Pair<String, Boolean>>()
    if (settings.showPrice) {
        val tax = if (settings.showTaxNote) " شامل الضريبة" else ""
        // Any price source other than the two listed falls back to the retail price. With both
        // prices, only the retail row is bold and carries the tax note.
        when (settings.priceSource) {
            "جملة" -> lines += "الجملة: ${product.wholesalePrice.money(settings)}$tax" to true
            "كلاهما" -> {
                lines += "السعر: ${product.retailPrice.money(settings)}$tax" to true
                lines += "الجملة: ${product.wholesalePrice.money(settings)}" to false
            }
            else -> lines += "السعر: ${product.retailPrice.money(settings)}$tax" to true
        }
    }
    if (settings.showProductCode) lines += "الكود: ${product.code}" to false
    if (settings.showUnit && product.unit.isNotBlank()) lines += "الوحدة: ${product.unit}" to false
    // Blank names and the placeholder category are dropped; if nothing is left, no row is added.
    if (settings.showCategory) listOf(product.mainCategory, product.subCategory)
        .filter { it.isNotBlank() && it != "غير محدد" }.joinToString(" / ")
        .takeIf(String::isNotBlank)?.let { lines += it to false }
    if (settings.showBrand && !product.brand.isNullOrBlank()) lines += "الماركة: ${product.brand}" to false
    if (settings.showProductionDate && job.productionDate.isNotBlank()) {
        lines += "الإنتاج: ${job.productionDate}" to false
    }
    if (settings.showExpiryDate) {
        // The job's expiry takes precedence over the product's, and is cut to its first ten
        // characters.
        val expiry = job.expiryDate.ifBlank { product.expiryDate.orEmpty() }
        if (expiry.isNotBlank()) lines += "الانتهاء: ${expiry.take(10)}" to false
    }
    if (settings.showBatch && job.batch.isNotBlank()) lines += "التشغيلة: ${job.batch}" to false
    if (settings.showPrintDate) {
        // The print date is read each time the rows are built, so it is the date at which the
        // label is drawn.
        lines += "طُبع: ${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}" to false
    }
    if (settings.customText.isNotBlank()) lines += settings.customText.trim() to false
    return lines
}

private fun Double.money(settings: BarcodePrintSettings): String =
    String.format(Locale.US, "%.2f", this) + if (settings.showCurrency) " ر.س" else ""

/**
 * box is in canvas units, and unitsPerMm converts every millimetre setting into those units.
 */
internal fun drawBarcodeLabel(
    canvas: Canvas,
    box: RectF,
    unitsPerMm: Float,
    product: Product,
    type: BarcodeSymbology,
    settings: BarcodePrintSettings,
    job: BarcodePrintJob = BarcodePrintJob()
) {
    val fill = Paint().apply { color = Color.WHITE }; canvas.drawRect(box, fill)
    if (settings.showBorder) {
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = unitsPerMm * 0.2f; color = Color.rgb(170, 170, 170)
        }
        canvas.drawRoundRect(box, unitsPerMm, unitsPerMm, stroke)
    }
    val pad = settings.paddingMm * unitsPerMm
    val inner = RectF(box.left + pad, box.top + pad, box.right - pad, box.bottom - pad)
    // The white fill and border are still drawn when padding leaves no room for content.
    if (inner.width() <= 4f || inner.height() <= 4f) return
    val fontScale = settings.fontScale / 100f
    // e.g. an inner area 400 × 200 at fontScale 100 gives min(200, 240) × 0.115 = 23 units, with a
    // floor of 1.2 mm.
    val base = (min(inner.height(), inner.width() * 0.60f) * 0.115f * fontScale).coerceAtLeast(unitsPerMm * 1.2f)
    val name = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } }
    val codeText = product.barcode.ifBlank { product.code }
    val lines = barcodeInfoLines(product, settings, job)
    val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textAlign = Paint.Align.CENTER }

    if (settings.layout == "side") {
        // QR codes are square, so they take 42% of the width; linear codes take 52%.
        val divider = inner.left + inner.width() * if (type == BarcodeSymbology.QR) 0.42f else 0.52f
        val codeBox = RectF(
            inner.left,
            inner.top,
            divider - unitsPerMm,
            inner.bottom - if (settings.showBarcodeValue) 1.15f * base else 0f
        )
        drawBarcodeImage(codeText, type, canvas, codeBox)
        if (settings.showBarcodeValue) text.drawLabelLine(
            canvas, codeText, codeBox.centerX(), inner.bottom - base * 0.20f, codeBox.width(), base * 0.82f, false, true
        )
        val content = RectF(divider + unitsPerMm, inner.top, inner.right, inner.bottom)
        val rows = buildList {
            if (settings.showProductName) add(name to true)
            addAll(lines)
        }
        // Rows shrink so that they fit at 1.3 × unit spacing; e.g. content height 100 with 5 rows
        // caps unit at 100 / 6.5 ≈ 15.4.
        val unit = min(base, content.height() / (rows.size.coerceAtLeast(1) * 1.3f))
        val height = rows.size * unit * 1.3f
        // y is a text baseline, so the first row starts one unit below the top of the vertically
        // centred block.
        var y = content.top + (content.height() - height) / 2f + unit
        rows.forEach { (line, bold) ->
            text.drawLabelLine(canvas, line, content.centerX(), y, content.width(), if (bold) unit * 1.05f else unit * 0.9f, bold)
            y += unit * 1.3f
        }
        return
    }

    // In the stacked layout the name sits at the top, the info rows and barcode value stack upward
    // from the bottom, and the code fills the gap between them.
    var y = inner.top
    var bottom = inner.bottom
    if (settings.showProductName) {
        text.drawLabelLine(canvas, name, inner.centerX(), y + base * 1.05f, inner.width(), base * 1.12f, true)
        y += base * 1.45f
    }
    // e.g. inner height 200, barcode share 60%, base 23 and a name shown: (80 − 33.35 − 21.85) /
    // 21.85 ≈ 1.13, so one info row fits.
    val lineHeight = base * 0.95f
    // Only as many info lines as fit outside the barcode's share of the label; they are stacked upward from the bottom.
    val fitting = lines.take(max(0, ((inner.height() * (1f - settings.barcodeHeightPercent / 100f) - (y - inner.top) - if (settings.showBarcodeValue) lineHeight else 0f) / lineHeight).toInt()))
    // Drawing in reverse while moving upward keeps the list's top-to-bottom order on the label.
    fitting.asReversed().forEach { (line, bold) ->
        text.drawLabelLine(canvas, line, inner.centerX(), bottom - base * 0.18f, inner.width(), if (bold) base * 0.98f else base * 0.82f, bold)
        bottom -= lineHeight
    }
    if (settings.showBarcodeValue) {
        text.drawLabelLine(canvas, codeText, inner.centerX(), bottom - base * 0.18f, inner.width(), base * 0.82f, false, true)
        bottom -= lineHeight
    }
    // The code is given at least 3 mm of height even if that makes it overlap the text.
    val codeHeight = (bottom - y - unitsPerMm * 0.5f).coerceAtLeast(3f * unitsPerMm)
    val codeWidth = if (type == BarcodeSymbology.QR) codeHeight else inner.width() * 0.94f
    drawBarcodeImage(codeText, type, canvas, RectF(inner.centerX() - codeWidth / 2f, y, inner.centerX() + codeWidth / 2f, y + codeHeight))
}

/**
 * x is the horizontal centre and y the baseline. Text is ellipsized to width, and size and
 * typeface are reset on each call because the paint is shared.
 */
private fun TextPaint.drawLabelLine(canvas: Canvas, value: String, x: Float, y: Float, width: Float, size: Float, bold: Boolean, mono: Boolean = false) {
    textSize = size
    typeface = when { mono -> Typeface.MONOSPACE; bold -> Typeface.DEFAULT_BOLD; else -> Typeface.DEFAULT }
    canvas.drawText(TextUtils.ellipsize(value, this, width, TextUtils.TruncateAt.END).toString(), x, y, this)
}

/**
 * A QR bitmap is fitted into a centred square so it is not stretched; linear codes fill the whole
 * rect.
 */
private fun drawBarcodeImage(value: String, type: BarcodeSymbology, canvas: Canvas, rect: RectF) {
    val bitmap = cachedLabelCode(value, type) ?: return
    val target = if (type == BarcodeSymbology.QR) {
        val side = min(rect.width(), rect.height())
        RectF(rect.centerX() - side / 2f, rect.centerY() - side / 2f, rect.centerX() + side / 2f, rect.centerY() + side / 2f)
    } else rect
    canvas.drawBitmap(bitmap, null, target, null)
}

// Keeps only the most recently rendered code; a failed render is cached as null.
private var lastCode: Triple<String, BarcodeSymbology, Bitmap?>? = null
/**
 * Labels with the same value and type reuse one bitmap, since that is all a single sheet prints.
 * Render failures become null and are cached, so a failing value is not retried until a different
 * code is rendered.
 */
@Synchronized
private fun cachedLabelCode(value: String, type: BarcodeSymbology): Bitmap? {
    lastCode?.let { if (it.first == value && it.second == type) return it.third }
    return runCatching {
        BarcodeBitmapFactory.render(
            value, type, 1000, if (type == BarcodeSymbology.QR) 1000 else 360
        )
    }.getOrNull().also { lastCode = Triple(value, type, it) }
}

internal fun renderBarcodeLabelBitmap(
    product: Product,
    type: BarcodeSymbology,
    settings: BarcodePrintSettings,
    job: BarcodePrintJob = BarcodePrintJob(),
    pxPerMm: Float = 12f
): Bitmap {
    // At the default 12 px/mm, a 38.1 × 21.2 mm label becomes 457 × 254 px, before clamping.
    val width = (settings.labelWidthMm * pxPerMm).roundToInt().coerceIn(60, 2400)
    val height = (settings.labelHeightMm * pxPerMm).roundToInt().coerceIn(40, 3600)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    drawBarcodeLabel(Canvas(bitmap), RectF(0f, 0f, width.toFloat(), height.toFloat()),
        width / settings.labelWidthMm, product, type, settings.copy(showBorder = false), job)
    return bitmap
}

internal fun renderBarcodeSheetBitmap(
    product: Product,
    type: BarcodeSymbology,
    settings: BarcodePrintSettings,
    job: BarcodePrintJob,
    pxPerMm: Float = 2.4f
): Bitmap {
    val layout = barcodeSheetLayout(settings)
    val width = (layout.pageWidthMm * pxPerMm).roundToInt().coerceAtLeast(40)
    val height = (layout.pageHeightMm * pxPerMm).roundToInt().coerceAtLeast(40)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.WHITE)
    // Only the first page is drawn, and total includes the skipped slots so that skip + copies
    // slots are filled.
    drawBarcodePage(canvas, pxPerMm, layout, 0, product, type, settings.copy(showBorder = true), job, job.skip + job.copies)
    return bitmap
}

// Columns are filled from right to left; slots before job.skip are left empty.
internal fun drawBarcodePage(
    canvas: Canvas,
    unitsPerMm: Float,
    layout: BarcodeSheetLayout,
    page: Int,
    product: Product,
    type: BarcodeSymbology,
    settings: BarcodePrintSettings,
    job: BarcodePrintJob,
    total: Int
): Int {
    // Returns the number of labels actually drawn; skipped and out-of-range slots are not counted.
    var count = 0
    val labelWidth = settings.labelWidthMm * layout.scale
    val labelHeight = settings.labelHeightMm * layout.scale
    repeat(layout.perPage) { position ->
        val index = page * layout.perPage + position
        if (index >= total) return@repeat
        val column = position % layout.columns
        val row = position / layout.columns
        // Column 0 is the rightmost slot; e.g. with 5 columns it sits 4 × (gap + width) right of
        // the origin.
        val x = layout.originXMm + (layout.columns - 1 - column) * (settings.gapXMm + labelWidth)
        val y = layout.originYMm + row * (settings.gapYMm + labelHeight)
        // Skipped slots are still counted toward index, so printing resumes at the job.skip-th
        // slot.
        if (index < job.skip) return@repeat
        drawBarcodeLabel(canvas, RectF(
            x * unitsPerMm, y * unitsPerMm, (x + labelWidth) * unitsPerMm, (y + labelHeight) * unitsPerMm
        ), unitsPerMm, product, type, settings, job)
        count++
    }
    return count
}
