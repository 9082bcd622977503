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
