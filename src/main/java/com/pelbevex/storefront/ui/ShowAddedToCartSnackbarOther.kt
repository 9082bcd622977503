/*
 * A file-private helper that shows the product-name snackbar message and suspends until the
 * snackbar host finishes with it.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct

private suspend fun showAddedToCartSnackbarOther(
    snackbar: SnackbarHostState,
    product: StoreProduct,
) {
    snackbar.showSnackbar("تمت إضافة ${product.displayName} إلى السلة")
}
