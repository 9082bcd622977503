/*
 * The online store settings screen: the store's profile (name, address, contact, sales and service
 * options) from the ERP's own record, the storefront's runtime settings (support contacts, ad
 * cards) from the server, a save that writes both through saveOnlineStoreSettings, a sync through
 * OnlineStoreSettingsSync, the advertising spaces (the ad cards, switched on or off and reordered, each change
 * saved at once), the order and look of the store's sections and categories (StoreCategoryLayoutEditorScreen,
 * which saves into the same runtime settings) and the store app's identity section. Until the store shows to shoppers, an owner
 * activates it here (StoreActivationCard, activateStore).
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.feature.apps.StoreActivationCard
import com.pelbevex.erp.feature.apps.StoreVisibilityState
import com.pelbevex.erp.feature.apps.activateStore
import com.pelbevex.erp.feature.apps.loadStoreVisibility
import com.pelbevex.erp.feature.purchases.PurchaseNotice
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.sales.AdvertisingSpace
import com.pelbevex.erp.feature.sales.SpaceEnabledToggle
import com.pelbevex.erp.feature.sales.SpaceMoveDown
import com.pelbevex.erp.feature.sales.SpaceMoveUp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun OnlineStoreSettingsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // A null user gives an empty tenant. Both loading effects then stop early, and the save button
    // and layout-editor link stay disabled or hidden.
    val tenant = user?.tenantId.orEmpty()
    val companyName = user?.companyName.orEmpty()
    // Managing needs the system-owner flag, the tenant-owner flag or the "CanManageSettings"
    // permission. A null user or null permissions give false, so every field and switch renders
    // disabled.
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true ||
        user?.permissions?.contains("CanManageSettings") == true
    val scope = rememberCoroutineScope()
    // The first profile in the cached sync snapshot seeds the form, or a default built from the
    // company name when the snapshot has none. Keying on tenant re-reads it when the user's tenant
    // changes.
    val profile = remember(tenant) {
        mutableStateOf(
            graph.nativeSyncRepository.peekSnapshot(tenant)?.onlineStoreProfiles?.firstOrNull()
                ?: OnlineStoreProfile.default(companyName)
        )
    }
    // Stays null until the server settings load. The same state object goes to
    // saveOnlineStoreSettings and to the layout editor, so both work from one copy.
    val runtimeSettings = remember(tenant) { mutableStateOf<JSONObject?>(null) }
    val supportPhone = remember(tenant) { mutableStateOf("") }
    val supportWhatsApp = remember(tenant) { mutableStateOf("") }
    val supportEmail = remember(tenant) { mutableStateOf("") }
    val adCards = remember(tenant) { mutableStateOf(emptyList<StoreAdCardEditor>()) }
    val message = remember { mutableStateOf<String?>(null) }
    val syncStatus = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // The ad cards and the spaces come from the same "adCards" array but are kept apart. The
    // spaces rows save on every change, while adCards is rebuilt from spaces only when the form is
    // saved.
    val spaces = remember(tenant) { mutableStateOf(emptyList<AdvertisingSpace>()) }
    val spacesSaving = remember { mutableStateOf(false) }
    val spacesMessage = remember { mutableStateOf("") }
    // Handed to the spaces handlers as their save target. The load effect below builds the same
    // path inline.
    val settingsPath = "/api/v1/storefront/tenant/${enc(tenant)}/settings"
    // Gates the activation card so that it appears only after the visibility request finishes, not
    // while visibility is still null from the start.
    val visibilityLoaded = remember(tenant) { mutableStateOf(false) }
    val visibility = remember(tenant) { mutableStateOf<StoreVisibilityState?>(null) }
    val activating = remember { mutableStateOf(false) }
    val layoutEditor = remember { mutableStateOf(false) }
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        visibility.value = loadStoreVisibility(graph, tenant)
        visibilityLoaded.value = true
    }

    // The server's settings fill the support contacts and ad cards; without them the form keeps
    // the profile's own phone and email, and saving fetches the settings again.
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        // Any failure of the request is caught here and falls through to onFailure, so the screen
        // stays usable with profile data alone.
        runCatching { graph.apiClient.get("/api/v1/storefront/tenant/${enc(tenant)}/settings").body }
            .onSuccess { settings ->
                runtimeSettings.value = settings
                // A blank server value falls back to the profile. For example, supportPhone ""
                // with profile phone "0550" shows "0550" in the field.
                supportPhone.value = settings.optString("supportPhone").ifBlank { profile.value.phone }
                // WhatsApp has no profile counterpart, so a missing value stays blank.
                supportWhatsApp.value = settings.optString("supportWhatsApp")
                supportEmail.value = settings.optString("supportEmail").ifBlank { profile.value.email }
                adCards.value = StoreAdCardEditor.listFromJson(settings.optJSONArray("adCards"))
                spaces.value = AdvertisingSpace.listFromJson(settings.optJSONArray("adCards"))
            }
            .onFailure {
                supportPhone.value = profile.value.phone
                supportEmail.value = profile.value.email
                // A fixed Arabic text is used when the exception carries no message of its own.
                message.value = it.message ?: "تعذر قراءة إعدادات المتجر من الخادم"
            }
    }

    // The layout editor replaces the whole screen while the flag is set, and its back action
    // clears the flag. The states above are remembered before this early return, so they survive
    // the round trip.
    if (layoutEditor.value) return StoreCategoryLayoutEditorScreen(graph, tenant, runtimeSettings, message) { layoutEditor.value = false }
    Scaffold(topBar = { PurchasePageBar("إعدادات المتجر الإلكتروني", onBack) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            PurchaseNotice(message.value)
            // A null visibility counts as not visible, so a manager still sees the card after a
            // failed visibility load.
            if (canManage && visibilityLoaded.value && visibility.value?.visible != true) {
                // This is read from the snapshot, not from the profile state, because the profile
                // state falls back to a default and would always look present.
                val hasStore = graph.nativeSyncRepository.peekSnapshot(tenant)?.onlineStoreProfiles?.isNotEmpty() == true
                StoreActivationCard(visibility.value, hasStore, activating.value) {
                    scope.launch {
                        activating.value = true
                        // A successful activation replaces the visibility. Once it reports
                        // visible, the next composition drops this card. A failure with no message
                        // clears the notice.
                        activateStore(graph, tenant).onSuccess { visibility.value = it }.onFailure { message.value = it.message }
                        activating.value = false
                    }
                }
            }
            // Each edit below copies from profile.value rather than from this snapshot, so two
            // quick edits in one frame do not drop each other.
            val p = profile.value
            StoreSettingsSection("بيانات المتجر", Icons.Default.Storefront) {
                SettingsField("اسم المتجر", p.storeName, canManage) { profile.value = profile.value.copy(storeName = it) }
                SettingsField("رابط المتجر (slug)", p.slug, canManage) { profile.value = profile.value.copy(slug = it) }
                SettingsField("الوصف", p.description, canManage) { profile.value = profile.value.copy(description = it) }
                SettingsField("العملة", p.currency, canManage) { profile.value = profile.value.copy(currency = it) }
                SettingsField("الدولة", p.country, canManage) { profile.value = profile.value.copy(country = it) }
                SettingsField("اللون الأساسي", p.primaryColor, canManage) { profile.value = profile.value.copy(primaryColor = it) }
            }
            StoreSettingsSection("البيع والخدمة", Icons.Default.LocalShipping) {
                SettingsSwitch("الدفع عند الاستلام", p.cashOnDelivery, canManage) { profile.value = profile.value.copy(cashOnDelivery = it) }
                SettingsSwitch("التوصيل", p.delivery, canManage) { profile.value = profile.value.copy(delivery = it) }
                SettingsSwitch("الاستلام من المتجر", p.pickup, canManage) { profile.value = profile.value.copy(pickup = it) }
                SettingsSwitch("المتجر منشور", p.published, canManage) { profile.value = profile.value.copy(published = it) }
                // The support contacts live in their own states, not in the profile, and are
                // handed to the save separately.
                SettingsField("جوال الدعم", supportPhone.value, canManage) { supportPhone.value = it }
                SettingsField("واتساب الدعم", supportWhatsApp.value, canManage) { supportWhatsApp.value = it }
                SettingsField("بريد الدعم", supportEmail.value, canManage) { supportEmail.value = it }
            }
            Button(
                onClick = {
                    scope.launch {
                        // Keeps the button disabled until saveOnlineStoreSettings returns, so a
                        // second tap cannot start an overlapping save.
                        saving.value = true
                        // The spaces section saves the ad cards on its own; the form sends them as they now stand.
                        adCards.value = StoreAdCardEditor.listFromJson(JSONArray(spaces.value.map { it.toJson() }))
                        // The states themselves are passed rather than their values, so the save
                        // reads the latest edits and can write results back, such as a refreshed
                        // runtimeSettings or message.
                        saveOnlineStoreSettings(profile, supportPhone, supportEmail, adCards, graph, tenant, runtimeSettings, supportWhatsApp, message)
                        saving.value = false
                    }
                },
                enabled = canManage && tenant.isNotBlank() && !saving.value,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(16.dp),
            ) { Text("حفظ إعدادات المتجر", fontWeight = FontWeight.Bold) }
            StoreSettingsSection(
                "المزامنة",
                Icons.Default.Sync,
                trailing = { TextButton(onClick = { scope.launch { OnlineStoreSettingsSync(syncStatus, graph, tenant)() } }) { Text("مزامنة الآن") } },
            ) {
                if (syncStatus.value.isNotBlank()) Text(syncStatus.value)
            }
            StoreSettingsSection("المساحات الإعلانية", Icons.Default.ViewCarousel) {
                if (spacesMessage.value.isNotBlank()) Text(spacesMessage.value)
                // Computed once for all rows. While any space change is being saved, every arrow
                // and switch is disabled until that save ends.
                val editable = canManage && tenant.isNotBlank() && !spacesSaving.value
                spaces.value.forEachIndexed { index, space ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Spaces without a name are listed by their title.
                        Text(space.name.ifBlank { space.title }, Modifier.weight(1f))
                        // The row index is captured here. The move handlers build the new order
                        // and save it to settingsPath themselves.
                        IconButton(SpaceMoveUp(index, scope, spaces, spacesSaving, graph, settingsPath, spacesMessage), enabled = editable) {
                            Icon(Icons.Default.KeyboardArrowUp, "أعلى")
                        }
                        IconButton(SpaceMoveDown(index, scope, spaces, spacesSaving, graph, settingsPath, spacesMessage), enabled = editable) {
                            Icon(Icons.Default.KeyboardArrowDown, "أسفل")
                        }
                        // Flipping the switch saves the change immediately through the handler,
                        // not through the form's save button.
                        Switch(space.enabled, SpaceEnabledToggle(scope, spaces, space, spacesSaving, graph, settingsPath, spacesMessage), enabled = editable)
                    }
                }
            }
            // Hidden for non-managers and when there is no tenant, since the editor's save writes
            // tenant settings.
            if (canManage && tenant.isNotBlank()) TextButton(onClick = { layoutEditor.value = true }) { Text("ترتيب ومظهر الأقسام والفئات") }
            StoreAppIdentitySection(graph, tenant, companyName, canManage)
        }
    }
}

@Composable
private fun SettingsField(label: String, value: String, enabled: Boolean, onValue: (String) -> Unit) {
    // A single-line field whose disabled state also blocks typing for users who cannot manage the
    // settings.
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), enabled = enabled, singleLine = true, label = { Text(label) })
}

@Composable
private fun SettingsSwitch(label: String, checked: Boolean, enabled: Boolean, onChecked: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChecked, enabled = enabled)
    }
}
