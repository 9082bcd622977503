/*
 * Builds the commercial document lists for sales quotations, sales orders and purchase
 * requisitions from a snapshot that may be null. Each list passes its rows to DocumentList with a
 * key selector and a DocFields mapper, and renders each row as a DocumentCard whose trailing
 * actions depend on canWrite. Conversion and deletion go up to the caller through callbacks, while
 * the requisition list keeps its own state for the sourcing window.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.SupplierSourcingWindow
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.toPrintDoc

@Composable
private fun RowScope.quotationActions(
    snapshot: NativeErpSnapshot, q: SalesQuotation, canWrite: Boolean, onConvert: (SalesQuotation) -> Unit, onDelete: (SalesQuotation) -> Unit
) {
    // Printing is offered whatever the write permission, and it builds the print document from the
    // quotation on demand.
    TemplatePrintButton(snapshot, "عرض سعر") { q.toPrintDoc(it) }
    // The convert button appears only for writers, and only while the status does not contain the
    // same word as the button's label.
    if (canWrite && !q.status.contains("تحويل")) {
        TextButton(onClick = { onConvert(q) }) { Text("تحويل لأمر بيع", style = MaterialTheme.typography.labelSmall) }
    }
    if (canWrite) IconButton(onClick = { onDelete(q) }) { Icon(Icons.Default.Delete, "حذف", tint = MaterialTheme.colorScheme.error) }
}

@Composable
private fun SalesOrdersList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onDelete: (SalesOrder) -> Unit) {
    // A null snapshot gives an empty list, so the list is still drawn.
    val orders = snapshot?.salesOrders.orEmpty()
    // A blank customer name falls back to the customer code, both in the row fields and on the
    // card.
    DocumentList("أوامر البيع", orders, { it.orderNo }, { DocFields(it.orderNo, it.customerName.ifBlank { it.customerCode }, it.status, it.orderDate, it.total) }) { o ->
        DocumentCard(o.orderNo, o.customerName.ifBlank { o.customerCode }, o.status, o.total, if (o.sourceQuotationNo.isNullOrBlank()) "أمر مباشر" else "من ${o.sourceQuotationNo}") {
            if (canWrite) IconButton(onClick = { onDelete(o) }) { Icon(Icons.Default.Delete, "حذف", tint = MaterialTheme.colorScheme.error) }
        }
    }
}

// The supplier sourcing window is shown for the requisition picked from the list.
@Composable
private fun RequisitionsList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onConvert: (PurchaseRequisition) -> Unit, onDelete: (PurchaseRequisition) -> Unit) {
    // Null means no sourcing window is open. requisitionActions sets it through its last lambda,
    // and the window's close callback resets it to null.
    var sourcing by remember { mutableStateOf<PurchaseRequisition?>(null) }
    sourcing?.let { r ->
        SupplierSourcingWindow("طلب الشراء ${r.requestNo}", sourcingNeeds(r.lines), snapshot) { sourcing = null }
    }
    // A null snapshot gives an empty list here as well.
    val rfqs = snapshot?.purchaseRequisitions.orEmpty()
    DocumentList("طلبات الشراء", rfqs, { it.requestNo }, { DocFields(it.requestNo, it.department, it.status, it.requestDate, it.estimatedTotal) }) { r ->
        DocumentCard(r.requestNo, r.department, r.status, r.estimatedTotal, "مطلوب ${r.requiredDate}") { requisitionActions(r, canWrite, onConvert, onDelete) { sourcing = it } }
    }
}
