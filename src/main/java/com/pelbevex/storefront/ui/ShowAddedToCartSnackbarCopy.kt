/*
 * Shows the same fixed product message as the other snackbar helpers, and is visible only within
 * this file.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct

private suspend fun showAddedToCartSnackbarCopy(
    snackbar: SnackbarHostState,
    product: StoreProduct,
) {
    snackbar.showSnackbar("تمت إضافة ${product.displayName} إلى السلة")
}
