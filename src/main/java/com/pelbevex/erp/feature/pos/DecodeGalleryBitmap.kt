/*
 * Opens the URI's stream and decodes it as a bitmap; a missing stream or any thrown exception
 * yields null.
 */
package com.pelbevex.erp.feature.pos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun decodeGalleryBitmap(context: Context, uri: Uri): Bitmap? =
    runCatching {
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
