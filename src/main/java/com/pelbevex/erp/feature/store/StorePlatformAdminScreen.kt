/*
 * Shows an admin form for editing the storefront branding of one tenant store, chosen from a list
 * fetched from the storefront admin stores endpoint. Loading goes through reload(), which fills
 * the stores list and picks the first tenant if none is chosen yet. The selected store's branding
 * JSON seeds a set of editable form fields. save() sends those fields back with a PUT and then
 * calls reload() again, so the form shows what the server holds. Text fields, colour rows, toggles
 * and colour parsing come from the small private helpers at the end.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset
import com.pelbevex.erp.feature.common.PelbevexPageSkeleton

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen state lives in remembered Compose state, and both network calls run in the composition's
 * coroutine scope. Leaving the screen cancels any request still in flight.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StorePlatformAdminScreen(graph: AppGraph, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts true, so the skeleton shows before the first fetch has finished.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var stores by remember { mutableStateOf<List<ProvisionedStore>>(emptyList()) }
    // An empty string means no tenant is chosen yet. reload() fills it in after the first
    // successful load.
    var selectedTenant by remember { mutableStateOf("") }
    // Both load and save write to this one message, so the newest outcome replaces the older one.
    var message by remember { mutableStateOf<String?>(null) }

    // Marks the screen as loading and fetches the whole store list again each time it is called.
    // It is used for the first load and after every save.
    fun reload() {
        loading = true
        scope.launch {
            runCatching { graph.apiClient.getArray("/api/v1/storefront/admin/stores").body }
                .onSuccess {
                    stores = parseStores(it)
                    // Only fills the selection when it is blank, so a reload after saving keeps
                    // the tenant the admin was editing.
                    if (selectedTenant.isBlank()) selectedTenant = stores.firstOrNull()?.tenantId.orEmpty()
                }
                .onFailure { message = it.message ?: "تعذر تحميل متاجر العملاء" }
            // Reset after either outcome, which turns the save button back on.
            loading = false
        }
    }

    // The Unit key runs the first load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Null when the list is empty or the chosen tenant id no longer appears in it. The tenant
    // details and save are then unavailable.
    val selected = stores.firstOrNull { it.tenantId == selectedTenant }
    // With no selection, an empty object makes every field below take its default value.
    val original = selected?.branding ?: JSONObject()
    // Form fields reset whenever another tenant is selected or its branding changes.
    var storeName by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("storeName", selected?.companyName.orEmpty())) }
    var slug by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("slug")) }
    var applicationId by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("applicationId")) }
    var logoUrl by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("logoUrl")) }
    var heroUrl by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("heroImageUrl")) }
    var backgroundUrl by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("backgroundImageUrl")) }
    // These hex defaults fill the colour fields, and their swatches, for stores whose branding has
    // no colours set.
    var primary by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("primaryColor", "#16A992")) }
    var secondary by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("secondaryColor", "#2463EB")) }
    var accent by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("accentColor", "#E2981B")) }
    var highlight by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("highlightColor", "#7C3AED")) }
    // Must hold one of the keys in the variants list below for a segment to appear selected.
    var iconVariant by remember(selectedTenant, original.toString()) { mutableStateOf(original.optString("iconVariant", "multicolor")) }
    var allowGuest by remember(selectedTenant, original.toString()) { mutableStateOf(original.optBoolean("allowGuestCheckout", true)) }
    var allowRegistration by remember(selectedTenant, original.toString()) { mutableStateOf(original.optBoolean("customerRegistrationEnabled", true)) }
    var active by remember(selectedTenant, original.toString()) { mutableStateOf(original.optBoolean("active", true)) }

    // Builds the payload from the current field values, not from original, so every field is sent
    // even if it was not edited.
    fun save() {
        // Does nothing without a selection. The save button is also disabled in that case.
        val store = selected ?: return
        saving = true
        message = null
        scope.launch {
            runCatching {
                // Text fields are trimmed only in the payload, and the visible field values keep
                // their whitespace. The icon variant and the booleans are sent as they are.
                val payload = JSONObject().apply {
                    put("tenantId", store.tenantId)
                    put("storeName", storeName.trim())
                    put("slug", slug.trim())
                    put("applicationId", applicationId.trim())
                    put("logoUrl", logoUrl.trim())
                    put("heroImageUrl", heroUrl.trim())
                    put("backgroundImageUrl", backgroundUrl.trim())
                    put("primaryColor", primary.trim())
                    put("secondaryColor", secondary.trim())
                    put("accentColor", accent.trim())
                    put("highlightColor", highlight.trim())
                    put("iconVariant", iconVariant)
                    put("allowGuestCheckout", allowGuest)
                    put("customerRegistrationEnabled", allowRegistration)
                    put("active", active)
                }
                // The response body is not read. Only a thrown exception counts as failure.
                graph.apiClient.put("/api/v1/storefront/admin/stores", payload)
            }.onSuccess { message = "تم حفظ هوية متجر العميل بنجاح" }
                .onFailure { message = it.message ?: "تعذر حفظ هوية المتجر" }
            // Cleared before reloading, so the spinner stops even if the save failed.
            saving = false
            // Reloads after success and after failure alike. The fields then re-key to the
            // server's branding if its text has changed.
            reload()
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("مكتبة متاجر PELBEVEX") }) }) { pad ->
        if (loading && stores.isEmpty()) {
            PelbevexPageSkeleton(Modifier.fillMaxSize().padding(pad).padding(16.dp), PelbevexSkeletonPreset.FORM, 7)
            // Returns from the Scaffold content lambda so the form is not drawn under the
            // skeleton.
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.secondaryContainer.copy(alpha = .6f)) {
                Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("إدارة المتاجر المستقلة", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
                    Text("يتم إنشاء حساب العميل من واجهة المطور الرئيسية. من هنا تضبط هوية متجره فقط ليحمل شعار PELBEVEX أو الإعلان الآخر الذي يدفع رسم إدارته.", color = MaterialTheme.colorScheme.onSecondaryContainer)
                }
            }
            // Remembered at this spot in the Column, so the dropdown's open state survives
            // recompositions.
            var tenantMenu by remember { mutableStateOf(false) }
            // Toggles the menu on each anchor tap. Dismissing the menu or picking an item closes
            // it.
            ExposedDropdownMenuBox(expanded = tenantMenu, onExpandedChange = { tenantMenu = !tenantMenu }) {
                OutlinedTextField(
                    value = selected?.companyName.orEmpty(),
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().menuAnchor(),
                    readOnly = true,
                    leadingIcon = { Icon(Icons.Default.Store, null) },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = tenantMenu) },
                    label = { Text("اختر متجر العميل") },
                )
                // Picking an item changes selectedTenant, which re-keys every form field to that
                // store's branding.
                ExposedDropdownMenu(tenantMenu, { tenantMenu = false }) {
                    stores.forEach { store ->
                        DropdownMenuItem(text = { Text(store.companyName) }, onClick = { selectedTenant = store.tenantId; tenantMenu = false })
                    }
                }
            }
            // The tenant id and database key are shown for reference only and cannot be edited
            // here.
            if (selected != null) {
                Text("Tenant: ${selected.tenantId}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("قاعدة البيانات: ${selected.databaseKey}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("الهوية التي تديرها PELBEVEX", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
            AdminField(storeName, { storeName = it }, "اسم تطبيق/متجر العميل")
            AdminField(slug, { slug = it }, "المعرف العام للمتجر")
            AdminField(applicationId, { applicationId = it }, "معرف تطبيق Android (Application ID)")
            Text("يربط هذا المعرف نسخة التطبيق بهذا المشترك تلقائيًا عند التثبيت، بدون طلب رمز متجر من الزائر.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            AdminField(logoUrl, { logoUrl = it }, "شعار المتجر HTTPS")
            AdminField(heroUrl, { heroUrl = it }, "صورة الإعلان الرئيسية HTTPS")
            AdminField(backgroundUrl, { backgroundUrl = it }, "خلفية المتجر HTTPS")

            ColorAdminRow("أزرق مخضر", primary) { primary = it }
            ColorAdminRow("أزرق", secondary) { secondary = it }
            ColorAdminRow("كركمي", accent) { accent = it }
            ColorAdminRow("بنفسجي", highlight) { highlight = it }

            Text("نمط أيقونة التطبيق", fontWeight = FontWeight.Bold)
            // The first value of each pair is stored in iconVariant and sent to the server. The
            // second is only the visible label.
            val variants = listOf("multicolor" to "متعدد", "teal" to "مخضر", "blue" to "أزرق", "purple" to "بنفسجي", "cumin" to "كركمي")
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // itemShape(index, size) rounds only the outer ends of the first and last
                // segments.
                variants.forEachIndexed { index, pair ->
                    SegmentedButton(
                        selected = iconVariant == pair.first,
                        onClick = { iconVariant = pair.first },
                        shape = SegmentedButtonDefaults.itemShape(index, variants.size),
                        label = { Text(pair.second) },
                    )
                }
            }

            ToggleAdmin("السماح بالشراء كزائر", "يطبق على متجر هذا المشترك فقط.", allowGuest) { allowGuest = it }
            ToggleAdmin("إنشاء حسابات العملاء", "الحسابات تخص متجر هذا المشترك ولا تنتقل لمتجر عميل آخر.", allowRegistration) { allowRegistration = it }
            ToggleAdmin("تفعيل تطبيق المتجر", "إتاحة هذا المتجر المستقل للعملاء.", active) { active = it }

            // The colour is chosen by prefix: the save success message begins with "تم", so it
            // shows in primary colour. Every other message shows in error colour.
            message?.let { Text(it, color = if (it.startsWith("تم")) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error) }
            // Disabled while saving or loading, which stops a second PUT from starting before the
            // previous save and its reload have finished.
            Button(onClick = { save() }, modifier = Modifier.fillMaxWidth().height(54.dp), enabled = selected != null && !saving && !loading, shape = RoundedCornerShape(18.dp)) {
                // The spinner replaces the icon and label while saving, and the button keeps its
                // fixed height.
                if (saving) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else {
                    Icon(Icons.Default.Save, null)
                    Spacer(Modifier.width(8.dp))
                    Text("حفظ هوية متجر العميل")
                }
            }
            Text("عند إصدار التطبيق يكفي أن يكون PELBEVEX_STORE_APPLICATION_ID مطابقًا للقيمة أعلاه. ويمكن أيضًا تثبيت PELBEVEX_STORE_SLUG كربط صريح إضافي.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Adds bottom space the height of the navigation bar, so the last text can scroll
            // clear of it.
            Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
        }
    }
}

/**
 * Any exception while reading the array, such as an element that is not an object, turns the whole
 * result into an empty list rather than a partial one.
 */
