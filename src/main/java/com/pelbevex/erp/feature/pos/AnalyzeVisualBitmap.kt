/*
 * Passes the bitmap and candidate products straight to VisualProductSearch.analyze and returns its
 * result unchanged.
 */
package com.pelbevex.erp.feature.pos

import android.graphics.Bitmap

import com.pelbevex.storefront.data.VisualProductSearch
import com.pelbevex.storefront.model.StoreProduct

internal suspend fun analyzeVisualBitmap(
    bitmap: Bitmap,
    searchStoreProducts: List<StoreProduct>,
): VisualProductSearch.Result = VisualProductSearch.analyze(bitmap, searchStoreProducts)
