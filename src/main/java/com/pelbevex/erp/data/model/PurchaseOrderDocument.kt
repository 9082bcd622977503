/*
 * Models a purchase order whose money totals come from its CommercialLine list. toFields writes
 * the order-specific keys and hands the supplier, date, status, notes and lines to
 * commonPartyFields, and fromFields reads them back.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class PurchaseOrderDocument(
    val orderNo: String,
    val orderDate: String,
    val supplierCode: String,
    val supplierName: String,
    val sourceRequisitionNo: String,
    val expectedDate: String,
    val status: String,
    val notes: String,
    val lines: List<CommercialLine>
) {
    /**
     * Computed on every read by summing the lines, so the totals always follow the current lines
     * and are never stored.
     */
    val subtotal: Double get() = lines.sumOf { it.taxable }
    val vatTotal: Double get() = lines.sumOf { it.vatAmount }
    val total: Double get() = lines.sumOf { it.total }

    fun toFields(): JSONObject = JSONObject()
        .put("OrderNo", orderNo)
        .put("SourceRequisitionNo", sourceRequisitionNo)
        .put("ExpectedDate", expectedDate)
        .commonPartyFields(
            supplierCode,
            supplierName,
            orderDate,
            status,
            notes,
            lines
        )

    companion object {
        // The date and supplier are read from the shared DocumentDate, PartyCode and PartyName
        // keys, so a round trip depends on commonPartyFields writing those keys. A missing Status
        // gets a fixed default string.
        fun fromFields(f: JSONObject): PurchaseOrderDocument = PurchaseOrderDocument(
            orderNo = f.optString("OrderNo"),
            orderDate = f.optString("DocumentDate"),
            supplierCode = f.optString("PartyCode"),
            supplierName = f.optString("PartyName"),
            sourceRequisitionNo = f.optString("SourceRequisitionNo"),
            expectedDate = f.optString("ExpectedDate"),
            status = f.optString("Status", "مفتوح"),
            notes = f.optString("Notes"),
            lines = linesFromFields(f)
        )
    }
}
