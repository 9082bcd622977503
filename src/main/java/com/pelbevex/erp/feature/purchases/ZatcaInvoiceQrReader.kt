/*
 * Reads a QR code from an invoice photo and converts its Base64 TLV text into a ZatcaInvoiceQr.
 * read loads the photo through decode, scans a fixed list of regions with decodeRegion, and passes
 * each decoded string to parse until one yields data. The only shared state is the hints map used
 * by every decode attempt.
 */
package com.pelbevex.erp.feature.purchases

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.io.File

/**
 * قارئ QR فواتير الهيئة السعودية للزكاة والضريبة (ZATCA).
 *
 * يقرأ كود QR من صورة الفاتورة ويفكّ حقوله (TLV مُشفَّرة Base64)
 * إلى بيانات الفاتورة (المورّد، الرقم الضريبي، الطابع الزمني، الإجمالي، الضريبة).
 */
object ZatcaInvoiceQrReader {

    /** يحاول قراءة كود QR ضريبي ZATCA من صورة فاتورة. null إذا لم يُعثر عليه. */
    fun read(photo: File): ZatcaInvoiceQr? {
        val bitmap = decode(photo) ?: return null
        return try {
            val regions = mutableListOf<IntArray>() // {x, y, width, height}
            val w = bitmap.width
            val h = bitmap.height
            // ─ المرحلة 1: الصورة كاملة أولاً. ─
            regions.add(intArrayOf(0, 0, w, h))
            // ─ المرحلة 2: نوافذ بحجم 62% × 42% من الصورة على 3 صفوف وعمودين. ─
            for (rowY in 0 until 3) { // أعلى، وسط، أسفل
                for (colX in 0 until 2) { // يسار، يمين
                    // Each window is 62% by 42% of the image. For a 1000×2000 bitmap that is
                    // 620×840 at x 0 or 380 and y 0, 580 or 1160, so the six windows overlap and
                    // cover the whole image.
                    val ww = (w * 0.62).toInt()
                    val hh = (h * 0.42).toInt()
                    regions.add(intArrayOf(colX * (w - ww), rowY * (h - hh) / 2, ww, hh))
                }
            }
            // Regions are tried in order, so the full image wins when it can be read. A region
            // whose text does not parse is skipped.
            for (r in regions) {
                val text = decodeRegion(bitmap, r[0], r[1], r[2], r[3]) ?: continue
                val parsed = parse(text)
                if (parsed != null) return parsed
            }
            null
        } finally {
            // Runs on every exit, including the return from inside the loop, so the bitmap is
            // always recycled.
            bitmap.recycle()
        }
    }

    /** يفكّ محتوى QR الخام (حقول TLV مُشفَّرة Base64) إلى بيانات الفاتورة. */
    fun parse(text: String): ZatcaInvoiceQr? {
        val bytes = runCatching { Base64.decode(text.trim(), Base64.DEFAULT) }.getOrNull() ?: return null
        val fields: Map<Int, ByteArray> = parseTlv(bytes) ?: return null
        // Valid TLV with neither tag 1 nor tag 2 is rejected, so an unrelated QR code does not
        // produce an empty invoice.
        if (fieldString(fields, 2).isBlank() && fieldString(fields, 1).isBlank()) return null
        // Commas are stripped before parsing numbers, so "1,150.00" gives 1150.0, and a missing or
        // non-numeric amount gives null. The VAT number keeps only its digits.
        return ZatcaInvoiceQr(
            sellerName = fieldString(fields, 1),
            vatNumber = fieldString(fields, 2).filter { it.isDigit() },
            timestamp = fieldString(fields, 3),
            total = fieldString(fields, 4).replace(",", "").toDoubleOrNull(),
            vat = fieldString(fields, 5).replace(",", "").toDoubleOrNull(),
            signed = fields.containsKey(6) && fields.containsKey(7) && fields.containsKey(8)
        )
    }

    /** قراءة حقول TLV من بايتات Base64 المفكوكة; null عند تنسيق تالف. */
    private fun parseTlv(bytes: ByteArray): Map<Int, ByteArray>? {
        val out = LinkedHashMap<Int, ByteArray>()
        var i = 0
        // Each field needs at least a tag and a length byte, so a single trailing byte is ignored.
        while (i + 1 < bytes.size) {
            val tag = bytes[i].toInt() and 0xFF
            var length = bytes[i + 1].toInt() and 0xFF
            i += 2
            // The low bits give the count of following length bytes (1–3). For example, 0x81 0xC8
            // gives 200 and 0x82 0x01 0x2C gives 300.
            if (length and 0x80 != 0) { // طول ممتد: البتات السفلى = عدد بايتات الطول
                val n = length and 0x7F
                if (n == 0 || n > 3 || i + n > bytes.size) return null
                length = 0
                repeat(n) { length = (length shl 8) or (bytes[i].toInt() and 0xFF); i++ }
            }
            // Tag 0 or a value running past the end rejects the whole payload. A repeated tag
            // keeps its last value.
            if (tag == 0 || i + length > bytes.size) return null
            out[tag] = bytes.copyOfRange(i, i + length)
            i += length
        }
        return out
    }

    /**
     * A missing tag reads as an empty string.
     */
    private fun fieldString(fields: Map<Int, ByteArray>, tag: Int): String =
        fields[tag]?.toString(Charsets.UTF_8)?.trim().orEmpty()

    private fun decodeRegion(bitmap: Bitmap, x: Int, y: Int, w: Int, h: Int): String? {
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, x, y, w, h)
        val source = RGBLuminanceSource(w, h, pixels)
        // نجرّب معالجين (Hybrid ثم GlobalHistogram)؛ أول نص غير فارغ هو النتيجة.
        val binarizers = listOf(
            BinaryBitmap(HybridBinarizer(source)),
            BinaryBitmap(GlobalHistogramBinarizer(source))
        )
        // Each attempt gets a fresh reader. A decode exception or a blank result moves on to the
        // next binarizer.
        for (binary in binarizers) {
            val result = runCatching {
                MultiFormatReader().decode(binary, hints)
            }.getOrNull()
            if (!result?.text.isNullOrBlank()) return result?.text
        }
        return null
    }

    /** تحميل الصورة مصغّرة وتصحيح اتجاهها (سمة EXIF) ليصبح الـQR قابلاً للقراءة. */
    private fun decode(file: File): Bitmap? = runCatching {
        // اقرأ الأبعاد أولاً ثم صغّر بقوى العدد 2 حتى لا يتجاوز أكبر بعد 2600px
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val maxDim = 2600
        var sample = 1
        // Doubles the sample until the larger side fits. For 6000×4000 the larger side goes 6000,
        // 3000, then 1500 at sample 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxDim) sample *= 2
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: return null
        // Mirrored and any other orientations fall back to 0, which leaves the bitmap unrotated.
        val degrees = when (
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        ) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        if (degrees == 0f) decoded else {
            val rotated = Bitmap.createBitmap(
                decoded, 0, 0, decoded.width, decoded.height,
                Matrix().apply { postRotate(degrees) }, true
            )
            // createBitmap may return its source, so the original is recycled only when a new
            // bitmap was made.
            if (rotated !== decoded) decoded.recycle()
            rotated
        }
    }.getOrNull()

    /**
     * Limits every attempt to QR codes, spends extra effort per image, and reads the content as
     * UTF-8.
     */
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
        DecodeHintType.CHARACTER_SET to "UTF-8"
    )
}
