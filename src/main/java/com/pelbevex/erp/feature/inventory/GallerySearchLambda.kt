/*
 * Loads the image picked at a URI and feeds it into visual search. Decoding runs on the IO
 * dispatcher. A decoded bitmap is passed, along with the search-state holders, to
 * applyVisualBitmap on the stored scope. A null bitmap sets an error message instead.
 */
package com.pelbevex.erp.feature.inventory

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class GallerySearchLambda(
    private val context: Context,
    private val uri: Uri,
    private val messageDelegate: MutableState<String?>,
    private val scope: CoroutineScope,
    private val visualSearchingDelegate: MutableState<Boolean>,
    private val inventoryStoreProducts: List<StoreProduct>,
    private val visualSearchSummaryDelegate: MutableState<String?>,
    private val visualMatchCodesDelegate: MutableState<Set<String>>,
    private val queryDelegate: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(launchScope: CoroutineScope) {
        // Any failure while opening or decoding the picked image yields null.
        val bitmap = withContext(Dispatchers.IO) {
            runCatching {
                // A null stream skips decoding and leaves the bitmap null. use closes the stream
                // after decodeStream returns.
                context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
            }.getOrNull()
        }
        if (bitmap == null) {
            messageDelegate.value = "تعذر قراءة الصورة المختارة."
        } else {
            // This uses the scope passed to the constructor, not the launch receiver.
            scope.applyVisualBitmap(visualSearchingDelegate, inventoryStoreProducts, visualSearchSummaryDelegate, messageDelegate, visualMatchCodesDelegate, queryDelegate, bitmap)
        }
    }
}
