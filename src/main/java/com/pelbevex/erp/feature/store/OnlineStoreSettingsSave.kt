/*
 * Saves the store's sales and service settings in two steps and then updates the screen state.
 * First it sends a cleaned profile to the native sync repository. Then it merges the trimmed
 * contact fields into the tenant's storefront settings JSON and posts that JSON to the API. The
 * local profile, contact fields, backup copies and editing flag change only when both steps
 * succeed. The saving flag is on for the whole call.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.OnlineStoreProfile
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import org.json.JSONObject

internal class OnlineStoreSettingsSave(
    private val salesServiceSavingState: MutableState<Boolean>,
    private val supportPhoneState: MutableState<String>,
    private val supportWhatsAppState: MutableState<String>,
    private val supportEmailState: MutableState<String>,
    private val profileState: MutableState<OnlineStoreProfile>,
    private val graph: AppGraph,
    private val tenant: String,
    private val runtimeSettingsState: MutableState<JSONObject?>,
    private val salesServiceBackupProfileState: MutableState<OnlineStoreProfile?>,
    private val salesServiceBackupPhoneState: MutableState<String?>,
    private val salesServiceBackupWhatsAppState: MutableState<String?>,
    private val salesServiceBackupEmailState: MutableState<String?>,
    private val salesServiceEditingState: MutableState<Boolean>,
    private val messageState: MutableState<String>
) {
    suspend operator fun invoke() {
        salesServiceSavingState.value = true
        val cleanPhone = supportPhoneState.value.trim()
        val cleanWhatsApp = supportWhatsAppState.value.trim()
        val cleanEmail = supportEmailState.value.trim()
        // Builds the cleaned profile. The slug goes through slugify. Each colour is normalized
        // with its own fallback hex. updatedAt gets the current instant as an ISO-8601 string. The
        // profile takes phone and email but no WhatsApp value.
        val clean = profileState.value.copy(
            slug = OnlineStoreProfile.slugify(profileState.value.slug),
            primaryColor = OnlineStoreProfile.normalizeColor(profileState.value.primaryColor, "#16A992"),
            accentColor = OnlineStoreProfile.normalizeColor(profileState.value.accentColor, "#E2981B"),
            highlightColor = OnlineStoreProfile.normalizeColor(profileState.value.highlightColor, "#7A1F3D"),
            phone = cleanPhone,
            email = cleanEmail,
            updatedAt = Instant.now().toString()
        )
        // If either the repository save or a settings request throws, the exception lands in
        // onFailure. On success the result carries the repository's snapshot, not the server's
        // settings response.
        val snapshot = runCatching {
            val savedSnapshot = graph.nativeSyncRepository.saveOnlineStoreProfile(tenant, clean)
            val encodedTenant = URLEncoder.encode(tenant, StandardCharsets.UTF_8.name())
            // Reuse the cached runtime settings, else fetch the current ones from the server
            val settings = runtimeSettingsState.value?.let { JSONObject(it.toString()) }
                ?: graph.apiClient.get("/api/v1/storefront/tenant/$encodedTenant/settings").body
            // The trimmed phone and email go under both the plain keys and the support keys. All
            // other keys already in the settings are kept as they are.
            settings.put("tenantId", tenant)
                .put("description", clean.description)
                .put("phone", cleanPhone)
                .put("email", cleanEmail)
                .put("country", clean.country)
                .put("currency", clean.currency)
                .put("supportPhone", cleanPhone)
                .put("supportWhatsApp", cleanWhatsApp)
                .put("supportEmail", cleanEmail)
            val saved = graph.apiClient.post("/api/v1/storefront/tenant/$encodedTenant/settings", settings).body
            // The server's reply replaces the cache, so the next save starts from what the server
            // returned.
            runtimeSettingsState.value = JSONObject(saved.toString())
            savedSnapshot
        }
        // The backup states take the same cleaned values, so they match what was just saved.
        // Editing mode ends and a fixed success message is shown.
        snapshot.onSuccess {
            profileState.value = clean
            supportPhoneState.value = cleanPhone
            supportWhatsAppState.value = cleanWhatsApp
            supportEmailState.value = cleanEmail
            salesServiceBackupProfileState.value = clean
            salesServiceBackupPhoneState.value = cleanPhone
            salesServiceBackupWhatsAppState.value = cleanWhatsApp
            salesServiceBackupEmailState.value = cleanEmail
            salesServiceEditingState.value = false
            messageState.value = "تم حفظ التغييرات"
        }.onFailure { messageState.value = it.message ?: "تعذر حفظ التغييرات" }
        // The flag is cleared after either branch, because runCatching has already caught any
        // exception.
        salesServiceSavingState.value = false
    }
}
