/*
 * Shared JSON and text helpers for model parsing.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

internal fun normalizeAsciiDigits(value: String): String = buildString(value.length) {
    for (character in value) {
        append(
            when (character) {
                in '\u0660'..'\u0669' -> '0' + (character - '\u0660')
                in '\u06F0'..'\u06F9' -> '0' + (character - '\u06F0')
                else -> character
            }
        )
    }
}

/**
 * Returns null for a missing key, a JSON null, blank text or the literal text "null" in any case.
 */
fun JSONObject.optNullableString(key: String): String? {
    if (!has(key) || isNull(key)) return null
    return optString(key).takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
}

/**
 * Maps Arabic-Indic and extended Arabic-Indic digits onto ASCII by offset from their zero, so a
 * barcode typed as "٠١٢" reads "012"; other characters pass through.
 */
fun String.normalizeAsciiDigits(): String = map { char ->
    when (char) {
        in '٠'..'٩' -> '0' + (char - '٠')
        in '۰'..'۹' -> '0' + (char - '۰')
        else -> char
    }
}.joinToString("")
