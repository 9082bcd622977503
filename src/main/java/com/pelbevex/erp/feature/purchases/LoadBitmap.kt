/*
 * Decodes an image from a content URI, returning null if the stream can't be opened, decoding
 * yields nothing, or anything throws.
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

internal fun loadBitmap(context: Context, uri: Uri): Bitmap? = runCatching {
    context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
}.getOrNull()
