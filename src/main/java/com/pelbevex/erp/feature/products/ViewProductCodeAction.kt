/*
 * A no-argument callback that copies the captured product's code into viewingCode when invoked.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.Product

internal class ViewProductCodeAction(
    private val product: Product,
    private val viewingCode: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        viewingCode.value = product.code
    }
}
