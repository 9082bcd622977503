/*
 * The brand kit: the company's visual identity (name, tagline, logo, colours, contact lines, tax
 * and registration numbers, bank accounts) kept as the DesignBrandKits record with key "brand".
 * Designs, profiles and printed documents read it. Edits mark the kit dirty; saving stores the
 * record, and the brand guide can be shared as text.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.BrandKit
import com.pelbevex.erp.data.model.SyncedRecord
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Marks the kit edited and bumps the version its readers recompose on. */
internal fun MutableState<Boolean>.changed(version: MutableIntState) {
    // The flag stays true until a successful save in BrandKitScreen sets it back to false, and the
    // save button is enabled only while it is true.
    value = true
    // The kit is a plain JSONObject that is edited in place, so Compose cannot see the edits.
    // BrandKitScreen reads version.intValue inside its column, and bumping it here makes that
    // column recompose and redraw the logo box and swatches with the new values.
    version.intValue++
}

/**
 * Delegates straight to changed, with the same effect on both states.
 */
internal fun brandKitScreenChanged(dirty: MutableState<Boolean>, version: MutableIntState) = dirty.changed(version)

/** A picked logo as base64 PNG of at most 512 px, kept transparent. */
internal fun encodeLogo(context: Context, uri: Uri): String = DesignImages.encode(context, uri, 512, true)

/**
 * Any exception thrown while encoding is caught and returned as null, so callers get null instead
 * of a crash and must treat it as a failed pick.
 */
internal fun encodeBrandLogo(context: Context, uri: Uri): String? = runCatching { encodeLogo(context, uri) }.getOrNull()

/**
 * Another entry point with the same null-on-failure result as encodeBrandLogo.
 */
internal fun encodeBrandKitLogo(context: Context, uri: Uri): String? = encodeBrandLogo(context, uri)

