/*
 * Shows purchase requisitions and purchase orders from the current snapshot as lists of document
 * cards. A null snapshot or a missing list shows as an empty list. Each list keeps its own
 * sourcing state. Tapping the schedule icon on a card stores that document, which opens a
 * SupplierSourcingWindow built from its lines. Dismissing the window clears the state again. Write
 * actions are shown only when canWrite is set, and they are passed back to the caller through
 * callbacks rather than done here.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.SupplierSourcingWindow
import com.pelbevex.erp.feature.templates.TemplatePrintButton
import com.pelbevex.erp.feature.templates.toPrintDoc

@Composable
fun RequisitionsList(
    snapshot: NativeErpSnapshot?,
    canWrite: Boolean,
    onDelete: (PurchaseRequisition) -> Unit,
    onConvert: (PurchaseRequisition) -> Unit
) {
    // Requisition whose lines are shown in the supplier sourcing window, or null when it is closed.
    val sourcing = remember { mutableStateOf<PurchaseRequisition?>(null) }
    // The window is composed only while a requisition is held. Its dismiss handler sets the state
    // back to null, which closes it on the next recomposition.
    sourcing.value?.let { requisition ->
        SupplierSourcingWindow(
            title = "طلب الشراء ${requisition.requisitionNo}",
            needs = sourcingNeeds(requisition.lines),
            snapshot = snapshot,
            onDismiss = { sourcing.value = null }
        )
    }
    DocumentList(
        title = "طلبات الشراء",
        rows = snapshot?.purchaseRequisitions.orEmpty(),
        key = { it.requisitionNo },
        fields = { DocFields(it.requisitionNo, it.requester.ifBlank { it.requiredDate }, it.status, it.totalAmount, it.requiredDate) }
    ) { r ->
        DocumentCard(
            no = r.requisitionNo,
            party = r.requester.ifBlank { r.requiredDate },
            status = r.status,
            total = r.totalAmount,
            detail = r.lines.size.toString() + " عنصر"
        ) {
            if (r.lines.isNotEmpty()) {
                // This button appears only for requisitions with lines, so the window never opens
                // with no needs. remember(r) reuses the same click lambda for a row until the row
                // object changes.
                IconButton(onClick = remember(r) { { sourcing.value = r } }) { Icon(Icons.Default.Schedule, null) }
            }
            // Conversion is offered only to writers, and only while the status text does not
            // contain the conversion word checked here. A requisition whose status already
            // contains it shows no convert button.
            if (canWrite && !r.status.contains("تحويل")) {
                // The lambda is keyed on onConvert as well as the row, so a new callback from the
                // caller replaces the remembered one.
                TextButton(onClick = remember(onConvert, r) { { onConvert(r) } }) { Text("تحويل لأمر شراء") }
            }
            if (canWrite) {
                IconButton(onClick = remember(onDelete, r) { { onDelete(r) } }) { Icon(Icons.Default.Delete, null) }
            }
        }
    }
}

/**
 * This mirrors RequisitionsList for purchase orders, but offers no convert action.
 */
@Composable
private fun PurchaseOrdersList(snapshot: NativeErpSnapshot?, canWrite: Boolean, onDelete: (PurchaseOrderDocument) -> Unit) {
    // Order whose lines are shown in the supplier sourcing window, or null when it is closed.
    val sourcing = remember { mutableStateOf<PurchaseOrderDocument?>(null) }
    sourcing.value?.let { order ->
        SupplierSourcingWindow(
            title = "أمر الشراء ${order.orderNo}",
            needs = sourcingNeeds(order.lines),
            snapshot = snapshot,
            onDismiss = { sourcing.value = null }
        )
    }
    DocumentList(
        title = "أوامر الشراء",
        rows = snapshot?.purchaseOrders.orEmpty(),
        key = { it.orderNo },
        fields = {
            DocFields(
                it.orderNo,
                it.supplierName.ifBlank { it.supplierCode },
                it.status,
                it.orderDate,
                it.total
            )
        }
    ) { o ->
        DocumentCard(
            no = o.orderNo,
            party = o.supplierName.ifBlank { o.supplierCode },
            status = o.status,
            total = o.total,
            detail = o.sourceRequisitionNo.takeIf { it.isNotBlank() }?.let { "من $it" } ?: "أمر مباشر"
        ) {
            // Printing is shown whatever canWrite is. The print document is built from the order
            // only when the button supplies the company.
            TemplatePrintButton(snapshot, "أمر شراء") { company -> o.toPrintDoc(company) }
            if (o.lines.isNotEmpty()) {
                IconButton(onClick = remember(o) { { sourcing.value = o } }) { Icon(Icons.Default.Schedule, null) }
            }
            if (canWrite) {
                IconButton(onClick = remember(onDelete, o) { { onDelete(o) } }) { Icon(Icons.Default.Delete, null) }
            }
        }
    }
}
