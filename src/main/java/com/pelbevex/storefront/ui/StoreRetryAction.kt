/*
 * Builds the retry callback, which makes the same loadStore call as storeLoadAction with the same
 * arguments, so a retry repeats the whole load. The outcome reaches the UI only through the passed
 * MutableState holders, because the callback returns Unit.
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
 * Building the lambda does no work, and loading starts only when the returned callback is invoked.
 */
internal fun storeRetryAction(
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
