/*
 * Shows a snackbar confirming that the product was added to the cart, as a suspend block meant to
 * be launched in a coroutine.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope

private class AddToCartSnackbar(
    private val snackbar: SnackbarHostState,
    private val product: StoreProduct,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so the launching
        // coroutine stays busy until then.
        snackbar.showSnackbar("تمت إضافة ${product.displayName} إلى السلة")
    }
}
