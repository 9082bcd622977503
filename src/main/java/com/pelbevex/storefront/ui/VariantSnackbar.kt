/*
 * Suspends while a snackbar names the product's variant axes that must be chosen first.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct

internal suspend fun variantSnackbar(snackbar: SnackbarHostState, product: StoreProduct) {
    // Axis names are joined into one phrase; with no variants or axes, a fixed fallback word is
    // used.
    val axes = product.variants?.axes?.joinToString(" و") { it.name } ?: "الخيار"
    snackbar.showSnackbar("اختر $axes أولًا")
}
