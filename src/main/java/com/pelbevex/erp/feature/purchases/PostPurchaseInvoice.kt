/*
 * Posts a purchase invoice through the sync repository, then resets the purchase screen's Compose
 * state. On success it publishes the snapshot, clears the cart, closes the payment dialog and
 * shows a summary. On failure it shows only an error text.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.money

suspend fun postPurchaseInvoice(
    graph: AppGraph,
    tenant: String,
    supplier: Supplier,
    lines: List<PurchaseDraftLine>,
    expenses: Double,
    normalizedPaid: Double,
    scan: Pair<Int, List<String>>?,
    supplierInvoiceNo: MutableState<String>,
    supplierInvoiceDate: MutableState<String>,
    onSnapshot: (NativeErpSnapshot) -> Unit,
    onMessage: (String) -> Unit,
    quantities: SnapshotStateMap<String, Double>,
    costs: SnapshotStateMap<String, Double>,
    costEdited: SnapshotStateMap<String, Boolean>,
    vatRates: SnapshotStateMap<String, Double>,
    selectedUnits: SnapshotStateMap<String, String>,
    selectedSupplier: MutableState<Supplier>,
    expensesText: MutableState<String>,
    paidText: MutableState<String>,
    scanMeta: MutableState<Pair<Int, List<String>>?>,
    paymentDialogOpen: MutableState<Boolean>,
    posting: MutableState<Boolean>
) {
    runCatching {
        // With no scan, source is "purchase-entry", scanCostIndex is -1 and the labels are empty.
        // A scan such as (2, [a, b]) gives source "camera", index 2 and labels [a, b].
        graph.nativeSyncRepository.createPurchaseInvoice(
            tenant = tenant,
            supplier = supplier,
            lines = lines,
            expenses = expenses,
            paid = normalizedPaid,
            supplierInvoiceNo = supplierInvoiceNo.value,
            supplierInvoiceDate = supplierInvoiceDate.value,
            source = if (scan == null) "purchase-entry" else "camera",
            scanConfidence = scan?.first ?: -1,
            scanWarnings = scan?.second.orEmpty()
        )
    }.onSuccess { (invoice: PurchaseInvoice, snapshot: NativeErpSnapshot) ->
        onSnapshot(snapshot)
        // The invoice number and date were already read into the call above, so resetting their
        // state here does not change what was posted.
        clearCart(
            quantities,
            costs,
            costEdited,
            vatRates,
            selectedUnits,
            selectedSupplier,
            expensesText,
            paidText,
            supplierInvoiceNo,
            supplierInvoiceDate,
            scanMeta
        )
        paymentDialogOpen.value = false
        // The amount owed to the supplier is added only when remainingAmount exceeds 0.001, so
        // 0.0005 counts as fully paid. A non-blank sync message follows after a space.
        onMessage(
            "حُفظت فاتورة الشراء ${invoice.invoiceNo} بقيمة ${money(invoice.total)} ر.س" +
                (if (invoice.remainingAmount > 0.001) {
                    " — الباقي للمورد ${money(invoice.remainingAmount)} ر.س."
                } else ".") +
                snapshot.syncMessage.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        )
    }.onFailure {
        onMessage(it.message ?: "تعذر حفظ فاتورة الشراء.")
    }
    // This runs after both the success and the failure branch of the repository call.
    posting.value = false
}
