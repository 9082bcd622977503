/*
 * Rewrites text for speech. It first expands abbreviations and symbols, case-insensitively and in
 * the map's insertion order, then drops thousands separators, reads decimal separators, turns
 * bullets into commas and collapses whitespace.
 */
package com.pelbevex.erp.feature.voice

object PelbevexArabicSpeechNormalizer {
    private val replacements = linkedMapOf(
        "ACME" to "أكمي",
        "SAR" to "ريال سعودي",
        "ر.س" to "ريال سعودي",
        "%" to " بالمئة ",
        "ERP" to "إي آر بي",
        "POS" to "نقطة البيع"
    )

    fun normalize(raw: String): String {
        var text = raw
        replacements.forEach { (k, v) -> text = text.replace(k, v, ignoreCase = true) }
        // drop thousands separators, then read a decimal separator between digits aloud
        text = text.replace(Regex("(?<=[0-9]),(?=[0-9]{3}(?![0-9]))"), "")
        text = text.replace(Regex("([0-9]+)[,.]([0-9]+)"), "$1 فاصلة $2")
        text = text.replace(Regex("[•▪◦]+"), ", ")
        return text.replace(Regex("\\s+"), " ").trim()
    }
}
