/*
 * Holds a sales order and maps it to and from JSON fields, writing order-only keys here and the
 * shared party, date, status, notes and lines through commonPartyFields.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class SalesOrder(val orderNo: String, val orderDate: String, val customerCode: String, val customerName: String, val sourceQuotationNo: String, val expectedDate: String, val status: String, val notes: String, val lines: List<CommercialLine>) {
    /**
     * Each total is recomputed from the lines on every access and never stored.
     */
    val subtotal get() = lines.sumOf { it.taxable }; val vatTotal get() = lines.sumOf { it.vatAmount }; val total get() = lines.sumOf { it.total }
    fun toFields() = JSONObject().put("OrderNo", orderNo).put("SourceQuotationNo", sourceQuotationNo).put("ExpectedDate", expectedDate).commonPartyFields(customerCode, customerName, orderDate, status, notes, lines)
    /**
     * Missing keys become empty strings, while a missing status falls back to a fixed default.
     */
    companion object { fun fromFields(f: JSONObject) = SalesOrder(f.optString("OrderNo"), f.optString("DocumentDate"), f.optString("PartyCode"), f.optString("PartyName"), f.optString("SourceQuotationNo"), f.optString("ExpectedDate"), f.optString("Status", "مفتوح"), f.optString("Notes"), linesFromFields(f)) }
}
