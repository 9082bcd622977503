/*
 * Models a purchase return linked to an original purchase invoice and converts it to and from a
 * flat JSONObject of fields. The totals are recomputed from the lines on every read, so they
 * always match the current lines. toFields writes the return-specific keys and passes the shared
 * values to commonPartyFields. fromFields reads those shared values back from DocumentDate,
 * PartyCode, PartyName and Status.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** مرتجع شراء مرتبط بفاتورة شراء أصلية. */
data class PurchaseReturnDocument(
    val returnNo: String,
    val returnDate: String,
    val supplierCode: String,
    val supplierName: String,
    val originalInvoiceNo: String,
    val reason: String,
    val status: String,
    val lines: List<CommercialLine>,
) {
    val subtotal: Double get() = lines.sumOf { it.quantity * it.unitPrice }
    /**
     * Treats vatRate as a fraction: a line with quantity 2, unitPrice 50 and vatRate 0.15 adds 15
     * of VAT.
     */
    val vatTotal: Double get() = lines.sumOf { it.quantity * it.unitPrice * it.vatRate }
    val total: Double get() = subtotal + vatTotal

    fun toFields() = JSONObject()
        .put("ReturnNo", returnNo)
        .put("OriginalInvoiceNo", originalInvoiceNo)
        .put("Reason", reason)
        .commonPartyFields(
            supplierCode,
            supplierName,
            returnDate,
            status,
            reason,
            lines,
        )

    companion object {
        // Missing keys become empty strings. Reason falls back to Notes when absent, and Status
        // defaults to مرحل.
        fun fromFields(f: JSONObject) = PurchaseReturnDocument(
            returnNo = f.optString("ReturnNo"),
            returnDate = f.optString("DocumentDate"),
            supplierCode = f.optString("PartyCode"),
            supplierName = f.optString("PartyName"),
            originalInvoiceNo = f.optString("OriginalInvoiceNo"),
            reason = f.optString("Reason", f.optString("Notes")),
            status = f.optString("Status", "مرحل"),
            lines = linesFromFields(f),
        )
    }
}
