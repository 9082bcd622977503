/*
 * Turns text into a square QR bitmap with ZXing, black modules on opaque white; qrImage wraps that
 * bitmap as a Compose ImageBitmap.
 */
package com.pelbevex.erp.feature.common

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter

/**
 * แปลงข้อความเป็นรูป QR (ด้วย ZXing) ขอบ 1 โมดูล พื้นขาว จุดดำ
 * ถ้าข้อมูลยาวเกินกว่าที่ QR รับได้ จะโยน WriterException ให้ฝั่งเรียกจัดการ
 */
@Throws(WriterException::class)
fun qrBitmapRaw(text: String, size: Int = 720): Bitmap {
    val hints = mapOf(EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val pixels = IntArray(size * size)
    // Pixels are filled row by row: index i is column i % size and row i / size, so with size 720
    // index 1441 is x=1, y=2.
    for (i in pixels.indices) {
        val x = i % size; val y = i / size
        pixels[i] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}

@Throws(WriterException::class)
fun qrImage(text: String, size: Int = 720): ImageBitmap =
    qrBitmapRaw(text, size).asImageBitmap()
