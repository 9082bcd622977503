/*
 * Renders the editable fields of a stock voucher inside a column: partner and external reference,
 * optional supplier chips, notes, a source-document line and an import button. Every edit writes a
 * full copy of the voucher back into voucherState, so the caller owns the voucher and recomposes
 * from it. The import button only raises importingState and leaves the import itself to whoever
 * observes that flag.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchaseChips
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Voucher editor section: partner and external reference row, purchase partner chips,
// notes field, source document line and the import button.
@Composable
private fun ColumnScope.VoucherEditorFields(
    isReceipt: Boolean,
    voucherState: MutableState<StockVoucher>,
    snapshot: NativeErpSnapshot,
    importingState: MutableState<Boolean>,
) {
    // The delegated read goes through voucherState each time, so the edit lambdas below copy the
    // current value rather than a stale one.
    val voucher by voucherState
    // Partner label depends on kind and reason; the external reference has its own field.
    val partnerTitle = partnerLabel(voucher.kind, voucher.reason)
    // With weights 1.3 and 1, the partner field gets about 57% of the row (1.3 / 2.3) and the
    // reference field the rest.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        OutlinedTextField(
            value = voucher.partner,
            onValueChange = { voucherState.value = voucher.copy(partner = it) },
            modifier = Modifier.weight(1.3f),
            label = { Text(partnerTitle) },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
        OutlinedTextField(
            value = voucher.externalRef,
            onValueChange = { voucherState.value = voucher.copy(externalRef = it) },
            modifier = Modifier.weight(1f),
            label = { Text("المستند (مرجع خارجي)") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp)
        )
    }
    // Supplier picker chips for supplier-bound receipts (free typing stays available above).
    if (isReceipt && voucher.reason == "purchase") {
        // Uses the Arabic name, or the code when the name is blank, and drops suppliers where both
        // are blank. At most the first 10 are kept, in snapshot order.
        val suppliers = snapshot.suppliers.map { it.arabicName.ifBlank { it.code } }.filter { it.isNotBlank() }.take(10)
        if (suppliers.isNotEmpty()) {
            // The current partner is passed in as the selected chip, and picking a chip replaces
            // the partner text.
            PurchaseChips(suppliers, voucher.partner) { voucherState.value = voucher.copy(partner = it) }
        }
    }
    OutlinedTextField(
        value = voucher.notes,
        onValueChange = { voucherState.value = voucher.copy(notes = it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("ملاحظات") },
        shape = RoundedCornerShape(12.dp)
    )
    // A blank source document hides this line entirely.
    if (voucher.sourceDocument.isNotBlank()) {
        Text("من المستند: ${voucher.sourceDocument}", color = purchaseMuted, fontSize = 11.5.sp)
    }
    OutlinedButton(
        onClick = { importingState.value = true },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    ) {
        // The icon is decorative, since the button text already carries its meaning.
        Icon(Icons.Rounded.FileUpload, contentDescription = null)
        Spacer(Modifier.size(6.dp))
        Text("استيراد بنود من إكسل / PDF / Word")
    }
}
