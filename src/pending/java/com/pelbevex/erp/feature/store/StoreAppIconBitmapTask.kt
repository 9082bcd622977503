/*
 * Decodes an icon data URL into a bitmap on whichever thread calls run.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.ui.graphics.ImageBitmap

/** يفك ترميز أيقونة مرفوعة خارج الـ composition. */
private class StoreAppIconBitmapTask(private val dataUrl: String) {
    fun run(): ImageBitmap? = dataUrlBitmap(dataUrl)
}
