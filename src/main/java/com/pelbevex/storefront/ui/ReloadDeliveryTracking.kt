/*
 * Reloads the delivery-tracking screen state by handing every state holder to
 * storeOrderTrackingScreenRefresh with a final true flag, so the shared refresh logic updates
 * tracking, loading, error, rating, offline and chat state in one call.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking

private suspend fun reloadDeliveryTracking(
    tracking: MutableState<StoreDeliveryTracking?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    loadError: MutableState<String?>,
    api: StorefrontApi,
    order: CustomerOrder,
    local: StoreLocalStore,
    rating: MutableIntState,
    offline: MutableState<Boolean>,
    messages: MutableState<List<StoreDeliveryChatMessage>>,
) = storeOrderTrackingScreenRefresh(
    tracking,
    loading,
    refreshing,
    loadError,
    api,
    order,
    local,
    rating,
    offline,
    messages,
    true,
)
