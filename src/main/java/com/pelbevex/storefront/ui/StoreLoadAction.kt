/*
 * Wraps the store load in a no-argument callback for UI events. Each invocation runs loadStore
 * again with the same config, coroutine scope, APIs, local store, context and Compose state
 * holders. Results reach the UI only through those MutableState objects, such as loading,
 * bootstrap, error, connection message, session token and customer, because the callback returns
 * Unit.
 */
package com.pelbevex.storefront.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.pelbevex.storefront.data.StoreApiEndpointResolver
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerAccount
import com.pelbevex.storefront.model.StoreBootstrap

import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are captured by reference, so every later invocation acts on their current
 * values rather than on a snapshot.
 */
internal fun storeLoadAction(
    config: StorefrontHostConfig,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    bootstrap: MutableState<StoreBootstrap?>,
    initialLoadError: MutableState<String?>,
    discoveryApi: StorefrontApi,
    applicationId: String,
    resolvedSlug: MutableState<String?>,
    endpointResolver: StoreApiEndpointResolver,
    local: StoreLocalStore,
    connectionMessage: MutableState<String?>,
    context: Context,
    sessionToken: MutableState<String>,
    customer: MutableState<CustomerAccount?>,
): () -> Unit = {
    loadStore(
        config = config,
        scope = scope,
        loading = loading,
        bootstrap = bootstrap,
        initialLoadError = initialLoadError,
        discoveryApi = discoveryApi,
        applicationId = applicationId,
        resolvedSlug = resolvedSlug,
        endpointResolver = endpointResolver,
        local = local,
        connectionMessage = connectionMessage,
        context = context,
        sessionToken = sessionToken,
        customer = customer,
    )
}
