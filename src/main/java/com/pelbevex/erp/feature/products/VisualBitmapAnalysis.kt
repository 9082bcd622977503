/*
 * Exposes visual product search to this package as a suspending call that returns the search
 * result unchanged.
 */
package com.pelbevex.erp.feature.products

import android.graphics.Bitmap
import com.pelbevex.storefront.data.VisualProductSearch
import com.pelbevex.storefront.model.StoreProduct

internal suspend fun analyzeVisualBitmap(bitmap: Bitmap, searchStoreProducts: List<StoreProduct>): VisualProductSearch.Result =
    VisualProductSearch.analyze(bitmap, searchStoreProducts)