internal fun parseStores(arr: JSONArray): List<ProvisionedStore> = runCatching {
    // Missing keys fall back to org.json's opt defaults: an empty string, false, or an empty
    // branding object.
    List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        ProvisionedStore(
            tenantId = o.optString("tenantId"),
            companyName = o.optString("companyName"),
            databaseKey = o.optString("databaseKey"),
            tenantActive = o.optBoolean("tenantActive"),
            branding = o.optJSONObject("branding") ?: JSONObject(),
        )
    }
}.getOrDefault(emptyList())

/**
 * A single-line, full-width text field shared by all the plain branding inputs.
 */
@Composable private fun AdminField(value: String, onValue: (String) -> Unit, label: String) {
    OutlinedTextField(value, onValue, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(16.dp))
}

/**
 * Shows a 48dp colour swatch next to the editable hex text. The swatch updates with each keystroke
 * through parseColor.
 */
@Composable private fun ColorAdminRow(label: String, value: String, onValue: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // While the text is not yet a valid colour, the swatch shows the theme primary colour
        // instead of failing.
        Surface(Modifier.size(48.dp), shape = RoundedCornerShape(12.dp), color = parseColor(value, MaterialTheme.colorScheme.primary)) {}
        OutlinedTextField(value, onValue, Modifier.weight(1f), label = { Text(label) }, singleLine = true, shape = RoundedCornerShape(14.dp))
    }
}

/**
 * A titled row with a switch. The caller owns the checked state and updates it through onChecked.
 */
@Composable private fun ToggleAdmin(title: String, subtitle: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .45f)) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Switch(checked, onChecked)
        }
    }
}

/**
 * Uses Android's parser after trimming. "#16A992" parses, while "16A992" without the "#" throws,
 * and the fallback is returned instead.
 */
private fun parseColor(raw: String, fallback: Color): Color = runCatching {
    Color(android.graphics.Color.parseColor(raw.trim()))
}.getOrDefault(fallback)
