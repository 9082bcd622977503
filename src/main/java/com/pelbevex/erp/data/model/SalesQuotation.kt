/*
 * Holds a sales quotation and maps it to and from JSON fields, sharing the party, date, status,
 * notes and lines layout with sales orders through commonPartyFields.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class SalesQuotation(val quotationNo: String, val quotationDate: String, val customerCode: String, val customerName: String, val validUntil: String, val status: String, val notes: String, val lines: List<CommercialLine>) {
    /**
     * Each total sums its line field afresh on every read.
     */
    val subtotal get() = lines.sumOf { it.taxable }
    val vatTotal get() = lines.sumOf { it.vatAmount }
    val total get() = lines.sumOf { it.total }
    fun toFields() = JSONObject().put("QuotationNo", quotationNo).put("ValidUntil", validUntil).commonPartyFields(customerCode, customerName, quotationDate, status, notes, lines)
    /**
     * The date is read from the generic DocumentDate key, and a missing status gets a fixed
     * default that differs from the order's.
     */
    companion object { fun fromFields(f: JSONObject) = SalesQuotation(f.optString("QuotationNo"), f.optString("DocumentDate"), f.optString("PartyCode"), f.optString("PartyName"), f.optString("ValidUntil"), f.optString("Status", "مسودة"), f.optString("Notes"), linesFromFields(f)) }
}
