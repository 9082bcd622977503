/*
 * Two Compose dialogs bridge stock vouchers and invoices. The convert dialog totals a voucher's
 * lines, lets the user pick a party, a payment method and a paid amount, then passes them to
 * onConfirm. The import dialog builds importable documents from the snapshot's sales or purchase
 * invoices, filters them by a text query, and hands the chosen one to onPick. All choices live in
 * remembered Compose state. Picker dialogs appear only while their flag is set, and they clear
 * that flag when they close.
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchasePage

@Composable
private fun VoucherConvertDialog(
    kind: String,
    v: StockVoucher,
    suppliers: List<Supplier>,
    customers: List<Customer>,
    onDismiss: () -> Unit,
    onConfirm: (Customer?, Supplier?, String, Double) -> Unit,
) {
    // Only the issue kind is treated as a sale. Every other kind is a purchase, which decides
    // which party picker opens and when confirm is enabled.
    val sale = kind == VOUCHER_ISSUE
    // The first entry is the starting payment method. The same list feeds the method picker.
    val methods = remember { listOf("كاش", "شبكة", "أجل", "حوالة") }
    // Both parties are always passed to onConfirm, but only one picker can open for a given kind,
    // so the other party stays null.
    var supplier by remember { mutableStateOf<Supplier?>(null) }
    var customer by remember { mutableStateOf<Customer?>(null) }
    var method by remember { mutableStateOf(methods[0]) }
    var paid by remember { mutableStateOf("") }
    // Each flag shows one SearchPickerDialog. It is set by a button and cleared by that picker's
    // select or dismiss callback.
    var sPick by remember { mutableStateOf(false) }
    var cPick by remember { mutableStateOf(false) }
    var mPick by remember { mutableStateOf(false) }
    // Sums quantity times unit price over all lines, each converted through num first. For
    // example, lines of 3 × 2.5 and 1 × 10 give 17.5. An empty voucher totals 0 and also disables
    // confirm.
    val total = v.lines.sumOf { num(it.quantity) * num(it.unitPrice) }
    val partyLabel = if (sale) "العميل" else "المورد"
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            // A purchase needs a supplier; an empty paid field counts as 0.
            TextButton(
                onClick = { onConfirm(customer, supplier, method, vParse(paid) ?: 0.0) },
                enabled = v.lines.isNotEmpty() && (sale || supplier != null),
            ) { Text("تحويل") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
        title = { Text("تحويل ${if (sale) "إذن صرف" else "إذن استلام"} إلى فاتورة") },
        text = {
            Column(
                Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A sale opens the customer picker and a purchase opens the supplier picker.
                OutlinedButton(onClick = { if (sale) cPick = true else sPick = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        "$partyLabel: "
                                + (if (sale) customer?.displayName else supplier?.displayName
                            ?: "اختر…"),
                    )
                }
                OutlinedButton(onClick = { mPick = true }, modifier = Modifier.fillMaxWidth()) { Text("الدفع: $method") }
                // The field keeps raw text. It is only parsed with vParse when confirm is pressed.
                OutlinedTextField(
                    value = paid, onValueChange = { paid = it }, singleLine = true,
                    label = { Text("المدفوع الآن (فارغ = الإجمالي)") }, modifier = Modifier.fillMaxWidth(),
                )
                Text("عدد الأصناف: ${v.lines.size}", style = MaterialTheme.typography.bodySmall)
                Text("إجمالي الفاتورة: ${vFmt(total)}", fontWeight = FontWeight.SemiBold)
                Text(
                    if (sale) "سيتم خصم المخزون وإنشاء فاتورة مبيعات مرتبطة." else "سيتم إضافة المخزون وإنشاء فاتورة مشتريات مرتبطة.",
                    style = MaterialTheme.typography.bodySmall, color = Color.Gray,
                )
            }
        },
    )
    // The pickers are drawn after the AlertDialog. Picking stores the value and closes the picker,
    // while dismissing only closes it.
    if (sPick) SearchPickerDialog("المورد", suppliers, { it.displayName }, { supplier = it; sPick = false }, { sPick = false })
    if (cPick) SearchPickerDialog("العميل", customers, { it.displayName }, { customer = it; cPick = false }, { cPick = false })
    if (mPick) SearchPickerDialog("طريقة الدفع", methods, { it }, { method = it; mPick = false }, { mPick = false })
}

/**
 * This wraps verticalScroll with a remembered scroll state, so it can only be called during
 * composition.
 */
@Composable
private fun Modifier.verticalScrollCompat(): Modifier = verticalScroll(rememberScrollState())

// ===================================================================================
// استيراد فاتورة (مبيعات/مشتريات) كإذن.
// ===================================================================================
/** وثيقة قابلة للاستيراد: الرقم، التاريخ، الجهة، هل هي مبيعات، الإجمالي، والأسطر (رمز الصنف، الكمية، السعر). */
private data class ImportableDoc(
    val number: String,
    val date: String,
    val party: String,
    val units: Boolean,
    val total: Double,
    val lines: List<Triple<String, Double, Double>>,
)

/**
 * The invoice source defaults from the voucher kind, and the list content is built by
 * voucherImportList.
 */
@Composable
private fun VoucherImportDialog(
    kind: String,
    snapshot: NativeErpSnapshot,
    onDismiss: () -> Unit,
    onPick: (ImportableDoc) -> Unit,
) {
    // The state holders are kept apart from their delegates so the same objects can be handed to
    // voucherImportList, which can then read and change the query and the source.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    // A Receipt starts on purchase invoices, and any other kind starts on sales invoices.
    val whichState = remember { mutableStateOf(if (kind == "Receipt") "مشتريات" else "مبيعات") }
    var which by whichState
    // The list is rebuilt only when the snapshot or the source changes, and it is sorted by
    // invoiceDate, newest first. Sales lines take unitPrice and set the flag to true; purchase
    // lines take unitCost and set it to false.
    val docs = remember(snapshot, which) {
        if (which == "مبيعات") snapshot.salesInvoices.sortedByDescending { it.invoiceDate }.map { inv ->
            ImportableDoc(inv.invoiceNo, inv.invoiceDate, inv.customerName, true, inv.total, inv.lines.map { Triple(it.productCode, it.quantity, it.unitPrice) })
        } else snapshot.purchaseInvoices.sortedByDescending { it.invoiceDate }.map { inv ->
            ImportableDoc(inv.invoiceNo, inv.invoiceDate, inv.supplierName, false, inv.total, inv.lines.map { Triple(it.productCode, it.quantity, it.unitCost) })
        }
    }
    // The list is filtered again on every recomposition. A blank query keeps every document;
    // otherwise the trimmed query must appear, ignoring case, in the number or the party. At most
    // 60 results are shown.
    val shown = docs.filter {
        (query.isBlank() || it.number.contains(query.trim(), true) || it.party.contains(query.trim(), true)) }.take(60)
    // Turning off the platform default width lets the Scaffold fill the screen instead of a narrow
    // dialog box.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = { PurchasePageBar("استيراد من فاتورة", onDismiss) },
            containerColor = purchasePage,
        ) { pad ->
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The LazyListScope is passed explicitly so the helper can add items to this
                // column.
                voucherImportList(shown, whichState, queryState, kind, onPick, this)
            }
        }
    }
}
