/*
 * Sends a return request for an order, then reports the result through onNotice. Only on success
 * does it store the returned StoreOrderReturns and close the form.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.StoreOrderReturns

internal suspend fun submitOrderReturn(
    done: () -> Unit,
    api: StorefrontApi,
    orderNo: String,
    trackingToken: String,
    lines: List<Triple<String, String, Double>>,
    reason: String,
    note: String,
    onNotice: (String) -> Unit,
    returns: MutableState<StoreOrderReturns?>,
    formOpen: MutableState<Boolean>,
) {
    // runCatching routes any exception thrown by requestReturn to onFailure, so it does not
    // propagate to the caller.
    runCatching { api.requestReturn(orderNo, trackingToken, lines, reason, note) }
        .onSuccess {
            returns.value = it
            formOpen.value = false
            onNotice("وصل طلب الإرجاع؛ يراجعه المتجر ويظهر قراره هنا.")
        }
        .onFailure { error -> onNotice(error.message ?: "تعذر إرسال طلب الإرجاع.") }
    // Runs after either branch, success or failure.
    done()
}
