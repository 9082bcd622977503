/*
 * Reports the sponsored products in the filtered list as one impression event after a short delay.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.delay

internal suspend fun sponsoredImpressionEffect(
    filtered: List<StoreProduct>,
    api: StorefrontApi,
) {
    val shown = filtered.filter { it.sponsoredPlacement }.map { it.code }
    if (shown.isEmpty()) return
    // Waits 1.2 seconds, and nothing is sent if cancelled first.
    delay(1_200L)
    api.sponsoredEvent(shown, "impression")
}
