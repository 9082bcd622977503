/*
 * Loads the store's coupons through the admin API, filters them by a text query and a state chip,
 * and lists them as rows; users who can manage also get an editor window for new or existing
 * coupons. Rows come from rememberStoreLoad, while the query, chip, edited coupon and create flag
 * are local Compose state. The editor's fields are rebuilt from whichever coupon is being edited.
 * Saving posts the form through act, which closes the editor when it finishes.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.hr.HrList
import com.pelbevex.erp.feature.hr.HrListHeader
import com.pelbevex.erp.feature.hr.HrRow
import com.pelbevex.erp.feature.hr.hrChipKey
import com.pelbevex.erp.feature.hr.hrChipLabel
import com.pelbevex.erp.feature.hr.hrChipMatches
import com.pelbevex.erp.feature.hr.hrChips
import com.pelbevex.erp.feature.hr.hrInt
import com.pelbevex.erp.feature.hr.hrNum
import com.pelbevex.erp.feature.purchases.pMoney
import org.json.JSONArray
import org.json.JSONObject

// Coupon page of the store screen: loads the coupon list, applies the search and chip
// filters, shows the rows, and opens the coupon editor.
@Composable
private fun StoreCouponsPage(
    api: StoreAdminApi,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit
) {
    var document by remember { mutableStateOf(JSONObject()) }
    // The loader lambda is remembered per api instance, so a new api gives a new loader. A missing
    // "coupons" array maps to an empty list.
    val load = rememberStoreLoad("coupons", remember(api) {
        suspend {
            val doc = api.obj("/coupons")
            document = doc
            (doc.optJSONArray("coupons") ?: JSONArray()).objects().map {
                // Absent fields fall back to defaults: a blank kind becomes "percent", active
                // becomes true, and numbers become 0 or 0.0.
                Coupon(
                    it.str("code"),
                    it.str("title"),
                    it.str("kind").ifBlank { "percent" },
                    it.optDouble("value", 0.0),
                    it.optDouble("minimumSpend", 0.0),
                    it.optDouble("maximumDiscount", 0.0),
                    it.str("startsOn"),
                    it.str("endsOn"),
                    it.optInt("usageLimit"),
                    it.optBoolean("active", true),
                    it.optInt("used")
                )
            }
        }
    })
    var query by remember { mutableStateOf("") }
    // Holds the selected chip key, starting from the literal shown. hrChipMatches compares it with
    // each row's state.
    var chip by remember { mutableStateOf("الكل") }
    // The editor is open whenever editing is non-null or creating is true.
    var editing by remember { mutableStateOf<Coupon?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Chips are rebuilt only when the loaded rows change, and are taken from each row's state.
    val chips = remember(load.rows) { hrChips(load.rows) { it.state } }
    // The query is trimmed and matched without case against code and title joined by a space. So "
    // ab10 " matches code "AB10", and a query spanning both, such as "AB10 Sum", matches too.
    val shown = load.rows.filter {
        (query.isBlank() || "${it.code} ${it.title}".contains(query.trim(), ignoreCase = true)) &&
            hrChipMatches(chip, it.state)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        StoreLoadState(load)
        // When the user cannot manage, the create callback is passed as null.
        HrListHeader(
            query,
            { query = it },
            "ابحث بالرمز أو العنوان",
            chips,
            hrChipLabel(chips, chip),
            { chip = hrChipKey(it) },
            if (canManage) {
                { creating = true }
            } else {
                null
            },
            "كوبون"
        )
        // The empty text is blank while loading. It differs between having no coupons at all and
        // having coupons that the search or chip hides.
        HrList(
            shown,
            { it.code },
            if (load.loading) {
                ""
            } else if (load.rows.isEmpty()) {
                "لا توجد كوبونات بعد."
            } else {
                "لا يوجد كوبون بهذا البحث أو الفلتر."
            },
            { }
        ) { c ->
            HrRow(
                c.code,
                c.title.ifBlank { if (c.kind == "amount") "خصم مبلغ" else "خصم نسبة" },
                buildString {
                    // Minimum spend appears only when above zero, and the limit only when above
                    // zero. With minimum 50, used 3 and limit 10, this reads as minimum 50 then
                    // "used 3 of 10".
                    if (c.minimum > 0.0) {
                        append("حد أدنى " + pMoney(c.minimum) + " • ")
                    }
                    append("استُخدم " + hrInt(c.used) + (if (c.limit > 0) " من " + hrInt(c.limit) else ""))
                    if (c.endsOn.isNotBlank()) {
                        // Only the first ten characters of the end value are shown, the same cut
                        // the editor applies.
                        append(" • حتى " + c.endsOn.take(10))
                    }
                },
                if (c.kind == "amount") pMoney(c.value) else hrNum(c.value) + "%",
                c.state,
                icon = Icons.Default.ConfirmationNumber,
                onClick = if (canManage) {
                    { editing = c }
                } else {
                    null
                }
            )
        }
    }

    if (creating || editing != null) {
        val source = editing
        // Each field is keyed on source, so opening a different coupon resets the form. A new
        // coupon starts as percent, active, with a blank value and "0" for minimum, maximum and
        // limit.
        var code by remember(source) { mutableStateOf(source?.code ?: "") }
        var title by remember(source) { mutableStateOf(source?.title ?: "") }
        var kind by remember(source) { mutableStateOf(source?.kind ?: "percent") }
        var value by remember(source) { mutableStateOf(source?.value?.let { hrNum(it) } ?: "") }
        var minimum by remember(source) { mutableStateOf(source?.minimum?.let { hrNum(it) } ?: "0") }
        var maximum by remember(source) { mutableStateOf(source?.maximum?.let { hrNum(it) } ?: "0") }
        var starts by remember(source) { mutableStateOf(source?.startsOn?.take(10) ?: "") }
        var ends by remember(source) { mutableStateOf(source?.endsOn?.take(10) ?: "") }
        var limit by remember(source) { mutableStateOf(source?.limit?.toString() ?: "0") }
        var active by remember(source) { mutableStateOf(source?.active ?: true) }
        var error by remember { mutableStateOf<String?>(null) }

        AccountingWindow(
            if (source == null) "كوبون جديد" else "الكوبون " + source.code,
            {
                // Dismissing clears both flags, so the editor closes whether it was creating or
                // editing.
                editing = null
                creating = false
            },
            "حفظ الكوبون",
            onConfirm = {
                if (code.isBlank()) {
                    error = "أدخل رمز الكوبون."
                } else {
                    error = null
                    val body = JSONObject()
                        .put("code", code.trim())
                        .put("title", title.trim())
                        .put("kind", kind)
                        .put("value", value.toDoubleOrNull() ?: 0.0)
                        .put("minimumSpend", minimum.toDoubleOrNull() ?: 0.0)
                        .put("maximumDiscount", maximum.toDoubleOrNull() ?: 0.0)
                        .put("startsOn", starts.trim())
                        .put("endsOn", ends.trim())
                        .put("usageLimit", limit.toIntOrNull() ?: 0)
                        .put("active", active)
                    // New and edited coupons are posted to the same path. The lambda that closes
                    // the editor is handed to act along with the success text.
                    act({ api.post("/coupons", body) }, "تم حفظ الكوبون.") {
                        editing = null
                        creating = false
                    }
                }
            }
        ) {
            OutlinedTextField(value = code, onValueChange = { code = it }, label = { Text("الرمز") })
            OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("العنوان") })
            Row {
                Text("خصم بمبلغ ثابت")
                // The switch is on only for "amount", and turning it off stores "percent".
                Switch(
                    checked = kind == "amount",
                    onCheckedChange = { kind = if (it) "amount" else "percent" }
                )
            }
            OutlinedTextField(value = value, onValueChange = { value = it }, label = { Text("القيمة") })
            OutlinedTextField(value = minimum, onValueChange = { minimum = it }, label = { Text("الحد الأدنى للشراء") })
            OutlinedTextField(value = maximum, onValueChange = { maximum = it }, label = { Text("أقصى خصم") })
            OutlinedTextField(value = starts, onValueChange = { starts = it }, label = { Text("يبدأ في") })
            OutlinedTextField(value = ends, onValueChange = { ends = it }, label = { Text("ينتهي في") })
            OutlinedTextField(value = limit, onValueChange = { limit = it }, label = { Text("حد الاستخدام") })
            Row {
                Text("نشط")
                Switch(checked = active, onCheckedChange = { active = it })
            }
            // A validation message appears below the fields until a save attempt passes the code
            // check.
            error?.let { Text(it) }
        }
    }
}
