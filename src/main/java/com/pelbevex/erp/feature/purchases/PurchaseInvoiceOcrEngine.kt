/*
 * Turns a photo of a purchase invoice into Arabic and English text with Tesseract. recognize
 * decodes the photo at a capped size with EXIF rotation applied, optionally crops it to a sheet
 * found earlier by findSheet, and flattens uneven lighting in prepareForOcr. It then runs two
 * page-segmentation passes and keeps the higher-scoring one. Each pass keeps only lines that meet
 * a confidence floor and look like real words, and reports a length-weighted confidence. Language
 * data is copied from assets into app storage on first use, and each intermediate bitmap is
 * recycled once the next stage has its own copy.
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PurchaseInvoiceOcrEngine {

    private const val OCR_DIR = "pelbevex_purchase_ocr"
    private const val MAX_LONG_EDGE = 2000
    /**
     * The decode limit sits 200 px above the OCR limit so a photo just over 2000 px is not halved
     * by power-of-two sampling. A 4400 px photo decodes at sample 2 (2200 ≤ 2200), and
     * prepareForOcr then scales it to 2000. With a 2000 limit it would drop to sample 4, which is
     * 1100 px.
     */
    private const val MAX_DECODE_EDGE = MAX_LONG_EDGE + 200
    /**
     * Lines whose Tesseract confidence (0–100 scale) is below this are dropped in recognizePass.
     */
    private const val MIN_LINE_CONFIDENCE = 55f

    /**
     * Locates the sheet of paper in a small copy of the photo. A photo that cannot
     * be decoded counts as no paper.
     */
    fun findSheet(imageFile: File): InvoicePaper.Look {
        // decodeRotatedBitmap throws on a bad or empty file, and runCatching turns that into
        // NoPaper instead of an exception.
        val small = runCatching { decodeRotatedBitmap(imageFile, 900) }.getOrNull()
            ?: return InvoicePaper.Look(null, InvoicePaper.Miss.NoPaper)
        try {
            val w = small.width
            val h = small.height
            val px = IntArray(w * h)
            small.getPixels(px, 0, w, 0, 0, w, h)
            // Gray is luma with 299/587/114 weights divided by 1000, giving 0..255. It is computed
            // on demand from a row-major pixel index rather than stored as a second array.
            return InvoicePaper.look({ i: Int ->
                val p = px[i]
                (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000
            }, w, h)
        } finally {
            // Recycling in finally frees the bitmap even when look throws.
            small.recycle()
        }
    }

    /**
     * Counts how many typical invoice words, Arabic or English, occur in the text.
     */
    fun invoiceWords(text: String): Int {
        val t = text.lowercase(Locale.ROOT)
        // Each entry counts at most once, however often it appears, but overlapping entries all
        // count. "subtotal" matches both "subtotal" and "total", giving 2.
        return listOf(
            "فاتور", "اجمال", "إجمال", "الإجمالي", "ضريب", "كمي", "سعر", "المبلغ", "الصنف",
            "اصناف", "أصناف", "مورد", "رقم", "تاريخ", "خصم", "صافي", "نقد", "ريال",
            "invoice", "total", "vat", "tax", "qty", "quantity", "price", "amount", "item",
            "date", "subtotal", "discount", "sar",
        ).count { t.contains(it) }
    }

    suspend fun recognize(
        context: Context,
        imageFile: File,
        sheet: InvoicePaper.Sheet? = null,
    ): PurchaseInvoiceOcrResult = withContext(Dispatchers.IO) {
        // Fails with IllegalArgumentException before any model copy or decoding happens, and
        // withContext passes it to the caller.
        require(imageFile.isFile && imageFile.length() > 0L) { "تعذر قراءة صورة فاتورة الشراء." }
        val dataPath = ensureTessData(context)
        val whole = decodeRotatedBitmap(imageFile, MAX_DECODE_EDGE)
        // crop may return the very bitmap it was given. The identity check keeps that bitmap from
        // being recycled while it is still in use. With no sheet, the whole image goes on.
        val input = sheet?.let { crop(whole, it) }?.also { if (it !== whole) whole.recycle() } ?: whole
        val prepared = prepareForOcr(input)
        // The same identity rule applies here, since prepareForOcr always returns a new bitmap but
        // may scale into an intermediate one.
        if (prepared !== input) input.recycle()

        val started = System.currentTimeMillis()
        val api = TessBaseAPI()
        try {
            // The data path is the parent of tessdata, and "ara+eng" loads both models at once. A
            // failed init throws, and the finally block still frees the bitmap.
            check(api.init(dataPath.absolutePath, "ara+eng")) {
                "تعذر تشغيل محرك قراءة الفواتير العربية/الإنجليزية."
            }
            // Keeps runs of spaces between words, so column gaps in item rows survive in the text.
            api.setVariable("preserve_interword_spaces", "1")

            // Blank passes are skipped. distinctBy compares whitespace-collapsed text, so when
            // both modes read the same thing only the first (PSM_AUTO) remains.
            val passes = buildList {
                recognizePass(api, prepared, TessBaseAPI.PageSegMode.PSM_AUTO)
                    .takeIf { it.text.isNotBlank() }?.let(::add)
                recognizePass(api, prepared, TessBaseAPI.PageSegMode.PSM_SPARSE_TEXT)
                    .takeIf { it.text.isNotBlank() }?.let(::add)
            }.distinctBy { it.text.replace(Regex("\\s+"), " ").trim() }

            // If both passes were blank or rejected, the scan fails with a user-facing message
            // instead of returning empty text.
            val best = passes.maxByOrNull { ocrScore(it) } ?: error(
                "لم يتم العثور على نص واضح في الفاتورة. قرّب الكاميرا، اجعل الورقة مستقيمة وتجنب الظلال ثم أعد المسح."
            )
            return@withContext PurchaseInvoiceOcrResult(
                text = best.text,
                confidence = best.confidence,
                processingTimeMs = System.currentTimeMillis() - started,
                candidates = passes.map {
                    PurchaseInvoiceOcrCandidate(
                        text = it.text,
                        confidence = it.confidence,
                        pageSegMode = it.pageSegMode,
                    )
                },
            )
        } finally {
            // runCatching keeps a failure in api.end from skipping the bitmap recycle on the
            // next line.
            runCatching { api.end() }
            prepared.recycle()
        }
    }

    internal fun recognizePass(
        api: TessBaseAPI,
        bitmap: Bitmap,
        pageSegMode: Int,
    ): OcrPass {
        // The mode must be set before setImage, because utf8Text runs recognition with the current
        // settings.
        api.pageSegMode = pageSegMode
        api.setImage(bitmap)
        return try {
            // Reading utf8Text performs recognition, and the result iterator below walks the
            // results of that same run.
            val fullText = api.getUTF8Text().orEmpty().trim()
            val accepted = mutableListOf<Pair<String, Float>>()
            // Any iterator failure is swallowed, which leaves accepted empty and lets the
            // whole-page fallback below apply.
            runCatching {
                api.resultIterator?.let { iterator ->
                    try {
                        iterator.begin()
                        do {
                            val line = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                                ?.trim().orEmpty()
                            val confidence = iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE)
                            if (line.isNotEmpty() && confidence >= MIN_LINE_CONFIDENCE && line.clean()) {
                                accepted += line to confidence
                            }
                        } while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE))
                    } finally {
                        iterator.delete()
                    }
                }
            }
            // This fallback applies only when no single line qualified and the page-wide mean
            // confidence is at least 70. The full text is then kept as one entry.
            if (accepted.isEmpty() && fullText.isNotEmpty() && api.meanConfidence() >= 70) {
                accepted += fullText to api.meanConfidence().toFloat()
            }
            val text = accepted.joinToString("\n") { it.first }
            val confidence = if (accepted.isEmpty()) {
                0
            } else {
                // Confidence is weighted by line length. A 9-character line at 90 and a
                // 3-character line at 60 give (810 + 180) / 12 = 82.5, which becomes 82.
                val weighted = accepted.sumOf { (line, value) -> value.toDouble() * line.length }
                (weighted / accepted.sumOf { it.first.length }).toInt()
            }
            OcrPass(text = text, confidence = confidence.coerceIn(0, 100), pageSegMode = pageSegMode)
        } finally {
            runCatching { api.clear() }
        }
    }

    /**
     * A line is accepted when it has at least 2 visible characters, at least 70% of them letters,
     * digits or the listed punctuation, and one space-separated token with 2 or more letters or
     * digits. "~~ |a" has 4 visible characters and only 1 allowed, so it fails.
     */
    private fun String.clean(): Boolean {
        val allowed = count { it.isLetterOrDigit() || ".,:/-%٫٬()".contains(it) }
        val visible = count { !it.isWhitespace() }.coerceAtLeast(1)
        val words = split(' ').count { it.count(Char::isLetterOrDigit) >= 2 }
        return visible >= 2 && allowed >= visible * 0.70 && words > 0
    }

    internal fun ocrScore(pass: OcrPass): Double {
        // The score is confidence plus up to 18 points for text volume, capped at 1200 letters and
        // digits. Confidence 70 with 600 characters scores 79. Confidence 76 with 60 characters
        // scores 76.9, so the longer reading wins.
        val signal = pass.text.count(Char::isLetterOrDigit).coerceAtMost(1200)
        return pass.confidence + (signal / 1200.0 * 18.0)
    }

    internal fun ensureTessData(context: Context): File {
        val root = File(context.filesDir, OCR_DIR)
        val tessdata = File(root, "tessdata").apply { if (!exists()) mkdirs() }
        listOf("ara", "eng").forEach { language ->
            val destination = File(tessdata, "$language.traineddata")
            // A model file under 32,000 bytes is treated as incomplete and copied again from
            // assets.
            if (!destination.isFile || destination.length() < 32_000L) {
                // Copying to a temporary name and then renaming ensures a partial copy never sits
                // under the final name that Tesseract loads.
                val temp = File(tessdata, ".$language.traineddata.tmp")
                context.assets.open("tessdata/$language.traineddata").use { input ->
                    temp.outputStream().use { output -> input.copyTo(output, bufferSize = 256 * 1024) }
                }
                // The old file is removed first so the rename has no existing target.
                if (destination.exists()) destination.delete()
                check(temp.renameTo(destination)) { "تعذر تجهيز قاموس OCR للغة $language." }
            }
        }
        // Returns the root rather than tessdata, because init expects the directory that contains
        // tessdata.
        return root
    }

    internal fun decodeRotatedBitmap(file: File, maxEdge: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "صورة الفاتورة غير صالحة." }
        var sample = 1
        val largest = maxOf(bounds.outWidth, bounds.outHeight)
        // The sample doubles until the long edge fits. For a 4000 px long edge and a limit of 900:
        // 4000, 2000, 1000, then 500, so the sample is 8.
        while (largest / sample > maxEdge) sample *= 2

        val source = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                // RGB_565 halves memory compared to ARGB_8888, and no alpha is needed for OCR.
                inPreferredConfig = Bitmap.Config.RGB_565
                inDither = false
            },
        ) ?: error("تعذر فتح صورة الفاتورة.")

        // Unreadable EXIF counts as normal orientation, and mirrored or transposed orientations
        // get no rotation.
        val degrees = runCatching {
            ExifInterface(file.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL).let { orientation ->
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }
        if (degrees == 0f) return source

        val matrix = Matrix().apply { postRotate(degrees) }
        val width = source.width
        val height = source.height
        // Filtering is on for the rotation, and the unrotated source is recycled once the rotated
        // copy exists.
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true).also {
            source.recycle()
        }
    }

    /**
     * Crops to the sheet plus a small margin. The original is returned when the crop
     * would be too small in either direction or would cover nearly the whole image.
     */
    internal fun crop(source: Bitmap, sheet: InvoicePaper.Sheet): Bitmap {
        val margin = 0.025f
        // Sheet edges are fractions of width and height, widened by 2.5% and clamped to the image.
        // On a 1000 px wide image, edges at 0.1 and 0.9 become 75 and 925, a width of 850.
        val left = (((sheet.left - margin).coerceAtLeast(0f)) * source.width).toInt()
        val top = (((sheet.top - margin).coerceAtLeast(0f)) * source.height).toInt()
        val right = (((sheet.right + margin).coerceAtMost(1f)) * source.width).toInt()
        val bottom = (((sheet.bottom + margin).coerceAtMost(1f)) * source.height).toInt()
        val cropWidth = right - left
        val cropHeight = bottom - top
        // A crop under a fifth of either side, or over 95% of the area, returns the original. The
        // caller's identity check then skips the recycle.
        if (cropWidth < source.width / 5 || cropHeight < source.height / 5) return source
        if (cropWidth.toLong() * cropHeight.toLong() > source.width.toLong() * source.height * 0.95) return source
        return Bitmap.createBitmap(source, left, top, cropWidth, cropHeight)
    }

    internal fun prepareForOcr(source: Bitmap): Bitmap {
        val scale = MAX_LONG_EDGE.toFloat() /
            maxOf(source.width, source.height).toFloat()
        // Only shrinks. An image already within 2000 px keeps its size.
        val scaled = if (scale < 0.999f) {
            Bitmap.createScaledBitmap(
                source,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1),
                true,
            )
        } else {
            source
        }
        val width = scaled.width
        val height = scaled.height
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val gray = IntArray(pixels.size) { idx ->
            val p = pixels[idx]
            (((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000
        }
        // Paper level per tile: the brightest gray value inside it.
        val block = kotlin.math.max(8, maxOf(width, height) / 60)
        // Tiles are at least 8 px, or the long edge / 60. At 2000 px that is 33 px, so a width of
        // 1500 gives (1500 + 32) / 33 = 46 columns by ceiling division.
        val cellWidth = (width + block - 1) / block
        val cellHeight = (height + block - 1) / block
        val peak = IntArray(cellWidth * cellHeight)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val cell = (y / block) * cellWidth + (x / block)
                val value = gray[y * width + x]
                if (value > peak[cell]) peak[cell] = value
            }
        }
        // Brightest tile among the 3x3 neighbours.
        val paper = IntArray(cellWidth * cellHeight) { idx ->
            val bx = idx % cellWidth
            // Taking the neighbourhood maximum lets a tile filled by dark print borrow the paper
            // brightness of a neighbour. Indices are clamped, so border tiles repeat.
            val by = idx / cellWidth
            var maximum = 0
            for (dy in -1..1) {
                for (dx in -1..1) {
                    val nx = (bx + dx).coerceIn(0, cellWidth - 1)
                    val ny = (by + dy).coerceIn(0, cellHeight - 1)
                    maximum = maxOf(maximum, peak[ny * cellWidth + nx])
                }
            }
            maximum
        }
        // Mean over the 3x3 neighbours to soften steps between tiles.
        val smooth = IntArray(cellWidth * cellHeight) { idx ->
            val bx = idx % cellWidth
            val by = idx / cellWidth
            var sum = 0
            var count = 0
            for (dy in -1..1) {
                for (dx in -1..1) {
                    val nx = (bx + dx).coerceIn(0, cellWidth - 1)
                    val ny = (by + dy).coerceIn(0, cellHeight - 1)
                    sum += paper[ny * cellWidth + nx]
                    count++
                }
            }
            // Because of clamping, count is always 9.
            sum / count
        }

        // Divide each pixel by the bilinearly interpolated paper level, then darken the ink.
        for (y in 0 until height) {
            for (x in 0 until width) {
                val value = gray[y * width + x]
                // Tile centres lie at (i + 0.5) * block, so this maps the pixel centre into
                // tile-centre coordinates, clamped at the borders.
                val fx = (((x + 0.5f) / block) - 0.5f).coerceIn(0f, cellWidth - 1f)
                val fy = (((y + 0.5f) / block) - 0.5f).coerceIn(0f, cellHeight - 1f)
                val x0 = fx.toInt(); val y0 = fy.toInt()
                val x1 = kotlin.math.min(x0 + 1, cellWidth - 1)
                val y1 = kotlin.math.min(y0 + 1, cellHeight - 1)
                val xW = fx - x0; val yW = fy - y0
                // The floor of 24 keeps very dark regions from dividing by a near-zero background.
                val bg = (
                    smooth[y0 * cellWidth + x0] * (1 - xW) * (1 - yW) +
                        smooth[y0 * cellWidth + x1] * xW * (1 - yW) +
                        smooth[y1 * cellWidth + x0] * (1 - xW) * yW +
                        smooth[y1 * cellWidth + x1] * xW * yW
                    ).coerceAtLeast(24f)
                // Paper maps to about 245. A value of 150 under a background of 200 becomes 184,
                // and the curve then gives 184 * 184 / 230 = 147. Anything flattened to 230 or
                // more becomes pure white.
                val flattened = (value * 245f / bg).roundToInt().coerceIn(0, 255)
                val enhanced = if (flattened >= 230) 255
                    else (flattened * flattened / 230f).roundToInt().coerceIn(0, 255)
                // Packs the gray value into all three channels with full alpha.
                pixels[y * width + x] = enhanced or (enhanced shl 8) or (enhanced shl 16) or
                    (0xff shl 24)
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            it.setPixels(pixels, 0, width, 0, 0, width, height)
            // Only the scaled intermediate is recycled here. The caller owns source.
            if (scaled !== source) scaled.recycle()
        }
    }

    /**
     * Holds one pass result: text is the accepted lines joined by newlines, confidence is the
     * length-weighted 0–100 value, and pageSegMode is the Tesseract mode used.
     */
    internal data class OcrPass(
        val text: String,
        val confidence: Int,
        val pageSegMode: Int,
    )
}
