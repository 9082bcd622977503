/*
 * Decodes the picked gallery image off the main thread, then either reports a fixed message or
 * hands the bitmap, product list and shared search state to applyVisualBitmap.
 */
package com.pelbevex.erp.feature.pos

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.model.StoreProduct

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun gallerySearch(
    onMessage: (String) -> Unit,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    visualSearching: MutableState<Boolean>,
    searchStoreProducts: List<StoreProduct>,
    visualMatchCodes: MutableState<Set<String>>,
    visualSearchSummary: MutableState<String>,
    search: MutableState<String>,
) {
    // Decoding runs on the IO dispatcher because it reads a content stream, and this call suspends
    // until it finishes.
    val bitmap = withContext(Dispatchers.IO) { decodeGalleryBitmap(context, uri) }
    // Null covers unreadable, missing and undecodable images alike, so all of them get the same
    // message.
    if (bitmap == null) {
        onMessage("تعذر قراءة الصورة المختارة.")
    } else {
        applyVisualBitmap(
            bitmap = bitmap,
            searchStoreProducts = searchStoreProducts,
            visualSearching = visualSearching,
            scope = scope,
            visualMatchCodes = visualMatchCodes,
            visualSearchSummary = visualSearchSummary,
            search = search,
            onMessage = onMessage,
        )
    }
}
