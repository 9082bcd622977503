/*
 * Decodes base64 product photos into ImageBitmaps and keeps up to 80 decoded results in an LRU
 * cache.
 */
package com.pelbevex.erp.feature.platforms.trade

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Small in-memory cache for trade product photos, so a quick map avoids
 * re-decoding base64 on every scroll.
 */
internal object TradeThumbCache {
    private val cache = LruCache<String, ImageBitmap>(80)

    /** Decoded bitmap for the given base64 photo, or null if it can't be decoded. */
    fun get(data: String): ImageBitmap? {
        // Keyed by length and final 48 characters, so a 2000-character photo keys as "2000:" plus
        // its tail.
        val key = "${data.length}:${data.takeLast(48)}"
        cache.get(key)?.let { return it }
        // Decode errors or a null bitmap return null uncached, so that input is decoded again on
        // each call.
        val bmp = runCatching {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull() ?: return null
        cache.put(key, bmp)
        return bmp
    }
}
