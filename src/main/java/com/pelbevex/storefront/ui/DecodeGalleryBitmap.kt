/*
 * Decodes a gallery image URI into a bitmap, returning null when the stream cannot be opened or
 * decoding throws.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun decodeGalleryBitmap(context: Context, uri: Uri): Bitmap? {
    return runCatching {
        context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
    }.getOrNull()
}
