/*
 * Loads a picked image through imageDataUrl on the Default dispatcher, then stores its data URL
 * and bitmap in shared state and switches the icon to image mode.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** يقرأ الصورة المختارة بعيدًا عن خيط الواجهة. */
internal class StoreAppIconPicker(
    private val context: Context,
    private val uri: Uri,
    private val image: MutableState<String>,
    private val imageBitmap: MutableState<ImageBitmap?>,
    private val mode: MutableState<String>,
    private val note: MutableState<String>
) {
    suspend fun pick() {
        val result = withContext(Dispatchers.Default) { imageDataUrl(context, uri) }
        // A null result leaves image, bitmap and mode untouched and only reports the failure.
        if (result != null) {
            image.value = result.first
            imageBitmap.value = result.second
            mode.value = "image"
        } else {
            note.value = "تعذر قراءة الصورة."
        }
    }
}

/**
 * Reads the picked image, scales it to at most 512 px on its long side and returns it as a PNG data
 * URL together with the bitmap to preview; an unreadable image gives null.
 */
private fun imageDataUrl(context: Context, uri: Uri): Pair<String, ImageBitmap>? = runCatching {
    val source = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val scale = minOf(1f, 512f / maxOf(source.width, source.height))
    val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true) else source
    val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) to bitmap.asImageBitmap()
}.getOrNull()
