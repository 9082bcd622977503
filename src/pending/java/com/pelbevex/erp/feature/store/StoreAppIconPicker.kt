/*
 * Loads a picked image through imageDataUrl on the Default dispatcher, then stores its data URL
 * and bitmap in shared state and switches the icon to image mode.
 */
package com.pelbevex.erp.feature.store

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** يقرأ الصورة المختارة بعيدًا عن خيط الواجهة. */
private class StoreAppIconPicker(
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
