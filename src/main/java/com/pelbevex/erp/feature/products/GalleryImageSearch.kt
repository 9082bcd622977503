/*
 * Runs a gallery-picked image through visual search. The bitmap is decoded off the main thread. On
 * success it goes to applyVisualBitmap together with the holders for search state, summary, match
 * codes and query. On failure only an error message is set.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun searchGalleryImage(
    context: Context,
    uri: Uri,
    message: MutableState<String>,
    scope: CoroutineScope,
    visualSearching: MutableState<Boolean>,
    searchStoreProducts: List<StoreProduct>,
    visualSearchSummary: MutableState<String>,
    visualMatchCodes: MutableState<Set<String>>,
    query: MutableState<String>,
) {
    // Reading the content resolver blocks, so decoding runs on Dispatchers.IO and the function
    // then resumes in the caller's context.
    val bitmap = withContext(Dispatchers.IO) { decodeGalleryBitmap(context, uri) }
    if (bitmap == null) {
        // When decoding fails, only the message changes, and visualSearching and the other holders
        // keep their values.
        message.value = "تعذر قراءة الصورة المختارة."
    } else {
        applyVisualBitmap(scope, visualSearching, searchStoreProducts, visualSearchSummary, message, visualMatchCodes, query, bitmap)
    }
}
