/*
 * A zero-argument handler that always passes "Orders" to the page-opening callback.
 */
package com.pelbevex.erp.feature.manufacturing

internal class MfgOpenOrdersAction(
    private val onOpenPage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onOpenPage("Orders")
    }
}
