/*
 * Wraps analyzeBitmap as a (Bitmap) -> Unit so a caller only needs to supply the image. The
 * coroutine scope, the progress flag, the snackbar host and the result holders are all fixed at
 * construction and passed through in a set order.
 */
package com.pelbevex.storefront.ui

import android.graphics.Bitmap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope

private class AnalyzeBitmapAction(
    private val scope: CoroutineScope,
    private val visualSearching: MutableState<Boolean>,
    private val bootstrap: StoreBootstrap?,
    private val snackbar: SnackbarHostState,
    private val visualCameraSummary: MutableState<String>,
    private val visualCameraMatches: MutableState<List<StoreProduct>>,
) : (Bitmap) -> Unit {
    override fun invoke(bitmap: Bitmap) {
        storeShellAnalyzeBitmap(
            scope,
            visualSearching,
            bootstrap,
            snackbar,
            visualCameraSummary,
            visualCameraMatches,
            bitmap,
        )
    }
}
