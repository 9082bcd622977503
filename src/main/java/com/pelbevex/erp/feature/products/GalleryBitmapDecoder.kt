/*
 * Decodes an image chosen by content URI into a bitmap, or returns null on any exception.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun decodeGalleryBitmap(context: Context, uri: Uri): Bitmap? =
    runCatching {
        // A null stream or data BitmapFactory cannot decode also gives null, and `use` closes the
        // stream either way.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream)
        }
    }.getOrNull()
