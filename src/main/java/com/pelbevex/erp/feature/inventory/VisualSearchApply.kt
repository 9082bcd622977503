/*
 * Runs the on-device photo search for the inventory page: the matched product codes and the
 * summary go to the page state, and a barcode read from the photo becomes the search text.
 */
package com.pelbevex.erp.feature.inventory

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.applyVisualBitmap(
    visualSearching: MutableState<Boolean>,
    inventoryStoreProducts: List<StoreProduct>,
    visualSearchSummary: MutableState<String?>,
    message: MutableState<String?>,
    visualMatchCodes: MutableState<Set<String>>,
    query: MutableState<String>,
    bitmap: Bitmap,
) {
    visualSearching.value = true
    launch {
        runCatching { VisualSearchResultLambda(bitmap, inventoryStoreProducts).invoke(this) }
            .onSuccess { result ->
                visualMatchCodes.value = result.productKeys
                visualSearchSummary.value = result.summary
                result.barcode?.takeIf { it.isNotBlank() }?.let { query.value = it }
                if (result.productKeys.isEmpty() && result.barcode.isNullOrBlank()) message.value = "لم يُعثر على صنف مطابق للصورة."
            }
            .onFailure { message.value = it.message ?: "تعذر تحليل الصورة." }
        visualSearching.value = false
    }
}

