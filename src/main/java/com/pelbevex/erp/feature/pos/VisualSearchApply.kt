/*
 * Runs the on-device photo search for the point of sale: the matched product codes and the
 * summary go to the sale state, and a barcode read from the photo becomes the search text.
 */
package com.pelbevex.erp.feature.pos

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun applyVisualBitmap(
    bitmap: Bitmap,
    searchStoreProducts: List<StoreProduct>,
    visualSearching: MutableState<Boolean>,
    scope: CoroutineScope,
    visualMatchCodes: MutableState<Set<String>>,
    visualSearchSummary: MutableState<String>,
    search: MutableState<String>,
    onMessage: (String) -> Unit,
) {
    visualSearching.value = true
    scope.launch {
        runCatching { analyzeVisualBitmap(bitmap, searchStoreProducts) }
            .onSuccess { result ->
                visualMatchCodes.value = result.productKeys
                visualSearchSummary.value = result.summary
                result.barcode?.takeIf { it.isNotBlank() }?.let { search.value = it }
                if (result.productKeys.isEmpty() && result.barcode.isNullOrBlank()) onMessage("لم يُعثر على صنف مطابق للصورة.")
            }
            .onFailure { onMessage(it.message ?: "تعذر تحليل الصورة.") }
        visualSearching.value = false
    }
}