/** The brand guide as text: identity, colours, contact and banks, through the share sheet. */
internal fun shareBrandGuide(context: Context, data: JSONObject) {
    // optString returns an empty string for a missing key, so an absent company name still gives a
    // heading line.
    val text = buildString {
        appendLine("دليل الهوية — ${data.optString("Company")}")
        // The tagline line is written only when the tagline is not blank.
        data.optString("Tagline").takeIf { it.isNotBlank() }?.let { appendLine(it) }
        appendLine()
        // The four colours and the font are always written, even when empty, and leave a label
        // with nothing after it.
        listOf("Primary" to "اللون الأساسي", "Secondary" to "اللون الثانوي", "Accent" to "لون التمييز", "Ink" to "لون النص", "Font" to "الخط")
            .forEach { (k, label) -> appendLine("$label: ${data.optString(k)}") }
        appendLine()
        // Contact and registration lines are dropped when blank, so a kit with only a phone number
        // yields one line here.
        listOf("Phone" to "الهاتف", "Email" to "البريد", "Website" to "الموقع", "Address" to "العنوان", "TaxNumber" to "الرقم الضريبي", "CommercialReg" to "السجل التجاري")
            .filter { data.optString(it.first).isNotBlank() }.forEach { (k, label) -> appendLine("$label: ${data.optString(k)}") }
        // Writes one line per bank account from BrandKit.banks, with the bank name followed by its
        // IBAN.
        BrandKit.banks(data).forEach { appendLine("${it.bank}: ${it.iban}") }
    }
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
    context.startActivity(Intent.createChooser(send, "دليل الهوية").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Each pair is a JSON key in the kit data and its field label. The list order is the on-screen
 * order of the text fields.
 */
private val BrandFields = listOf(
    "Company" to "اسم الشركة", "Tagline" to "الشعار النصي", "Primary" to "اللون الأساسي (#RRGGBB)",
    "Secondary" to "اللون الثانوي", "Accent" to "لون التمييز", "Ink" to "لون النص على الأساسي", "Font" to "الخط",
    "Phone" to "الهاتف", "Email" to "البريد", "Website" to "الموقع", "Address" to "العنوان", "Social" to "حسابات التواصل",
    "TaxNumber" to "الرقم الضريبي", "CommercialReg" to "السجل التجاري",
)

/**
 * A hex string that android's parseColor rejects throws IllegalArgumentException, which is caught
 * here. For example, "#1A73E8" gives that colour, while a typo such as "#1A73" is drawn as gray.
 */
private fun parseColor(hex: String): Color = runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(Color.Gray)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandKitScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // Without a user, the tenant is empty and the save button stays disabled.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // peekSnapshot gives whatever is already at hand, possibly null, so the first frame can render
    // before the cached snapshot loads.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    LaunchedEffect(tenant) {
        // A failing cache read is ignored, and observing still starts. Every emitted snapshot then
        // replaces the current one for as long as the tenant stays the same.
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // This is empty while no snapshot has arrived yet.
    val rows = snapshot?.records?.rows(BrandKit.TABLE).orEmpty()
    // Keyed on the stored brand row's UpdatedAt, so the kit object is rebuilt only when a row with
    // a different stamp arrives, as after a save or a sync. That rebuild drops unsaved in-place
    // edits. With no stored kit, an empty kit named after the user's company is used.
    val data = remember(rows.firstOrNull { it.key == BrandKit.KEY }?.get("UpdatedAt")) { BrandKit.of(rows) ?: BrandKit.empty(user?.companyName.orEmpty()) }
    val dirty = remember { mutableStateOf(false) }
    val version = remember { mutableIntStateOf(0) }
    // A cancelled pick returns a null uri and does nothing. Otherwise loadBrandKitLogo runs in the
    // screen scope with the current kit object and the dirty and version states.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { loadBrandKitLogo(data, snackbar, context, uri, dirty, version) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("الهوية البصرية") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
                actions = { IconButton(onClick = { scope.launch { BrandKitShareTask(context, data).share() } }) { Icon(Icons.Default.Share, "مشاركة") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Reading the counter here subscribes this column to it, so every changed call makes
            // it recompose.
            version.intValue
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // When there is no decodable logo, the box shows only the primary colour.
                val logo = DesignImages.decode(data.optString("Logo"))
                Box(Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(parseColor(data.optString("Primary")))) {
                    if (logo != null) Image(logo.asImageBitmap(), contentDescription = "الشعار", modifier = Modifier.fillMaxSize())
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedButton(onClick = { picker.launch("image/*") }) { Text("اختيار الشعار") }
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // These are swatches for the four colour keys. An unparsable value is
                        // shown as gray.
                        listOf("Primary", "Secondary", "Accent", "Ink").forEach { k -> Box(Modifier.size(24.dp).clip(RoundedCornerShape(6.dp)).background(parseColor(data.optString(k)))) }
                    }
                }
            }
            BrandFields.forEach { (key, label) ->
                var v by remember(data, key) { mutableStateOf(data.optString(key)) }
                // v is remembered per kit object and key, so the field resets to the stored value
                // when the kit is rebuilt. Each keystroke writes into the kit and marks it dirty.
                // Only Address may span several lines.
                OutlinedTextField(v, { v = it; data.put(key, it); dirty.changed(version) }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = key != "Address")
            }
            // The existing brand row is reused, so its key and other fields are kept, and a new
            // one is created under BrandKit.KEY only when none is stored. Data holds the whole kit
            // as a JSON string, and a blank company name falls back to a default record name.
            Button(enabled = dirty.value && tenant.isNotEmpty(), onClick = {
                val base = rows.firstOrNull { it.key == BrandKit.KEY } ?: SyncedRecord.create(BrandKit.TABLE, BrandKit.KEY)
                val record = base.with("Name", data.optString("Company").ifBlank { "الهوية" }).with("Data", data.toString()).with("UpdatedAt", SyncedRecord.nowStamp())
                scope.launch {
                    runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }
                        .onSuccess { snapshot = it; dirty.value = false; ProfileArt.forgetLogo(); snackbar.showSnackbar("حُفظت الهوية.") }
                        .onFailure { snackbar.showSnackbar(it.message ?: "تعذر الحفظ.") }
                }
            }) { Text("حفظ الهوية") }
        }
    }
}

