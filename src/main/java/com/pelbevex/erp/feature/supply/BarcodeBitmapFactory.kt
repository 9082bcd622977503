/*
 * Turns a barcode value and symbology into a black-and-white Bitmap using ZXing's
 * MultiFormatWriter. render first runs validateValue, then encodes at the requested size and
 * paints the resulting BitMatrix into an ARGB_8888 bitmap pixel by pixel.
 */
package com.pelbevex.erp.feature.supply

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix

object BarcodeBitmapFactory {
    fun render(value: String, type: BarcodeSymbology, width: Int = 900, height: Int = 360): Bitmap {
        require(value.isNotBlank()) { "قيمة الباركود فارغة." }
        validateValue(value, type)?.let { throw IllegalArgumentException(it) }
        val writer = MultiFormatWriter()
        // For QR the height becomes min(width, 2 × height), so the defaults 900 and 360 give 720;
        // every other symbology keeps the given height.
        val finalHeight = if (type == BarcodeSymbology.QR) width.coerceAtMost(height * 2) else height
        // Both dimensions are raised to at least 120 pixels, and ZXing can still throw here if it
        // rejects the value.
        return writer.encode(value, type.format, width.coerceAtLeast(120), finalHeight.coerceAtLeast(120))
            .toBitmap()
    }

    /**
     * Returns null when the value passes, otherwise the message of the first failure, which is
     * either a require rule or any exception from a trial 240×120 encode.
     */
    fun validateValue(value: String, type: BarcodeSymbology): String? = runCatching {
        when (type) {
            // Each numeric symbology accepts two lengths, for example 12 or 13 digits for EAN-13.
            BarcodeSymbology.EAN13 -> require(value.all(Char::isDigit) && value.length in 12..13) { "EAN-13 يحتاج 12 أو 13 رقمًا." }
            BarcodeSymbology.EAN8 -> require(value.all(Char::isDigit) && value.length in 7..8) { "EAN-8 يحتاج 7 أو 8 أرقام." }
            BarcodeSymbology.UPC_A -> require(value.all(Char::isDigit) && value.length in 11..12) { "UPC-A يحتاج 11 أو 12 رقمًا." }
            BarcodeSymbology.ITF -> require(value.all(Char::isDigit) && value.length % 2 == 0) { "ITF يحتاج عددًا زوجيًا من الأرقام." }
            BarcodeSymbology.CODE39 -> require(value.all { it.isDigit() || it.isUpperCase() || it in "-. $/+%" }) { "Code 39 يقبل أحرفًا إنجليزية كبيرة وأرقامًا ورموزًا محددة." }
            else -> Unit
        }
        MultiFormatWriter().encode(value, type.format, 240, 120)
    }.exceptionOrNull()?.message

    private fun BitMatrix.toBitmap(): Bitmap {
        val pixels = IntArray(width * height)
        // Pixels are stored row by row at index y * width + x, with set bits drawn black and clear
        // bits drawn white.
        for (y in 0 until height) for (x in 0 until width) pixels[y * width + x] = if (get(x, y)) Color.BLACK else Color.WHITE
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, width, 0, 0, width, height) }
    }
}
