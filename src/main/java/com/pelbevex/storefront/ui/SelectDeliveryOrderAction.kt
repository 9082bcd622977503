/*
 * Turns choosing one delivery order into a () -> Unit callback bound to that order.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.model.CustomerOrder

private class SelectDeliveryOrderAction(
    private val order: CustomerOrder,
    private val selectedOrderState: MutableState<CustomerOrder?>,
) : () -> Unit {
    /**
     * Overwrites any earlier selection, so calling it again has no further effect.
     */
    override fun invoke() {
        // Marks this order as the selected one
        selectedOrderState.value = order
    }
}
