/*
 * Images of the design studio: a picked photo or logo is scaled down and stored as base64 text
 * inside the design's JSON (PNG for logos, which keeps transparency; JPEG for photos), decoded back
 * to a bitmap for drawing, and drawn either fitted inside a box around a centre or covering a
 * rectangle.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream

internal object DesignImages {
    /**
     * Reads the image at [uri], scales it so its longer side is at most [maxPx], and returns it
     * as base64. [png] keeps transparency (logos); otherwise JPEG at quality 85.
     */
    fun encode(context: Context, uri: Uri, maxPx: Int, png: Boolean): String {
        val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: error("تعذر قراءة الصورة.")
        val scale = minOf(1f, maxPx.toFloat() / maxOf(source.width, source.height).coerceAtLeast(1))
        val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt().coerceAtLeast(1), (source.height * scale).toInt().coerceAtLeast(1), true) else source
        val out = ByteArrayOutputStream()
        bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, if (png) 100 else 85, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** The bitmap of base64 [data] (a data: URL prefix is allowed), or null when blank or unreadable. */
    fun decode(data: String?): Bitmap? {
        val raw = data?.substringAfter("base64,")?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return runCatching {
            val bytes = Base64.decode(raw, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    /** Draws [bitmap] as large as it fits in a [boxW] × [boxH] box centred on ([cx], [cy]). */
    fun drawFit(c: Canvas, bitmap: Bitmap, cx: Float, cy: Float, boxW: Float, boxH: Float) {
        val s = minOf(boxW / bitmap.width, boxH / bitmap.height)
        val w = bitmap.width * s
        val h = bitmap.height * s
        c.drawBitmap(bitmap, null, RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f), Paint(Paint.FILTER_BITMAP_FLAG))
    }

    /** Fills [dst] with [bitmap], cropping the centre so the proportions stay. */
    fun drawCover(c: Canvas, bitmap: Bitmap, dst: RectF) {
        val s = maxOf(dst.width() / bitmap.width, dst.height() / bitmap.height)
        val srcW = (dst.width() / s).toInt().coerceIn(1, bitmap.width)
        val srcH = (dst.height() / s).toInt().coerceIn(1, bitmap.height)
        val left = (bitmap.width - srcW) / 2
        val top = (bitmap.height - srcH) / 2
        c.drawBitmap(bitmap, Rect(left, top, left + srcW, top + srcH), dst, Paint(Paint.FILTER_BITMAP_FLAG))
    }
}
