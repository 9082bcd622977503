/*
 * Shows a fixed snackbar message built around the product's display name, suspending until it is
 * dismissed.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct

internal suspend fun showAddedToCartSnackbar(
    snackbar: SnackbarHostState,
    product: StoreProduct,
) {
    snackbar.showSnackbar("تمت إضافة ${product.displayName} إلى السلة")
}
