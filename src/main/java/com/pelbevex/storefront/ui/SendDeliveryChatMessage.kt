/*
 * Sends one chat message for the order, then merges the reply into the in-memory list and saves it
 * locally, or shows the error on failure.
 */
package com.pelbevex.storefront.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreDeliveryChatMessage

internal suspend fun sendDeliveryChatMessage(
    api: StorefrontApi,
    order: CustomerOrder,
    text: String,
    local: StoreLocalStore,
    chatText: MutableState<String>,
    messages: MutableState<List<StoreDeliveryChatMessage>>,
    snackbar: SnackbarHostState,
    sendingChat: MutableState<Boolean>,
) {
    val result = runCatching { api.sendDeliveryMessage(order.orderNo, order.trackingToken, text) }
    result.onSuccess { sent ->
        chatText.value = ""
        // distinctBy keeps the first entry for each messageId, so if the list already holds that
        // id, the existing copy stays.
        messages.value = (messages.value + sent).distinctBy { it.messageId }
        // Saves only after the state update, so the stored chat matches what is shown.
        local.saveDeliveryChat(order.orderNo, messages.value)
    }
    result.exceptionOrNull()?.let { showDeliveryMessage(snackbar, it.message ?: "\u062a\u0639\u0630\u0631 \u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0631\u0633\u0627\u0644\u0629") }
    // On failure this runs only after the snackbar closes, so sendingChat stays true until then.
    sendingChat.value = false
}
