/*
 * Fills a lazy list for picking an invoice to import into a stock voucher. A chip row writes the
 * chosen invoice side into which, and a search box writes into q. A hint line follows, based on
 * kind and that side, and then one clickable row per doc in shown. The caller owns both states and
 * passes shown in, and this code never filters it.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Lazy list content of the voucher import dialog.
private fun voucherImportListContent(
    shown: List<ImportableDoc>,
    which: MutableState<String>,
    q: MutableState<String>,
    kind: String,
    onPick: (ImportableDoc) -> Unit,
    lazyColumn: LazyListScope,
) {
    // Chip selection writes straight into which, so recomposition re-runs this builder with the
    // new side.
    lazyColumn.item {
        val kinds = listOf("مبيعات", "مشتريات")
        PurchaseChips(options = kinds, selected = which.value, onSelect = { which.value = it })
    }
    lazyColumn.item {
        PurchaseSearchBox(query = q.value, onChange = { q.value = it },
            placeholder = "ابحث برقم الفاتورة أو الطرف")
    }
    // Only "Receipt" with the first chip, or "Issue" with the second, gets a return-specific hint.
    // For example, "Receipt" with the second chip falls through to the generic copy message.
    lazyColumn.item {
        // The hint depends on the voucher kind and the chosen invoice side.
        val hint =
            if (kind == "Receipt" && which.value == "مبيعات")
                "يصبح الإذن «مرتجع من عميل» بأصناف الفاتورة."
            else if (kind == "Issue" && which.value == "مشتريات")
                "يصبح الإذن «مرتجع إلى مورد» بأصناف الفاتورة."
            else "تُنسخ أصناف الفاتورة وكمياتها وأسعارها إلى الإذن."
        Text(hint, fontSize = 12.sp, color = purchaseMuted)
    }
    // The empty message is an extra item, so the chips, search box and hint stay visible when
    // nothing matches.
    if (shown.isEmpty()) {
        lazyColumn.item { Text("لا توجد فواتير مطابقة.", color = purchaseMuted) }
    }
    // Each number must be unique within shown, because Compose requires distinct item keys.
    lazyColumn.items(shown, key = { "imp:${it.number}" }) { d ->
        Text(
            "${d.number}",
            modifier = Modifier.fillMaxWidth().clickable { onPick(d) },
        )
    }
}
