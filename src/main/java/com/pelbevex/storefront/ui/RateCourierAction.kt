/*
 * Sends the customer's courier rating and comment for this order, then reports the result in the
 * snackbar. On success it shows the server's message and reloads the shared tracking, loading,
 * error, offline and chat state through refresh. On failure it shows the exception message, or an
 * Arabic fallback when that message is null. The sending flag is cleared once either outcome has
 * been handled.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking

internal class RateCourierAction(
    private val api: StorefrontApi,
    private val order: CustomerOrder,
    private val rating: MutableIntState,
    private val ratingComment: MutableState<String>,
    private val snackbar: SnackbarHostState,
    private val tracking: MutableState<StoreDeliveryTracking?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val local: StoreLocalStore,
    private val offline: MutableState<Boolean>,
    private val messages: MutableState<List<StoreDeliveryChatMessage>>,
    private val sendingRating: MutableState<Boolean>,
) {
    suspend fun submit() {
        // Any exception from the request is caught here, so a failed call goes to onFailure
        // instead of escaping submit.
        runCatching { api.rateCourier(order.orderNo, order.trackingToken, rating.intValue, ratingComment.value) }
            .onSuccess {
                // showSnackbar suspends until the snackbar is dismissed, so refresh only starts
                // after the user has seen the message.
                snackbar.showSnackbar(it.message)
                storeOrderTrackingScreenRefresh(tracking, loading, refreshing, loadError, api, order, local, rating, offline, messages, true)
            }.onFailure { snackbar.showSnackbar(it.message ?: "تعذر إرسال التقييم") }
        sendingRating.value = false
    }
}
