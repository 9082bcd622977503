/*
 * Packages the location-update request as a reusable no-argument callback. It captures the
 * context, permission launcher, scope, snackbar, API, order, local store and tracking state once,
 * then forwards them all to storeOrderTrackingScreenRequestLocationUpdate whenever it is invoked.
 */
package com.pelbevex.storefront.ui

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerOrder
import com.pelbevex.storefront.model.StoreDeliveryTracking

import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance be passed wherever a plain click handler is expected.
 */
private class RequestLocationUpdateAction(
    private val context: Context,
    private val locationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val api: StorefrontApi,
    private val order: CustomerOrder,
    private val local: StoreLocalStore,
    private val tracking: MutableState<StoreDeliveryTracking?>,
) : () -> Unit {
    /**
     * Every call reuses the captured fields, so repeated taps send the same order and tracking
     * state.
     */
    override fun invoke() = storeOrderTrackingScreenRequestLocationUpdate(
        context,
        locationPermission,
        scope,
        snackbar,
        api,
        order,
        local,
        tracking,
    )
}
