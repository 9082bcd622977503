/*
 * Suspends while a snackbar whose message embeds the product's display name is shown.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct

internal suspend fun addedToCartSnackbar(snackbar: SnackbarHostState, product: StoreProduct) {
    snackbar.showSnackbar("تمت إضافة ${product.displayName} إلى السلة")
}
