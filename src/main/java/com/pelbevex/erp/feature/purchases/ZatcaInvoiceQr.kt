/*
 * Holds the fields read from an invoice QR and derives a date and a VAT-number check.
 */
package com.pelbevex.erp.feature.purchases

data class ZatcaInvoiceQr(
    val sellerName: String,
    val vatNumber: String,
    val timestamp: String,
    val total: Double?,
    val vat: Double?,
    val signed: Boolean,
) {
    /**
     * Takes the first yyyy-mm-dd match in the timestamp, or an empty string if there is none.
     */
    val date: String get() = Regex("""\d{4}-\d{2}-\d{2}""").find(timestamp)?.value ?: ""
    /**
     * True only for 15 digits that start and end with 3.
     */
    val vatNumberValid: Boolean
        get() = vatNumber.length == 15 && vatNumber.all(Char::isDigit) && vatNumber.first() == '3' && vatNumber.last() == '3'
}
