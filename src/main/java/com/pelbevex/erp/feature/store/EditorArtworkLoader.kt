/*
 * Resolves an artwork reference to a Bitmap by its case-insensitive prefix: http(s) goes through
 * StoreImageCache, content and file URIs through the content resolver, anything else is treated as
 * a local path.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pelbevex.storefront.data.StoreImageCache
import java.io.File

internal suspend fun loadEditorArtwork(value: String, context: Context): Bitmap? =
    when {
        value.startsWith("http://", true) || value.startsWith("https://", true) ->
            StoreImageCache.load(context, value)
        value.startsWith("content://", true) || value.startsWith("file://", true) ->
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(value))?.use(BitmapFactory::decodeStream)
            }.getOrNull()
        else -> runCatching {
            File(value).takeIf(File::isFile)?.let { BitmapFactory.decodeFile(it.absolutePath) }
        }.getOrNull()
    }
