/*
 * Finds the supplier's invoice number by scanning lines for an Arabic or English invoice-number
 * label and taking the first number-like token after it.
 */
package com.pelbevex.erp.feature.purchases

/**
 * The supplier's own invoice number, read from the text after an invoice-number
 * label in the scan, or empty if none is found.
 */
fun scannedInvoiceNumber(rawText: String): String {
    val labelled = Regex(
        "(رقم\\s*الفاتور[ةه]|الفاتور[ةه]\\s*رقم|invoice\\s*(no|number|#)|inv\\.?\\s*no)",
        RegexOption.IGNORE_CASE,
    )

    // Arabic-Indic digits are mapped to Western ones.
    val toWestern = mapOf(
        '٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4',
        '٥' to '5', '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9',
    )

    for (line in rawText.lines()) {
        val match = labelled.find(line) ?: continue
        // Everything after the label on the same line.
        val tail = line.substring(match.range.last + 1).map { toWestern[it] ?: it }.joinToString("")

        // The tail of "Invoice No: INV-00123" is ": INV-00123", which yields INV-00123: up to five
        // letters, an optional separator, a digit, then 2 to 29 more.
        val token = Regex("[A-Za-z]{0,5}[-/]?\\d[\\dA-Za-z\\-/]{2,29}").find(tail)
        // A labelled line without a token falls through to later lines.
        if (token != null) return token.value.trim('-', '/')
    }
    return ""
}
