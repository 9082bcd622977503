/*
 * Holds a single normaliser that turns a typed phone number into the digit string used as a
 * WhatsApp address.
 */
package com.pelbevex.erp.feature.messaging

/** Normalise a contact number to WhatsApp-ready digits (E.164 without '+'). The country code
 *  defaults to 966 when [countryCode] has no digits. Non-digits are stripped, a leading 00 is
 *  dropped, a leading 0 is replaced by the country code, and short local numbers (9 digits or
 *  fewer) get the country code prepended. Longer numbers are taken as already international and
 *  kept as-is. */
fun waDigits(raw: String, countryCode: String): String {
    val cc = countryCode.filter { it.isDigit() }.ifBlank { "966" }
    var d = raw.filter { it.isDigit() }
    if (d.startsWith("00")) d = d.drop(2)
    // With cc 966, "050 123 4567" becomes "0501234567" and then "966501234567". "00966501234567"
    // loses its 00, is left with 12 digits and is kept.
    if (d.startsWith("0")) d = cc + d.drop(1)
    else if (d.length <= 9) d = cc + d      // bare local number → prefix the country code
    return d
}
