/*
 * Builds one of four commercial documents from the editor's fields, saves it through the sync
 * repository, and reports the outcome into Compose state. The document number is derived from the
 * snapshot held in snapshotState, and each save returns a new snapshot that replaces it. On
 * success the message is set and the editor is closed. On failure only the message changes, so the
 * editor stays open with the user's input intact.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.Instant

/**
 * dateValue fills a different field for each kind: validUntil, deliveryDate, requiredDate or
 * expectedDate.
 */
internal suspend fun saveCommercialDocument(
    graph: AppGraph,
    tenant: String,
    kind: EditorKind,
    partyCode: String,
    partyName: String,
    dateValue: String,
    notes: String,
    lines: List<CommercialLine>,
    user: AuthUser?,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    editorState: MutableState<EditorKind?>,
) {
    // Any exception is routed to onFailure, including one from the snapshot fetch or from
    // numbering.
    runCatching {
        // A fresh snapshot is fetched only when none is cached yet.
        val snapshot = snapshotState.value ?: graph.nativeSyncRepository.snapshot(tenant, false)
        // The value of the when is the block's result, so every branch's save must return the
        // NativeErpSnapshot used by onSuccess. Each document's date is the current instant as an
        // ISO-8601 UTC string, independent of dateValue.
        when (kind) {
            EditorKind.QUOTATION -> graph.nativeSyncRepository.saveSalesQuotation(
                tenant,
                SalesQuotation(
                    quotationNo = graph.nativeSyncRepository.nextSalesQuotationCode(snapshot.salesQuotations),
                    quotationDate = Instant.now().toString(),
                    customerCode = partyCode,
                    customerName = partyName,
                    validUntil = dateValue,
                    status = "مسودة",
                    notes = notes,
                    lines = lines,
                ),
            )

            // quotationNo is left empty, so the order is not linked to any quotation.
            EditorKind.SALES_ORDER -> graph.nativeSyncRepository.saveSalesOrder(
                tenant,
                SalesOrder(
                    orderNo = graph.nativeSyncRepository.nextSalesOrderCode(snapshot.salesOrders),
                    orderDate = Instant.now().toString(),
                    customerCode = partyCode,
                    customerName = partyName,
                    sourceQuotationNo = "",
                    expectedDate = dateValue,
                    status = "مفتوح",
                    notes = notes,
                    lines = lines,
                ),
            )

            // requestedBy becomes "Android" when user is null or its fullName is blank, and a
            // blank partyName falls back to a fixed department text.
            EditorKind.REQUISITION -> graph.nativeSyncRepository.savePurchaseRequisition(
                tenant,
                PurchaseRequisition(
                    requestNo = graph.nativeSyncRepository.nextPurchaseRequisitionCode(snapshot.purchaseRequisitions),
                    requestDate = Instant.now().toString(),
                    requestedBy = user?.fullName.orEmpty().ifBlank { "Android" },
                    department = partyName.ifBlank { "المشتريات" },
                    requiredDate = dateValue,
                    status = "مسودة",
                    notes = notes,
                    lines = lines,
                ),
            )

            EditorKind.PURCHASE_ORDER -> graph.nativeSyncRepository.savePurchaseOrder(
                tenant,
                PurchaseOrderDocument(
                    orderNo = graph.nativeSyncRepository.nextPurchaseOrderCode(snapshot.purchaseOrders),
                    orderDate = Instant.now().toString(),
                    supplierCode = partyCode,
                    supplierName = partyName,
                    sourceRequisitionNo = "",
                    expectedDate = dateValue,
                    status = "مفتوح",
                    notes = notes,
                    lines = lines,
                ),
            )
        }
    }.onSuccess { updatedSnapshot ->
        snapshotState.value = updatedSnapshot
        // The fixed saved text is prefixed to the repository's syncMessage.
        messageState.value = "تم الحفظ. ${updatedSnapshot.syncMessage}"
        editorState.value = null
    }.onFailure { error ->
        messageState.value = error.message ?: "تعذر حفظ المستند."
    }
}
