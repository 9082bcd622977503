/*
 * Builds the summary strip at the top of the stock vouchers pane from a voucher list supplied by
 * the caller. Open and posted counts and the posted total are recomputed from that list on every
 * recomposition. New-voucher creation goes through the caller-owned draft state, so whatever reads
 * that state sees the voucher the button builds.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.pMoney

// Summary row of the stock vouchers pane: the number of open vouchers, the vouchers posted
// this month with their total value, and the button to start a new one.
@Composable
private fun StockVouchersSummary(
    vouchers: List<StockVoucher>,
    canManage: Boolean,
    snapshot: NativeErpSnapshot,
    kind: String,
    nextNo: () -> String,
    userName: String,
    month: String,
    draft: MutableState<StockVoucher?>,
) {
    // The month filter is computed inside the row, so it re-runs whenever vouchers or month
    // change. Month is matched as a leading prefix of the stored date text.
    Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A posted voucher counts for the month by its posting date, or by its own date when it has none.
        val posted = vouchers.filter { it.status == "مرحّل" && (it.postedAt.ifBlank { it.date }).startsWith(month) }
        // Weights 1, 1 and 1.3 split the width left after the unweighted button. The value column
        // gets 1.3/3.3, about 39%, since money strings run longest.
        Column(Modifier.weight(1f)) {
            // Open vouchers are counted across the whole list, not just the given month.
            Text("${vouchers.count { it.isOpen() }}", color = PurchaseInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Text("مفتوحة", color = PurchaseMuted, fontSize = 11.5.sp)
        }
        Column(Modifier.weight(1f)) {
            Text("${posted.size}", color = PurchaseInk, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            // One line keeps the longer label from wrapping in its narrow column.
            Text("مرحّلة هذا الشهر", color = PurchaseMuted, fontSize = 11.5.sp, maxLines = 1)
        }
        Column(Modifier.weight(1.3f)) {
            // sumOf over an empty list yields zero, so a month with nothing posted shows a zero
            // amount.
            Text(pMoney(posted.sumOf { it.total }), color = PurchaseInk, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            Text("قيمتها", color = PurchaseMuted, fontSize = 11.5.sp)
        }
        // Without permission the button is absent, and the three columns share the full width.
        if (canManage) {
            // Each click replaces any existing draft. nextNo is passed as a function, so no number
            // is produced during composition.
            Button(
                onClick = { draft.value = newVoucher(snapshot, kind, nextNo, userName) },
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.surface),
            ) {
                // A null description leaves the adjacent text as the button's only label.
                Icon(Icons.Filled.Add, null, modifier = Modifier.size(17.dp))
                Spacer(Modifier.width(4.dp))
                Text("جديد", fontSize = 12.sp)
            }
        }
    }
}
