/*
 * Decodes an icon data URL into a bitmap on whichever thread calls run.
 */
package com.pelbevex.erp.feature.store

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** يفك ترميز أيقونة مرفوعة خارج الـ composition. */
internal class StoreAppIconBitmapTask(private val dataUrl: String) {
    fun run(): ImageBitmap? = dataUrlBitmap(dataUrl)
}

/** Decodes the Base64 part of an image data URL; anything unreadable gives null. */
private fun dataUrlBitmap(dataUrl: String): ImageBitmap? = runCatching {
    val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()
