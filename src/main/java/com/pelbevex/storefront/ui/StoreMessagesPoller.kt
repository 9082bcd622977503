/*
 * Refreshes storeMessages every five minutes for as long as the calling coroutine lives; it never
 * returns on its own.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.StoreMessage
import kotlinx.coroutines.delay

internal suspend fun pollStoreMessages(
    api: StorefrontApi,
    sessionToken: String,
    deliveryCity: MutableState<String>,
    storeMessages: MutableState<List<StoreMessage>>,
) {
    while (true) {
        // The city is read anew each round, and a failed fetch keeps the previous messages.
        runCatching { api.storeMessages(sessionToken, deliveryCity.value) }.onSuccess { storeMessages.value = it }
        delay(5 * 60_000L)
    }
}
