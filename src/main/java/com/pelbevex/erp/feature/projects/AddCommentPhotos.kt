/*
 * Compresses picked photos off the main thread, then appends the successful ones to the comment's
 * attachment state.
 */
package com.pelbevex.erp.feature.projects

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.PmFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** يضغط الصور المختارة في الخلفية ويضيفها إلى مرفقات التعليق. */
suspend fun addCommentPhotos(uris: List<Uri>, ctx: Context, files: MutableState<List<PmFile>>) {
    val picked = withContext(Dispatchers.IO) {
        // A photo whose compression returns null is dropped, so picked can be shorter than uris.
        uris.mapNotNull { u ->
            compressPhoto(ctx, u)?.let {
                // The name suffix is the clock modulo 100000, so 1700000012345 gives 12345.
                PmFile("صورة-" + (System.currentTimeMillis() % 100000) + ".jpg", "image/jpeg", it)
            }
        }
    }
    files.value = files.value + picked
}

/**
 * The picked photo scaled down so its longer side is at most 1280 px, as base64 JPEG (quality 80);
 * null when the picture cannot be read.
 */
private fun compressPhoto(ctx: Context, uri: Uri): String? = runCatching {
    val bitmap = ctx.contentResolver.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it) } ?: return null
    val scale = minOf(1f, 1280f / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) android.graphics.Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    val out = java.io.ByteArrayOutputStream()
    scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out)
    android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
}.getOrNull()
