/*
 * Loads the store the app shows: the saved copy first, then the server's (by application id,
 * tenant or store slug), with the host's catalog laid over it; then the shopper's session (the
 * host's sign-in exchanged for a store session, or the saved session checked against the server).
 */
package com.pelbevex.storefront.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StoreApiEndpointResolver
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.data.StorefrontApi
import com.pelbevex.storefront.model.CustomerAccount
import com.pelbevex.storefront.model.StoreBootstrap
import com.pelbevex.storefront.model.StoreCategory
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The bootstrap with the host's products and categories in place of the store's own when the host
 * gives them, less the hidden home sections (by title) and hidden category paths ("Main" or
 * "Main/Sub").
 */
internal fun withHostCatalog(
    base: StoreBootstrap,
    hostProducts: List<StoreProduct>,
    hostCategories: List<StorefrontHostCategory>?,
    hiddenSectionNames: Set<String>,
    hiddenCategoryPaths: Set<String>,
): StoreBootstrap {
    fun hidden(main: String, sub: String = "") = main in hiddenCategoryPaths || (sub.isNotBlank() && "$main/$sub" in hiddenCategoryPaths)
    val products = hostProducts.ifEmpty { base.products }.filterNot { hidden(it.category, it.subCategory) }
    val categories = if (hostCategories == null) {
        base.categories
    } else {
        val visible = hostCategories.filter { it.visible }
        visible.filter { it.parentCode.isBlank() }.map { main ->
            val children = visible.filter { it.parentCode == main.code }
            StoreCategory(
                key = main.code,
                name = main.name,
                productCount = products.count { it.category == main.name },
                imageUrl = main.imageUrl,
                subcategories = children.map { it.name },
                subcategoryImageUrls = children.filter { it.imageUrl.isNotBlank() }.associate { it.name to it.imageUrl },
                subcategoryKeys = children.associate { it.name to it.code },
            )
        }
    }.filterNot { hidden(it.name) }
        .map { c -> c.copy(subcategories = c.subcategories.filterNot { hidden(c.name, it) }) }
    val layout = base.store.homeLayout
    return base.copy(
        store = base.store.copy(homeLayout = layout.copy(sections = layout.sections.filterNot { it.title in hiddenSectionNames })),
        categories = categories,
        products = products,
    )
}

/**
 * Shows the saved store at once, then loads the live one and saves it; on failure the saved copy
 * stays with a connection notice, or, with nothing saved, the error is shown. The shopper is then
 * signed in through the host's token when the host gives one, or the saved session is checked.
 */
internal fun loadStore(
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
) {
    loading.value = true
    initialLoadError.value = null
    val hostProducts = config.hostProducts.orEmpty()
    if (bootstrap.value == null) {
        local.cachedBootstrap()?.let { bootstrap.value = withHostCatalogFallback(it, config, hostProducts) }
    }
    scope.launch {
        runCatching {
            when {
                applicationId.isNotBlank() -> discoveryApi.bootstrapForApp(applicationId)
                config.tenantId.isNotBlank() -> discoveryApi.bootstrapForTenant(config.tenantId)
                else -> discoveryApi.bootstrap()
            }
        }.onSuccess { live ->
            resolvedSlug.value = live.store.slug.ifBlank { config.defaultStoreSlug }
            local.saveBootstrap(live)
            local.markSuccessfulSync()
            bootstrap.value = withHostCatalogFallback(live, config, hostProducts)
            connectionMessage.value = null
        }.onFailure { error ->
            if (bootstrap.value != null) {
                connectionMessage.value = "تعرض نسخة محفوظة من المتجر؛ تعذر الاتصال الآن"
            } else if (config.requireHostCatalogBeforeContent || hostProducts.isEmpty()) {
                initialLoadError.value = error.message ?: "تعذر فتح المتجر"
            } else {
                bootstrap.value = withHostCatalogFallback(null, config, hostProducts)
            }
        }
        val slug = resolvedSlug.value?.ifBlank { null } ?: config.defaultStoreSlug
        if (slug.isNotBlank()) {
            val api = StorefrontApi(endpointResolver, slug)
            val hostToken = config.hostAccessToken
            if (sessionToken.value.isBlank() && hostToken != null) {
                runCatching {
                    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                    api.erpSession(hostToken(), deviceId)
                }.onSuccess { session ->
                    if (session.succeeded && session.sessionToken.isNotBlank()) {
                        local.saveCustomerSession(session.sessionToken, session.customer)
                        sessionToken.value = session.sessionToken
                        customer.value = session.customer
                    }
                }
            } else if (sessionToken.value.isNotBlank()) {
                runCatching { api.me(sessionToken.value) }
                    .onSuccess { customer.value = it }
                    .onFailure { error ->
                        if (api.isAuthenticationFailure(error)) {
                            local.clearCustomerSession()
                            sessionToken.value = ""
                            customer.value = null
                        }
                    }
            }
        }
        loading.value = false
    }
}
