/*
 * Lists store messages loaded from the "/messages" endpoint, filters them by kind, opens a detail
 * dialog that can republish a message, and shows a form that posts a new one. StoreMessagesPage
 * holds all the state. messageForm holds none: it only renders fields and passes edits back
 * through callbacks. Both server calls go through the caller's act callback. Each completion block
 * closes its dialog and then reloads the list so it matches the server.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingTextField
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import org.json.JSONObject

@Composable
private fun StoreMessagesPage(api: StoreAdminApi, canManage: Boolean, act: (suspend () -> Unit, String, () -> Unit) -> Unit) {
    val load = rememberStoreLoad("messages") { objects(api.array("/messages")) }
    var creating by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<JSONObject?>(null) }
    // Any kind missing from this map falls back to "إعلان" in the chips, the filter and the badge.
    // For example, a kind "promo" is listed and filtered as an announcement.
    val kindLabel = mapOf("announcement" to "إعلان", "offer" to "عرض", "news" to "خبر", "order" to "طلب")
    val audienceLabel = mapOf("all" to "الجميع", "registered" to "المسجّلون", "guest" to "الزوار", "customer" to "عميل محدد")
    // شريط التصنيف (الكل/إعلان/عرض/خبر/طلب) يصفّي حسب نوع الرسالة.
    var chip by remember { mutableStateOf("الكل") }
    val rows = load.rows
    // The chips are rebuilt only when rows changes. The filter on the next line runs on every
    // recomposition, so picking a chip applies at once. Both lines must use the same fallback
    // label, or some rows would match no chip.
    val chips = remember(rows) { hrChips(load.rows) { kindLabel[it.str("kind")] ?: "إعلان" } }
    val shown = rows.filter { hrChipMatches(chip, kindLabel[it.str("kind")] ?: "إعلان") }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        // The status arguments are blank because this header serves only as the kind filter and
        // the add button. When canManage is false, onAdd is null, so no create action is passed.
        HrListHeader(status = "", onStatus = {}, statusLabel = "", statusOptions = chips, statusValue = hrChipLabel(chips, chip), onStatusPicked = { chip = hrChipKey(it) }, onAdd = if (canManage) ({ creating = true }) else null, addLabel = "رسالة")
        // Rows are keyed by messageId. The empty text stays blank while loading so "no messages"
        // does not show before the data arrives.
        HrList(shown, { it.str("messageId") }, if (load.loading) "" else "لا توجد رسائل مرسلة بعد.", { }) { m ->
            HrRow(
                title = m.str("title"),
                subtitle = m.str("body"),
                meta = "${audienceLabel[m.str("audience")] ?: "الجميع"}${if (m.str("city").isBlank()) "" else " • ${m.str("city")}"} • ${storeWhen(m.str("createdAt"))}",
                badge = kindLabel[m.str("kind")] ?: "إعلان",
                icon = Icons.Default.Campaign,
            ) { opened = m }
        }
    }
    // The dialog exists only while opened is non-null, and every dismiss path sets it back to
    // null. For expiresAt, take(10) keeps the first ten characters of the timestamp, which is its
    // yyyy-mm-dd date part.
    opened?.let { m ->
        AlertDialog(
            onDismissRequest = { opened = null },
            title = { Text(m.str("title")) },
            text = { Text(m.str("body") + if (m.str("expiresAt").isBlank()) "" else "\n\nتنتهي: ${m.str("expiresAt").take(10)}") },
            confirmButton = { TextButton(onClick = { opened = null }) { Text("إغلاق") } },
            dismissButton = {
                if (canManage) TextButton(onClick = {
                    act({ api.post("/messages/${m.str("messageId")}/send", JSONObject()) }, "تم نشر الرسالة") {
                        // The dialog is closed before reload so it does not keep showing the
                        // message that was just sent.
                        opened = null
                        load.reload()
                    }
                }) { Text("نشر الآن") }
            },
        )
    }
    // These remembered values live inside the if block. When creating turns false they leave the
    // composition, so the next form opens empty with the default kind, action and audience.
    if (creating) {
        var title by remember { mutableStateOf("") }
        var body by remember { mutableStateOf("") }
        var kind by remember { mutableStateOf("announcement") }
        var target by remember { mutableStateOf("") }
        var action by remember { mutableStateOf("none") }
        var audience by remember { mutableStateOf("all") }
        var city by remember { mutableStateOf("") }
        var image by remember { mutableStateOf("") }
        var expires by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        val actionLabels = mapOf("none" to "بدون", "deals" to "صفحة العروض", "product" to "منتج", "category" to "قسم", "url" to "رابط")
        AccountingWindow("رسالة للمستخدمين", { creating = false }, "إرسال الرسالة", saving = false, readOnly = false, onSave = {
            error = when {
                title.isBlank() -> "title_required"
                body.isBlank() -> "body_required"
                else -> null
            }
            if (error == null) {
                act({
                    // Every field is posted even when empty, and expires is sent exactly as typed.
                    api.post("/messages", JSONObject().put("title", title).put("body", body).put("kind", kind).put("image", image).put("actionType", action).put("actionTarget", target).put("audience", audience).put("city", city).put("expiresAt", expires))
                }, "تم إرسال الرسالة") {
                    creating = false
                    load.reload()
                }
            }
        }) {
            // Changing the action clears target, so a product id is not carried over as a URL.
            // Changing the audience clears city in the same way.
            messageForm(kindLabels = kindLabel, kind = kind, onKind = { kind = it }, title = title, onTitle = { title = it }, body = body, onBody = { body = it }, image = image, onImage = { image = it }, actionLabels = actionLabels, action = action, onAction = { action = it; target = "" }, target = target, onTarget = { target = it }, audienceLabels = audienceLabel, audience = audience, onAudience = { audience = it; city = "" }, city = city, onCity = { city = it }, expires = expires, onExpires = { expires = it }, error = error, onError = { error = null })
        }
    }
}

/** نموذج الرسالة. */
@Composable
private fun ColumnScope.messageForm(
    kindLabels: Map<String, String>, kind: String, onKind: (String) -> Unit,
    title: String, onTitle: (String) -> Unit, body: String, onBody: (String) -> Unit,
    image: String, onImage: (String) -> Unit,
    actionLabels: Map<String, String>, action: String, onAction: (String) -> Unit, target: String, onTarget: (String) -> Unit,
    audienceLabels: Map<String, String>, audience: String, onAudience: (String) -> Unit, city: String, onCity: (String) -> Unit,
    expires: String, onExpires: (String) -> Unit, error: String?, onError: () -> Unit,
) {
    // The sections render top to bottom. A field shows an error only when error equals that
    // field's code.
    AccountingSection("النوع") { ChipGroup(kindLabels, kind, onKind) }
    AccountingSection("المحتوى") {
        AccountingTextField(title, onTitle, "العنوان", error = if (error == "title_required") "العنوان مطلوب" else null)
        AccountingTextField(body, onBody, "النص", singleLine = false, error = if (error == "body_required") "النص مطلوب" else null)
        AccountingTextField(image, onImage, "رابط صورة اختياري")
    }
    AccountingSection("الإجراء عند الضغط") {
        ChipGroup(actionLabels, action, onAction)
        // Only product and category get a picker and url gets a free text field. "none" and
        // "deals" show no target input.
        if (action == "product") TargetPicker("product", target, onTarget)
        if (action == "category") TargetPicker("category", target, onTarget)
        if (action == "url") AccountingTextField(target, onTarget, "الرابط الخارجي", error = if (error == "invalid_store_url") "رابط غير مسموح" else null)
    }
    AccountingSection("الجمهور") {
        ChipGroup(audienceLabels, audience, onAudience)
        // The client picker appears only for the customer audience, and its value is kept in city.
        if (audience == "customer") PartnerPicker("clients", city, onCity)
    }
    AccountingSection("متقدم") {
        // The expiry date is optional free text in the yyyy-mm-dd form shown in the label.
        AccountingTextField(expires, onExpires, "ينتهي في — yyyy-mm-dd (اختياري)", error = if (error == "invalid_expires_at") "تاريخ غير صالح" else null)
    }
}
