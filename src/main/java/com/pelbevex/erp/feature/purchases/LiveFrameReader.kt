/*
 * Turns one camera frame into a LiveFrame. It copies the luminance plane into a packed array,
 * decodes a ZATCA QR code from it when asked, and detects the sheet with InvoicePaper. It then
 * rotates the sheet rectangle and swaps the frame size into upright orientation using the image's
 * rotation degrees.
 */
package com.pelbevex.erp.feature.purchases

import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a live camera frame: the QR code, if asked for, and the sheet of paper,
 * both from the frame's Y plane.
 */
internal object LiveFrameReader {

    /** Built once rather than per frame. */
    private val qrHints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        // Present so a non-ASCII seller name decodes.
        DecodeHintType.CHARACTER_SET to "UTF-8",
    )

    fun read(image: ImageProxy, wantQr: Boolean): LiveFrame {
        val plane = image.planes[0]
        val w = image.width
        val h = image.height
        // Copy the Y plane into a tightly packed array, dropping any row padding.
        val rowStride = plane.rowStride
        val buffer = plane.buffer.apply { rewind() }
        val y = ByteArray(w * h)
        // When rows carry no padding, one bulk copy is enough; the minOf stops a short buffer from
        // overflowing, and any missing bytes stay zero.
        if (rowStride == w) {
            buffer.get(y, 0, minOf(y.size, buffer.remaining()))
        } else {
            for (row in 0 until h) {
                // Seeking to row * rowStride skips the padding: with w = 640 and rowStride = 704,
                // row 2 starts at byte 1408 and fills y[1280..1919].
                buffer.position(row * rowStride)
                buffer.get(y, row * w, minOf(w, buffer.remaining()))
            }
        }

        // A read that ZXing cannot complete throws rather than returning null.
        val qr = if (wantQr) {
            // Any exception from decoding or parsing yields a null qr, so the frame itself still
            // completes.
            runCatching {
                val source = PlanarYUVLuminanceSource(y, w, h, 0, 0, w, h, false)
                val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), qrHints).text
                ZatcaInvoiceQrReader.parse(text)
            }.getOrNull()
        } else {
            null
        }

        val rotation = image.imageInfo.rotationDegrees

        // Masking with 0xFF turns Kotlin's signed bytes into luminance from 0 to 255.
        val paper = InvoicePaper.look({ y[it].toInt() and 0xFF }, w, h)
        val sheet = paper.sheet?.let { rotate(floatArrayOf(it.left, it.top, it.right, it.bottom), rotation) }

        // Only quarter turns swap width and height.
        val swap = rotation == 90 || rotation == 270
        return LiveFrame(
            paper = sheet,
            miss = paper.miss,
            uprightWidth = if (swap) h else w,
            uprightHeight = if (swap) w else h,
            qr = qr,
        )
    }

    /** Maps a normalised left / top / right / bottom rect into the upright frame. */
    private fun rotate(r: FloatArray, degrees: Int): FloatArray = when (degrees) {
        // For example, at 90 degrees a sheet at 0.1, 0.2, 0.5, 0.6 becomes 0.4, 0.1, 0.8, 0.5.
        90 -> floatArrayOf(1f - r[3], r[0], 1f - r[1], r[2])
        180 -> floatArrayOf(1f - r[2], 1f - r[3], 1f - r[0], 1f - r[1])
        270 -> floatArrayOf(r[1], 1f - r[2], r[3], 1f - r[0])
        else -> r
    }
}
