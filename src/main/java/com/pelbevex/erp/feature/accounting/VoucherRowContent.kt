/*
 * Renders one voucher as a padded card: a header with type, number and signed amount, then
 * counterpart and description lines, then a footer with entry number, status and a print button.
 * One substring test on the voucher type sets both the amount's sign and colour and the print
 * document the button uses, so the two always agree.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.VoucherView
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.templates.PrintDoc
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.voucherPrintDoc

private class VoucherRowContent(private val row: VoucherView, private val templates: NativeErpSnapshot) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("${row.voucherType} — ${row.voucherNo}", style = MaterialTheme.typography.titleSmall)
                // Payment vouchers ("صرف") are shown as outgoing amounts
                val payment = row.voucherType.contains("صرف")
                // For example, a payment-type voucher of 50 shows "− " before the formatted amount
                // in OutColor, and any other type shows "+ " in InColor.
                Text(
                    (if (payment) "− " else "+ ") + money(row.amount),
                    color = if (payment) OutColor else InColor,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text("${row.counterpartCode} ${row.counterpartName}", style = MaterialTheme.typography.bodySmall)
            Text(row.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // A weight of 1f gives this text all leftover width, which pushes the print button
                // to the row's end.
                Text("القيد ${row.entryNo} • ${row.status}", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
                val printDoc = if (row.voucherType.contains("صرف")) "سند صرف" else "سند قبض"
                // Keyed on the row and the document name, so the print action is rebuilt only when
                // either one changes, not on every recomposition.
                val printAction = remember(row, printDoc) { VoucherPrintAction(row, printDoc) }
                TemplatePrintButton(templates, printDoc, false, printAction)
            }
        }
    }
}

/** Builds the voucher's print document for the company name that TemplatePrintButton passes in. */
private class VoucherPrintAction(private val row: VoucherView, private val type: String) : (String) -> PrintDoc {
    override fun invoke(company: String): PrintDoc = voucherPrintDoc(row, type, company)
}
