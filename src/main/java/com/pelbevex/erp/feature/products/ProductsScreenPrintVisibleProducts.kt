/*
 * Wraps printing of the given product list as a no-argument callback, handing over the context and
 * the shared message state.
 */
package com.pelbevex.erp.feature.products

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Product

internal class ProductsScreenPrintVisibleProducts(
    private val products: List<Product>,
    private val context: Context,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        printVisibleProducts(products, context, message)
    }
}
