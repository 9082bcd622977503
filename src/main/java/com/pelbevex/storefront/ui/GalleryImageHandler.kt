/*
 * Runs a visual search on a picked gallery image: it decodes the image on the IO dispatcher, then
 * either shows an error snackbar or hands the bitmap and the shared search state holders to
 * storeShellAnalyzeBitmap.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import android.net.Uri

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProduct

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the picked gallery image off the main thread and runs the visual search on it
internal suspend fun handleGalleryImage(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    visualSearching: MutableState<Boolean>,
    bootstrap: StoreBootstrap,
    visualCameraSummary: MutableState<String>,
    visualCameraMatches: MutableState<List<StoreProduct>>
) {
    val bitmap = withContext(Dispatchers.IO) { decodeGalleryBitmap(context, uri) }
    // A null bitmap means decoding failed. showSnackbar suspends until the message is dismissed,
    // and no search is started.
    if (bitmap == null) {
        snackbar.showSnackbar("تعذر قراءة الصورة المختارة")
    } else {
        storeShellAnalyzeBitmap(scope, visualSearching, bootstrap, snackbar, visualCameraSummary, visualCameraMatches, bitmap)
    }
}
