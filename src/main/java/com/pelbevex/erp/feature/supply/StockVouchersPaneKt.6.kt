/*
 * Private composable pieces for a stock-voucher pane: a reversal confirmation (title, note,
 * confirm and cancel buttons), a titled card section, billing confirm and cancel buttons, and a
 * convert-dialog callback wrapper. Each action button receives the MutableState<Boolean> flag that
 * shows its dialog and clears it before calling the caller's callback, so the dialog closes on
 * every click. The billing button turns the text-field states into numbers at click time.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.purchases.purchaseInk

@Composable
private fun ReversalTitle(v: StockVoucher) {
    Text("عكس ${v.voucherNo}")
}

@Composable
private fun ReversalNote(v: StockVoucher) {
    // Transfers have no journal entry to reverse.
    val je = if (v.kind != "Transfer") " وقيد عكسي" else ""
    Text("تُسجَّل حركات معاكسة$je ويعود الرصيد كما كان قبل الإذن. يبقى الإذن في السجل بحالة «معكوس».")
}

@Composable
private fun ReverseButton(onReverse: () -> Unit, reversing: MutableState<Boolean>) {
    // Keyed on onReverse so a new callback yields a fresh click lambda; the flag is cleared first,
    // so the dialog is already closing when the reversal runs.
    TextButton(onClick = remember(onReverse) { { reversing.value = false; onReverse() } }) {
        Text("تأكيد ✕", color = warn)
    }
}

@Composable
private fun CancelReverseButton(reversing: MutableState<Boolean>) {
    // No keys, so the click lambda is built once and reused.
    TextButton(onClick = remember { { reversing.value = false } }) {
        Text("إلغاء", color = purchaseMuted)
    }
}

@Composable
private fun VSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full-width rounded card whose bold title sits above the content, with 9dp between the title
    // and each child.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(9.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = purchaseInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun BillButton(
    sub: Double,
    onBill: (String, Double, Double, Double) -> Unit,
    billing: MutableState<Boolean>,
    no: MutableState<String>,
    vatRate: MutableState<String>,
    paid: MutableState<String>,
) {
    // Reads the field states at click time, so the remembered lambda still sends the current text,
    // not what was typed at first composition.
    fun submit() {
        billing.value = false
        // The field holds a percentage, so "15" becomes 0.15; when vParse returns null the rate is
        // 0.0.
        val vat = (vParse(vatRate.value) ?: 0.0) / 100.0
        onBill(no.value.trim(), sub, vat, vParse(paid.value) ?: 0.0)
    }
    // Keyed on sub so the lambda tracks a changed subtotal; the button stays disabled while sub is
    // zero or negative.
    TextButton(onClick = remember(onBill, sub) { { submit() } }, enabled = sub > 0) { Text("إصدار ✓", color = purchaseGold) }
}

@Composable
private fun CancelBillButton(billing: MutableState<Boolean>) {
    TextButton(onClick = remember { { billing.value = false } }) { Text("إلغاء", color = purchaseMuted) }
}

// Closes the convert dialog, then forwards the chosen parties, payment method and amount.
private fun convertHandler(
    onConvert: (Customer?, Supplier?, String, Double) -> Unit,
    converting: MutableState<Boolean>,
): (Customer?, Supplier?, String, Double) -> Unit = { c, sup, method, paid ->
    converting.value = false
    onConvert(c, sup, method, paid)
}
