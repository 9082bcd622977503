/*
 * Shows a snackbar naming the product just added to the cart, as a suspend block launched in a
 * coroutine.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope

private class AddToCartSnackbar2(
    private val snackbar: SnackbarHostState,
    private val product: StoreProduct,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Only displayName varies in the message; the call suspends until the snackbar is
        // dismissed or times out.
        snackbar.showSnackbar("تمت إضافة ${product.displayName} إلى السلة")
    }
}
