/*
 * Runs the same shared tracking refresh as the visible reload, passing the identical state holders
 * and final true flag to storeOrderTrackingScreenRefresh.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreDeliveryChatMessage
import com.pelbevex.storefront.model.StoreDeliveryTracking

/**
 * The callers' MutableState objects are updated in place by the shared refresh, so the caller must
 * own these holders for its lifetime.
 */
private suspend fun reloadDeliveryTrackingSilently(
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
