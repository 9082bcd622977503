/*
 * Renders a store's view of one customer return, read from a JSON record, into a Compose column.
 * The caller passes the parsed record, its item lines, a precomputed item value and the decision
 * options as key/label pairs. The three MutableState holders belong to the caller and are only
 * written here, so the chosen decision, refund text and note survive recomposition and stay
 * readable by the caller.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.hr.HrChoice
import com.pelbevex.erp.feature.hr.HrTextField
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.pQty
import org.json.JSONObject

// Body of the return detail window: customer info, returned lines with their value,
// and either the decision form or the store's earlier reply.
@Composable
private fun ColumnScope.storeReturnsContent(
    canDecide: Boolean,
    r: JSONObject,
    status: String,
    items: List<JSONObject>,
    itemsValue: Double,
    decisions: List<Pair<String, String>>,
    decisionState: MutableState<String>,
    refundState: MutableState<String>,
    noteState: MutableState<String>,
) {
    AccountingSection {
        Text(str(r, "customerName"), color = purchaseInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (str(r, "customerPhone").isNotBlank()) Text(str(r, "customerPhone"), color = purchaseMuted, fontSize = 13.sp)
        Text("السبب: " + str(r, "reason"), color = purchaseInk, fontSize = 13.5.sp)
        if (str(r, "note").isNotBlank()) Text("ملاحظة العميل: " + str(r, "note"), color = purchaseMuted, fontSize = 13.sp)
        // A missing orderTotal shows as 0.0 rather than failing.
        Text("الحالة: " + returnStatusLabel(status) + " • قيمة الطلب " + pMoney(r.optDouble("orderTotal", 0.0)),
            color = purchaseMuted, fontSize = 12.5.sp)
    }

    AccountingSection("الأصناف المرتجعة") {
        items.forEach { line ->
            Row(verticalAlignment = Alignment.Top) {
                Text(str(line, "productName") + " × " + pQty(line.optDouble("quantity", 0.0)),
                    color = purchaseInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The line value is computed here, e.g. quantity 2 at unit price 7.5 gives 15.0;
                // missing fields count as 0.0.
                Text(pMoney(line.optDouble("quantity", 0.0) * line.optDouble("unitPrice", 0.0)),
                    color = purchaseInk, fontSize = 13.sp)
            }
        }
        // itemsValue comes from the caller and is not summed from the lines above, so it can
        // differ from their total.
        Text("قيمة الأصناف " + pMoney(itemsValue), color = purchaseInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    if (canDecide) {
        AccountingSection("القرار") {
            // Options are shown by label but stored by key; an unknown stored key displays the
            // first option, and an empty decisions list throws. With duplicate labels, picking one
            // stores the first matching key.
            HrChoice(
                "القرار",
                decisions.map { it.second },
                (decisions.firstOrNull { it.first == decisionState.value } ?: decisions.first()).second,
                { picked -> decisionState.value = decisions.first { it.second == picked }.first },
            )
            // Only the exact key "rejected" hides the refund field; refundState keeps its earlier
            // text while hidden.
            if (decisionState.value != "rejected") {
                AmountField("المبلغ المسترد", refundState.value, { refundState.value = it }, Modifier.fillMaxWidth())
            }
            HrTextField("ملاحظة للعميل", noteState.value, { noteState.value = it }, singleLine = false)
        }
    } else if (str(r, "decisionNote").isNotBlank()) {
        AccountingSection("رد المتجر") {
            Text(str(r, "decisionNote"), color = purchaseInk, fontSize = 13.5.sp)
        }
    }
}
