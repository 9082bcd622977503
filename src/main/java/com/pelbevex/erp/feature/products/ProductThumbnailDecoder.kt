/*
 * Turns a product image reference into a Bitmap, or null when it cannot be loaded.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pelbevex.storefront.data.StoreImageCache
import java.io.File

// Remote images go through the store cache; content/file URIs and plain paths are decoded directly.
internal suspend fun decodeProductThumbnail(rawPath: String, context: Context): Bitmap? {
    if (rawPath.startsWith("http://", ignoreCase = true) || rawPath.startsWith("https://", ignoreCase = true)) {
        return StoreImageCache.load(context, rawPath)
    }
    if (rawPath.startsWith("content://", ignoreCase = true) || rawPath.startsWith("file://", ignoreCase = true)) {
        // Any exception while opening or decoding becomes null, as does a null stream from the
        // resolver.
        return runCatching {
            context.contentResolver.openInputStream(Uri.parse(rawPath))?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        }.getOrNull()
    }
    // Anything else is treated as a filesystem path; directories and missing files give null
    // without any decode attempt.
    return runCatching {
        File(rawPath).takeIf { it.isFile }?.let { BitmapFactory.decodeFile(it.absolutePath) }
    }.getOrNull()
}
