/*
 * Posts one store's edited branding and access settings to the storefront admin API and reports
 * the outcome through shared Compose state. Field values are read once while the JSON body is
 * built, then the request runs. Success calls reload, failure only sets the message, and saving is
 * cleared either way.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

suspend fun saveStoreBranding(
    tenant: ProvisionedStore,
    storeName: MutableState<String>,
    slug: MutableState<String>,
    applicationId: MutableState<String>,
    logoUrl: MutableState<String>,
    heroUrl: MutableState<String>,
    backgroundUrl: MutableState<String>,
    primary: MutableState<String>,
    secondary: MutableState<String>,
    accent: MutableState<String>,
    highlight: MutableState<String>,
    iconVariant: MutableState<String>,
    allowGuest: MutableState<Boolean>,
    allowRegistration: MutableState<Boolean>,
    active: MutableState<Boolean>,
    graph: AppGraph,
    message: MutableState<String>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    stores: MutableState<List<ProvisionedStore>>,
    selectedTenant: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    // Snapshots each state's current value. The tenant id goes both in the body and in the request
    // path.
    val body = JSONObject()
        .put("tenantId", tenant.tenantId)
        .put("storeName", storeName.value)
        .put("slug", slug.value)
        .put("applicationId", applicationId.value)
        .put("logoUrl", logoUrl.value)
        .put("heroImageUrl", heroUrl.value)
        .put("backgroundImageUrl", backgroundUrl.value)
        .put("primaryColor", primary.value)
        .put("secondaryColor", secondary.value)
        .put("accentColor", accent.value)
        .put("highlightColor", highlight.value)
        .put("iconVariant", iconVariant.value)
        .put("allowGuestCheckout", allowGuest.value)
        .put("customerRegistrationEnabled", allowRegistration.value)
        .put("active", active.value)
    // Any exception from the post or from reading its body lands in onFailure rather than
    // propagating.
    runCatching {
        graph.apiClient.post("/api/v1/storefront/admin/stores/${tenant.tenantId}/branding", body).body
    }.onSuccess {
        message.value = "تم حفظ هوية متجر ${tenant.companyName}."
        // Reload runs only after a successful save, with the caller's scope and state.
        reload(scope, loading, graph, stores, selectedTenant, message)
    }.onFailure {
        message.value = it.message ?: "تعذر حفظ الهوية"
    }
    // Runs after both branches. This function clears the flag but never sets it.
    saving.value = false
}

/** Fetches the store list again, as the admin screen's own reload does, and keeps a chosen tenant. */
private fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    graph: AppGraph,
    stores: MutableState<List<ProvisionedStore>>,
    selectedTenant: MutableState<String>,
    message: MutableState<String>,
) {
    loading.value = true
    scope.launch {
        runCatching { graph.apiClient.getArray("/api/v1/storefront/admin/stores").body }
            .onSuccess {
                stores.value = parseStores(it)
                if (selectedTenant.value.isBlank()) selectedTenant.value = stores.value.firstOrNull()?.tenantId.orEmpty()
            }
            .onFailure { message.value = it.message ?: "تعذر تحميل متاجر العملاء" }
        loading.value = false
    }
}
