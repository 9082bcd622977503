/*
 * Saves an online-store profile held in Compose state, first through the native sync repository
 * and then by merging the same fields into the storefront settings JSON posted to the API. The
 * merge starts from the cached runtime settings, or from a fresh GET when none are cached, so keys
 * the form does not edit are sent back unchanged. On success the cached settings, ad cards and
 * profile state take the saved values. Any exception in either save becomes the user message
 * instead.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.OnlineStoreProfile
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveOnlineStoreSettings(
    profile: MutableState<OnlineStoreProfile>,
    supportPhone: MutableState<String>,
    supportEmail: MutableState<String>,
    adCards: MutableState<List<StoreAdCardEditor>>,
    graph: AppGraph,
    tenant: String,
    runtimeSettings: MutableState<JSONObject?>,
    supportWhatsApp: MutableState<String>,
    message: MutableState<String?>,
) {
    val current = profile.value
    // This one normalized copy feeds both saves and only becomes profile.value after both succeed.
    val normalized = current.copy(
        slug = OnlineStoreProfile.slugify(current.slug),
        primaryColor = OnlineStoreProfile.normalizeColor(current.primaryColor, "#16A992"),
        accentColor = OnlineStoreProfile.normalizeColor(current.accentColor, "#E2981B"),
        highlightColor = OnlineStoreProfile.normalizeColor(current.highlightColor, "#7A1F3D"),
        phone = supportPhone.value.trim(),
        email = supportEmail.value.trim(),
        updatedAt = Instant.now().toString(),
    )
    // Only the first 40 ad cards are kept, each normalized with its position: a list of 45 is
    // saved as indices 0 to 39.
    val normalizedAdCards = adCards.value
        .take(40)
        .mapIndexed { index, card -> card.normalized(index) }
    // If the POST fails after the repository save succeeded, the repository already holds the new
    // profile while profile state keeps the unsaved edits.
    runCatching {
        val savedProfile = graph.nativeSyncRepository.saveOnlineStoreProfile(tenant, normalized)
        val encodedTenant = URLEncoder.encode(tenant, StandardCharsets.UTF_8.name())
        val currentSettings = runtimeSettings.value
            ?: graph.apiClient.get("/api/v1/storefront/tenant/$encodedTenant/settings").body
        // Rebuilding from toString gives a separate object, so these puts leave the cached
        // runtimeSettings untouched.
        val payload = JSONObject(currentSettings.toString())
            .put("tenantId", tenant)
            .put("description", normalized.description)
            .put("phone", normalized.phone)
            .put("email", normalized.email)
            .put("currency", normalized.currency)
            .put("country", normalized.country)
            .put("cashOnDelivery", normalized.cashOnDelivery)
            .put("delivery", normalized.delivery)
            .put("pickup", normalized.pickup)
            .put("published", normalized.published)
            .put("supportPhone", supportPhone.value.trim())
            .put("supportWhatsApp", supportWhatsApp.value.trim())
            .put("supportEmail", supportEmail.value.trim())
            .put("adCards", JSONArray().apply {
                normalizedAdCards.forEach { card -> put(card.toJson()) }
            })
            .put("enabledPaymentMethods", JSONArray(normalizedPaymentMethods(currentSettings, normalized.cashOnDelivery)))
        val saved = graph.apiClient.post("/api/v1/storefront/tenant/$encodedTenant/settings", payload).body
        runtimeSettings.value = JSONObject(saved.toString())
        adCards.value = StoreAdCardEditor.listFromJson(saved.optJSONArray("adCards"))
        savedProfile
    }.onSuccess { savedProfile ->
        profile.value = normalized
        message.value = "تم حفظ الإعدادات في المصدر الموحد، وسيظهر التغيير في المتجر المدمج والمتجر المنفصل وWindows. ${savedProfile.syncMessage}"
    }.onFailure {
        message.value = it.message ?: "تعذر حفظ إعدادات المتجر"
    }
}

/**
 * Keeps the non-blank existing methods in order, then makes "cod" match the flag. For example,
 * ["card"] with true gives ["cod","card"], and ["card","COD"] with false gives ["card"].
 */
private fun normalizedPaymentMethods(currentSettings: JSONObject, cashOnDelivery: Boolean): List<String> {
    val methods = mutableListOf<String>()
    val existing = currentSettings.optJSONArray("enabledPaymentMethods") ?: JSONArray()
    for (index in 0 until existing.length()) {
        val method = existing.optString(index)
        if (method.isNotBlank()) {
            methods += method
        }
    }
    if (cashOnDelivery) {
        if (methods.none { it.equals("cod", ignoreCase = true) }) {
            methods.add(0, "cod")
        }
    } else {
        methods.removeAll { it.equals("cod", ignoreCase = true) }
    }
    return methods
}
