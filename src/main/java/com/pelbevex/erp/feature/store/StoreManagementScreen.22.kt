/*
 * Lists store return requests loaded from "/returns", filters them by a status chip, and opens a
 * decision dialog for the tapped row. The selected return is held in `opened`. The dialog's
 * decision, note and refund fields are remembered per return object, so opening a different return
 * resets them. Confirming sends the decision through the `act` callback, along with a success
 * message and a callback that clears the selection. Users without manage rights, and returns that
 * are neither pending nor approved, get a read-only dialog whose button only closes it.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentReturn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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
import com.pelbevex.erp.feature.hr.hrNum
import com.pelbevex.erp.feature.purchases.pMoney
import org.json.JSONArray
import org.json.JSONObject

/*
 * Returns page: loads the return requests, filters them by status chip, lists them,
 * and shows a decision window for the selected return.
 */
@Composable
private fun StoreReturnsPage(
    api: StoreAdminApi,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit
) {
    val load = rememberStoreLoad("returns") { api.array("/returns").objects() }
    var chip by remember { mutableStateOf("الكل") }
    var opened by remember { mutableStateOf<JSONObject?>(null) }
    // The chip set is rebuilt only when `load.rows` changes, and its entries are derived from each
    // row's status label.
    val chips = remember(load.rows) { hrChips(load.rows) { returnStatusLabel(it.str("status")) } }
    // Filtering reruns on every recomposition by checking the current chip against each row's
    // status label.
    val shown = load.rows.filter { hrChipMatches(chip, returnStatusLabel(it.str("status"))) }
    Column(Modifier.fillMaxSize()) {
        StoreLoadState(load)
        HrListHeader("", {}, "", chips, hrChipLabel(chips, chip), { chip = hrChipKey(it) }, null)
        // The empty-list text stays blank while loading, so the "no returns" message does not show
        // before data arrives.
        HrList(shown, { it.str("returnId") }, if (load.loading) "" else "لا توجد طلبات إرجاع.") { r ->
            HrRow(
                r.str("customerName").ifBlank { r.str("orderNo") },
                "الطلب ${r.str("orderNo")} • ${r.str("reason")}",
                storeWhen(r.str("createdAt")),
                pMoney(r.optDouble("refundAmount", 0.0)),
                returnStatusLabel(r.str("status")),
                icon = Icons.Default.AssignmentReturn,
                onClick = { opened = r }
            )
        }
    }
    opened?.let { returnItem ->
        val status = returnItem.str("status")
        // A return without a "lines" array yields an empty list, so the estimate becomes 0.
        val lines = (returnItem.optJSONArray("lines") ?: JSONArray()).objects()
        // For example, lines of 2 × 15.5 and 1 × 4 give an estimate of 35.
        val estimate = lines.sumOf { it.optDouble("quantity", 0.0) * it.optDouble("unitPrice", 0.0) }
        // The default matches the first chip in `decisions`: refunded for an approved return,
        // approved otherwise.
        var decision by remember(returnItem) { mutableStateOf(if (status == "approved") "refunded" else "approved") }
        var note by remember(returnItem) { mutableStateOf(returnItem.str("decisionNote")) }
        // A stored refundAmount is used only when it is above 0. For example, a stored 0 with an
        // estimate of 35 seeds the field with 35 formatted by hrNum.
        var refund by remember(returnItem) { mutableStateOf((returnItem.optDouble("refundAmount", 0.0).takeIf { it > 0 } ?: estimate).hrNum()) }
        val actionable = canManage && status in setOf("pending", "approved")
        // A pending return can be approved or rejected, while an approved return can only move to
        // refunded.
        val decisions = if (status == "pending") listOf("approved" to "قبول", "rejected" to "رفض") else listOf("refunded" to "تم رد المبلغ")
        AccountingWindow(
            title = "إرجاع من الطلب ${returnItem.str("orderNo")}",
            onClose = { opened = null },
            actionLabel = if (actionable) "حفظ القرار" else "إغلاق",
            onConfirm = {
                if (!actionable) {
                    opened = null
                } else {
                    // An unparsable or negative amount falls back to the lines estimate
                    val amount = refund.trim().toDoubleOrNull()?.takeIf { it >= 0 } ?: estimate
                    // The retry runs inside the suspend block after the post, so the list reloads
                    // only once the decision has been sent.
                    act({ api.post("/returns/decide", JSONObject().put("returnId", returnItem.str("returnId")).put("status", decision).put("decisionNote", note.trim()).put("refundAmount", amount), JSONObject()); load.retry() }, "تم حفظ قرار الإرجاع.", { opened = null })
                }
            }
        ) {
            Text("${returnItem.str("customerName")} • ${returnStatusLabel(status)}")
            lines.forEach { line ->
                Text("${line.str("name")} × ${line.optDouble("quantity", 0.0).hrNum()} • ${pMoney(line.optDouble("unitPrice", 0.0))}")
            }
            // This shows the computed lines total, not the editable refund amount.
            Text(pMoney(estimate))
            if (actionable) {
                decisions.forEach { (key, label) ->
                    FilterChip(selected = decision == key, onClick = { decision = key }, label = { Text(label) })
                }
                OutlinedTextField(value = refund, onValueChange = { refund = it }, label = { Text("مبلغ الرد") })
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("ملاحظة") })
            }
        }
    }
}
