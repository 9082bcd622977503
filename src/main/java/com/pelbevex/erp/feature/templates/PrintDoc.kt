/*
 * Bundles everything needed to print one business document: the header, company and party details,
 * item lines, totals, and extras such as bank lines, statement rows and a QR payload.
 */
package com.pelbevex.erp.feature.templates

data class PrintDoc(
    val type: String,
    val number: String,
    val date: String,
    val company: String,
    val companyAddress: String = "",
    val companyTax: String = "",
    val partyName: String = "",
    val partyTax: String = "",
    val partyNo: String = "",
    val reference: String = "",
    val paymentMethod: String = "",
    val cashier: String = "",
    val lines: List<PrintLine> = emptyList(),
    val subtotal: Double = lines.sumOf { it.quantity * it.price - it.discount },
    val discount: Double = 0.0,
    val vat: Double = lines.sumOf { it.vat },
    val total: Double = subtotal + vat,
    val paid: Double = 0.0,
    val remaining: Double = 0.0,
    val extraTotals: List<Pair<String, Double>> = emptyList(),
    val amountWords: String = "",
    val memo: String = "",
    val notes: String = "",
    val qrPayload: String = "",
    val statementRows: List<List<String>> = emptyList(),
    val companyPhone: String = "",
    val companyCr: String = "",
    val banks: List<BankLine> = emptyList(),
    val logo: String = ""
)
