/*
 * Runs visual product search on a bitmap against the bootstrap's product list and returns its
 * result unchanged.
 */
package com.pelbevex.storefront.ui

import android.graphics.Bitmap
import com.pelbevex.storefront.data.VisualProductSearch
import com.pelbevex.storefront.model.StoreBootstrap

private suspend fun analyzeProductBitmap(
    bitmap: Bitmap,
    bootstrap: StoreBootstrap,
): VisualProductSearch.Result {
    return VisualProductSearch.analyze(bitmap, bootstrap.products)
}
