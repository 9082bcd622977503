/*
 * Loads a tenant's store identity (store name, launcher label, Google Play title and short
 * description) from the storefront API, shows a preview of the phone icon and Play card, and lets
 * managers edit and save it. The effect keyed on tenant runs a GET and hands the JSON to
 * applyIdentity, which fills the four field states and the saved snapshot. The edit toggle
 * restores the fields from that snapshot on cancel. The save button launches saveAppIdentity,
 * which PUTs to the same path and refreshes the snapshot on success. The helpers receive the
 * composable's remembered MutableState objects and change its UI state directly.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * قسم هوية المتجر داخل لوحة الإعدادات.
 *
 * الحقول:
 * - storeName  : الاسم التجاري للمتجر.
 * - appLabel   : الاسم الذي يظهر تحت أيقونة التطبيق على شاشة الهاتف.
 * - playTitle  : اسم التطبيق في Google Play.
 * - playShort  : الوصف القصير الظاهر في Google Play.
 */
@Composable
fun StoreAppIdentitySection(
    graph: AppGraph,
    tenant: String,
    companyName: String,
    canManage: Boolean,
) {
    // Tied to this composition, so a save still running is cancelled if the section leaves the
    // screen.
    val scope = rememberCoroutineScope()
    // Stays false until the fetch ends (success or failure), or until a blank tenant is seen, and
    // hides the edit button until then.
    val loaded = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // Only selects the message color: error on a failed save, primary otherwise.
    val failed = remember { mutableStateOf(false) }

    // الحقول المُدخلة — تُملأ من الخادم عند الفتح.
    val storeName = remember { mutableStateOf("") }
    val appLabel = remember { mutableStateOf("") }
    val playTitle = remember { mutableStateOf("") }
    val playShort = remember { mutableStateOf("") }
    // آخر قيم محمّلة أو محفوظة — تُستخدم لاستعادة الحقول عند إلغاء التعديل.
    val saved = remember { mutableStateOf(listOf("", "", "", "")) }
    val iconEditing = remember { mutableStateOf(false) }

    // Used by both the GET and the PUT. The tenant is form-encoded, so a tenant "a b/c" becomes
    // "/api/v1/storefront/tenant/a+b%2Fc/app-identity".
    val path = "/api/v1/storefront/tenant/" +
        URLEncoder.encode(tenant, StandardCharsets.UTF_8.name()) + "/app-identity"

    // Runs again whenever tenant changes, and each run overwrites the fields with the new tenant's
    // data.
    LaunchedEffect(tenant) {
        // No request is made for a blank tenant, so the fields keep their current values, which
        // are empty on first load.
        if (tenant.isBlank()) {
            loaded.value = true
            return@LaunchedEffect
        }
        // runCatching turns any exception from the request or the body read into a failed result,
        // so the effect always reaches loaded = true.
        val result = runCatching { graph.apiClient.get(path).body }
        result.onSuccess { o -> applyIdentity(storeName, appLabel, playTitle, playShort, saved, o) }
        result.onFailure {
            // عند الفشل: يُستخدم اسم الشركة.
            storeName.value = companyName
            appLabel.value = companyName
            playTitle.value = companyName
            playShort.value = ""
            saved.value = listOf(storeName.value, appLabel.value, playTitle.value, playShort.value)
        }
        loaded.value = true
    }

    StoreSettingsSection(
        title = "اسم المتجر",
        icon = Icons.Default.Storefront,
        trailing = {
            if (canManage && loaded.value && !saving.value) {
                // When leaving edit mode, this reverts unsaved typing from the snapshot before
                // flipping the flag. Entering edit mode changes no field.
                TextButton(onClick = {
                    if (editing.value) {
                        storeName.value = saved.value[0]
                        appLabel.value = saved.value[1]
                        playTitle.value = saved.value[2]
                        playShort.value = saved.value[3]
                    }
                    editing.value = !editing.value
                    message.value = null
                }) {
                    // The label follows the current mode: "إلغاء" while editing, "تعديل"
                    // otherwise.
                    Text(if (editing.value) "إلغاء" else "تعديل", fontWeight = FontWeight.Bold)
                }
            }
        },
        content = {
            // معاينة: كيف سيظهر تحت الأيقونة وفي قائمة Google Play.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // أيقونة التطبيق والاسم تحتها
                Column(
                    Modifier.width(82.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(16.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        // Picks the icon letter from appLabel, or from storeName when appLabel is
                        // blank. For appLabel "" and storeName "  Nour" this trims to "Nour" and
                        // shows "N". A fully blank result shows "م".
                        val initial = appLabel.value.ifBlank { storeName.value }.trim().take(1).ifBlank { "م" }
                        Text(initial, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The label under the icon has the same fallback chain as the read-only view:
                    // appLabel, then storeName, then a placeholder.
                    Text(
                        appLabel.value.ifBlank { storeName.value }.ifBlank { "اسم متجرك" },
                        fontSize = 11.5.sp, textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis, maxLines = 1
                    )
                    Text("في الهاتف", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
                }

                // معاينة بطاقة Google Play
                Surface(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Google Play", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.5.sp)
                        // The Play title falls back to storeName and then to the placeholder. The
                        // short description falls back only to its own hint text.
                        Text(
                            playTitle.value.ifBlank { storeName.value }.ifBlank { "اسم متجرك" },
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis, maxLines = 1
                        )
                        Text(
                            playShort.value.ifBlank { "وصف قصير يظهر تحت اسم التطبيق" },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp, overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }

            if (canManage && loaded.value) TextButton(onClick = { iconEditing.value = !iconEditing.value }) { Text("تغيير الأيقونة") }
            if (iconEditing.value) StoreAppIconEditor(graph, path, storeName.value)

            if (editing.value) {
                // The caps are 50, 30, 30 and 80 characters. IdentityField cuts any input longer
                // than its cap.
                IdentityField("اسم المتجر", storeName.value, 50, "يظهر للناس داخل المتجر وفي الطلبات والرسائل.", { storeName.value = it })
                IdentityField("الاسم تحت أيقونة التطبيق", appLabel.value, 30, "الأفضل 12 حرفًا أو أقل حتى يظهر كاملًا.", { appLabel.value = it })
                IdentityField("اسم التطبيق في Google Play", playTitle.value, 30, "حتى 30 حرفًا.", { playTitle.value = it })
                IdentityField("الوصف القصير في Google Play", playShort.value, 80, "حتى 80 حرفًا.", { playShort.value = it })
                // Copies the store name into the label and the Play title, cut to 30 to match
                // those fields' caps. A 40-character name gives its first 30 characters. playShort
                // is left unchanged.
                TextButton(onClick = {
                    appLabel.value = storeName.value.take(30)
                    playTitle.value = storeName.value.take(30)
                }) { Text("تعبئة الحقول من «اسم المتجر»") }
                // The trimmed name needs at least 2 characters: " a " trims to "a" and keeps the
                // button disabled. Including saving also stops a second PUT while one is running.
                val canSave = canManage && !saving.value && storeName.value.trim().length >= 2
                // Values are sent exactly as typed, without trimming. The request runs in the
                // composition scope, off the click handler.
                Button(
                    onClick = { scope.launch { saveAppIdentity(saving, graph, path, storeName, appLabel, playTitle, playShort, saved, editing, failed, message) } },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = canSave,
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // The spinner is drawn while saving is true.
                    if (saving.value) { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                    Text("حفظ اسم المتجر", fontWeight = FontWeight.Bold)
                }
            } else {
                // The read-only view uses the same storeName fallbacks as the preview, so blank
                // fields show the name the app would use. A blank short description shows a dash.
                StoreReadOnlyField("اسم المتجر", storeName.value)
                StoreReadOnlyField("الاسم تحت أيقونة التطبيق", appLabel.value.ifBlank { storeName.value })
                StoreReadOnlyField("اسم التطبيق في Google Play", playTitle.value.ifBlank { storeName.value })
                StoreReadOnlyField("الوصف القصير في Google Play", playShort.value.ifBlank { "—" }, true, true)
            }

            message.value?.let { status ->
                val color = if (failed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                // The message is set only by saveAppIdentity and cleared when edit mode is toggled
                // or a new save starts.
                Text(status, color = color, style = MaterialTheme.typography.bodySmall)
            }
        }
    )
}

/**
 * Fills the four fields from the server JSON; org.json optString yields "" for a missing key. The
 * snapshot is then built from the values just set, so cancelling an edit returns to exactly what
 * the server sent.
 */
private fun applyIdentity(
    storeName: MutableState<String>, appLabel: MutableState<String>,
    playTitle: MutableState<String>, playShort: MutableState<String>,
    saved: MutableState<List<String>>, o: JSONObject
) {
    storeName.value = o.optString("storeName")
    appLabel.value = o.optString("appLabel")
    playTitle.value = o.optString("playTitle")
    playShort.value = o.optString("playShortDescription")
    saved.value = listOf(storeName.value, appLabel.value, playTitle.value, playShort.value)
}

private suspend fun saveAppIdentity(
    saving: MutableState<Boolean>, graph: AppGraph, path: String,
    storeName: MutableState<String>, appLabel: MutableState<String>,
    playTitle: MutableState<String>, playShort: MutableState<String>,
    saved: MutableState<List<String>>, editing: MutableState<Boolean>,
    failed: MutableState<Boolean>, message: MutableState<String?>
) {
    // Setting saving first disables the save button and hides the edit toggle until the request
    // ends.
    saving.value = true
    message.value = null
    val body = JSONObject()
        .put("storeName", storeName.value)
        .put("appLabel", appLabel.value)
        .put("playTitle", playTitle.value)
        .put("playShortDescription", playShort.value)
    // The JSON keys match the ones applyIdentity reads, with playShort stored under
    // "playShortDescription".
    runCatching { graph.apiClient.put(path, body) }
        .onSuccess {
            // The snapshot becomes the values just sent, so a later cancel reverts to them. On
            // failure, edit mode and the typed values stay as they are, so the user can retry.
            saved.value = listOf(storeName.value, appLabel.value, playTitle.value, playShort.value)
            editing.value = false
            failed.value = false
            message.value = "تم حفظ اسم المتجر."
        }
        .onFailure {
            failed.value = true
            message.value = "تعذّر الحفظ."
        }
    // Reached on both outcomes, because runCatching does not rethrow.
    saving.value = false
}

/**
 * Wraps an outlined text field that keeps its value within max characters. Pasting 35 characters
 * into a field capped at 30 keeps only the first 30. The supporting line adds a live count such as
 * "12/30" after the hint. A field is single-line when max is 50 or less, so only the 80-character
 * short description can wrap.
 */
@Composable
private fun IdentityField(label: String, value: String, max: Int, hint: String, onValue: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onValue(it.take(max)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        supportingText = { Text("$hint  ${value.length}/$max") },
        singleLine = max <= 50,
        shape = RoundedCornerShape(14.dp)
    )
}

/*
 * Saves a store's naming fields to the server and reflects the outcome in Compose state holders.
 * The trimmed fields are posted, the response body goes to applySavedIdentity, and then the
 * editing, failed and message states are updated.
 */
private suspend fun saveStoreAppIdentity(
    saving: MutableState<Boolean>,
    graph: AppGraph,
    path: String,
    storeName: MutableState<String>,
    appLabel: MutableState<String>,
    playTitle: MutableState<String>,
    playShort: MutableState<String>,
    saved: MutableState<List<String>>,
    editing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Saving stays true for the whole request, because runCatching absorbs the error.
    saving.value = true
    runCatching {
        // Text fields are sent trimmed, and companyName, applicationId and slug always go as empty
        // strings; for example, a label of "  " with a store name of " Shop " sends "Shop".
        graph.apiClient.post(
            path = path,
            body = JSONObject()
                .put("storeName", storeName.value.trim())
                // Blank app label and Play title fall back to the store name.
                .put("appLabel", appLabel.value.trim().ifBlank { storeName.value.trim() })
                .put("playTitle", playTitle.value.trim().ifBlank { storeName.value.trim() })
                .put("playShortDescription", playShort.value.trim())
                .put("companyName", "")
                .put("applicationId", "")
                .put("slug", "")
        ).body
    }.onSuccess { body ->
        applyIdentity(storeName, appLabel, playTitle, playShort, saved, body as JSONObject)
        // A success closes edit mode and clears any earlier failure flag.
        editing.value = false
        failed.value = false
        message.value = "\u062d\u064f\u0641\u0638 \u0627\u0633\u0645 \u0645\u062a\u062c\u0631\u0643. \u064a\u0638\u0647\u0631 \u0641\u064a \u0627\u0644\u0645\u062a\u062c\u0631 \u0627\u0644\u0622\u0646\u060c \u0648\u0641\u064a \u0627\u0644\u0647\u0627\u062a\u0641 \u0648Google Play \u0645\u0639 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u0642\u0627\u062f\u0645 \u0645\u0646 \u062a\u0637\u0628\u064a\u0642 \u0645\u062a\u062c\u0631\u0643."
    }.onFailure { error ->
        failed.value = true
        // Uses the exception's own text, or a fixed fallback when it is null.
        message.value = error.message ?: "\u062a\u0639\u0630\u0631 \u062d\u0641\u0638 \u0627\u0633\u0645 \u0627\u0644\u0645\u062a\u062c\u0631."
    }
    // Runs after either branch.
    saving.value = false
}
