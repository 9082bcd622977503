/*
 * Applies a start-up product code to the selection at most once, so later calls never override
 * what the user picked.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreProduct

internal fun selectInitialProduct(
    initialProductCode: String,
    bootstrap: StoreBootstrap,
    initialProductConsumed: MutableState<Boolean>,
    selectedProduct: MutableState<StoreProduct?>,
) {
    if (!initialProductConsumed.value && initialProductCode.isNotBlank()) {
        // Matching ignores case. If no product matches, the selection becomes null, yet the flag
        // is still set and the code is not retried.
        selectedProduct.value = bootstrap.products.firstOrNull { it.code.equals(initialProductCode, ignoreCase = true) }
        initialProductConsumed.value = true
    }
}
