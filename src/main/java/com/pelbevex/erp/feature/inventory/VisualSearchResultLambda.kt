/*
 * Runs visual product search on a bitmap against the given store products as a suspending block,
 * and returns the VisualProductSearch.Result unchanged.
 */
package com.pelbevex.erp.feature.inventory

import android.graphics.Bitmap
import com.pelbevex.storefront.data.VisualProductSearch
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope

internal class VisualSearchResultLambda(
    private val bitmap: Bitmap,
    private val inventoryStoreProducts: List<StoreProduct>
) : suspend (CoroutineScope) -> VisualProductSearch.Result {
    override suspend operator fun invoke(scope: CoroutineScope): VisualProductSearch.Result =
        VisualProductSearch.analyze(bitmap, inventoryStoreProducts)
}
