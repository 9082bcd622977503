/*
 * Renders the editable body of a stock voucher view. It shows a read-only line with the voucher's
 * received value, then text fields for the supplier invoice number, pre-tax amount, VAT rate and
 * paid amount, followed by the total and a price-difference notice. The caller owns every
 * MutableState and passes sub and vat already parsed. Edits here only rewrite the strings, and the
 * figures shown follow on the next recomposition once the caller recomputes them.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.pMoney
import kotlin.math.abs

// Body of the voucher view: the number, subtotal, VAT rate and paid fields of a stock voucher,
// and the resulting total.
@Composable
private fun voucherViewContent(
    v: StockVoucher,
    sub: Double, vat: Double,
    noState: MutableState<String>,
    subtotalState: MutableState<String>, vatRateState: MutableState<String>, paidState: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Shows v.total as the received value, and appends the partner name after a bullet only
        // when it is not blank.
        Text(
            "قيمة الاستلام ${pMoney(v.total)}${if (v.partner.isNotBlank()) " • ${v.partner}" else ""}",
            color = getPurchaseMuted(), fontSize = 12.5.sp,
        )
        OutlinedTextField(
            value = noState.value,
            onValueChange = { noState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("رقم فاتورة المورد") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = subtotalState.value,
                onValueChange = { subtotalState.value = it.filter { c -> c.isDigit() || c == '.' || c == '٫' } },
                modifier = Modifier.weight(1.4f),
                label = { Text("المبلغ قبل الضريبة") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
            // This field has weight 1 against the subtotal's 1.4, so it is the narrower of the
            // two. Unlike the amount fields, it accepts only digits and '.', not '٫'.
            OutlinedTextField(
                value = vatRateState.value,
                onValueChange = { vatRateState.value = it.filter { c -> c.isDigit() || c == '.' } },
                modifier = Modifier.weight(1f),
                label = { Text("الضريبة %") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        }
        // Uses the same character filter as the pre-tax amount field.
        OutlinedTextField(
            value = paidState.value,
            onValueChange = { paidState.value = it.filter { c -> c.isDigit() || c == '.' || c == '٫' } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("المدفوع") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // The total is sub + vat as passed in, not derived from the text fields above.
        Text(
            "الإجمالي ${pMoney(sub + vat)}",
            color = getPurchaseInk(), fontWeight = FontWeight.Bold,
        )
        // Price-difference preview
        val d = sub - v.total
        // The 0.004 tolerance ignores tiny rounding gaps. For example, sub 100.00 against a total
        // of 99.99 gives d = 0.01 and shows the notice, while d = 0.003 does not. d is positive
        // when the invoice amount exceeds the received value.
        if (abs(d) > 0.004) {
            Text(
                "فرق السعر عن الاستلام ${pMoney(d)} يُقيَّد في «فروقات أسعار الشراء».",
                color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
            )
        }
        // This note is always shown, whatever the difference.
        Text(
            "يُقفل «مستلم غير مفوتر» ويُسجَّل المبلغ على المورد، دون إضافة كمية للمخزون مرة أخرى.",
            color = getPurchaseMuted(), fontSize = 11.5.sp,
        )
    }
}
