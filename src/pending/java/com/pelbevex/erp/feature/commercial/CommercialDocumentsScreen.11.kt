/*
 * Renders the purchase return sheet as one lazy column whose state lives in holders the caller
 * owns and passes in, so what the user enters is still there when save is pressed. Choosing an
 * invoice in the picker goes through selectInvoiceForReturn and sets the selection. Once an
 * invoice is selected, one quantity field appears for each of its lines, stored by product code in
 * the shared map. The save button passes that map, the selection, the reason and the error holder
 * to confirmPurchaseReturn, along with onSave.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.feature.common.money

// Content of the purchase return sheet: the invoice picker, the returned quantities per line,
// the reason field, any error line, and the cancel and save buttons.
@Composable
private fun ColumnScope.PurchaseReturnSheetContent(
    snapshot: NativeErpSnapshot?,
    onDismiss: () -> Unit,
    onSave: (PurchaseInvoice, Map<String, String>, String) -> Unit,
    invoiceMenu: MutableState<Boolean>,
    selected: MutableState<PurchaseInvoice?>,
    quantities: SnapshotStateMap<String, String>,
    reason: MutableState<String>,
    error: MutableState<String?>,
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        item { Text("مرتجع مشتريات") }
        item {
            Box {
                // Tapping the button only opens the menu. Its label shows the selected invoice's
                // number and supplier, or a prompt while nothing is selected.
                OutlinedButton(onClick = { invoiceMenu.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        selected.value?.let { "${it.invoiceNo} \u2022 ${it.supplierName}" }
                            ?: "اختر فاتورة الشراء"
                    )
                }
                // Dismissing the menu closes it and leaves the selection as it was. Picking an
                // item passes the quantities map and both state holders to selectInvoiceForReturn,
                // so that call can update all of them together.
                DropdownMenu(expanded = invoiceMenu.value, onDismissRequest = { invoiceMenu.value = false }) {
                    // The menu lists at most the first 100 invoices.
                    (snapshot?.purchaseInvoices ?: emptyList()).take(100).forEach { inv ->
                        DropdownMenuItem(
                            text = { Text("${inv.invoiceNo} \u2022 ${inv.supplierName} \u2022 ${money(inv.total)}") },
                            onClick = { selectInvoiceForReturn(inv, quantities, selected, invoiceMenu) },
                        )
                    }
                }
            }
        }
        // Quantity fields exist only after an invoice is selected. Product codes must be unique
        // within an invoice, because each one is both the lazy-list key and the map key. A code
        // with no map entry shows an empty field, and typed text is stored raw, with no parsing
        // here.
        selected.value?.let { invoice ->
            items(invoice.lines, key = { it.productCode }) { line ->
                OutlinedTextField(
                    value = quantities[line.productCode].orEmpty(),
                    onValueChange = { quantities[line.productCode] = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(line.productCode) },
                    singleLine = true,
                )
            }
        }
        item {
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("سبب المرتجع") },
                minLines = 2,
            )
        }
        // The error row is added only while a message is set.
        error.value?.let { message ->
            item { ErrorLine(message) }
        }
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("إلغاء") }
                // Save does no checking in this composable. The raw text values go to
                // confirmPurchaseReturn, which also gets the error holder, so any message it sets
                // appears in the row above.
                Button(onClick = { confirmPurchaseReturn(quantities, onSave, selected, error, reason) }) {
                    Text("حفظ")
                }
            }
        }
    }
}
