/*
 * Interprets a loosely typed isActive field on JSON records.
 */
package com.pelbevex.erp.data.model

import java.util.Locale
import org.json.JSONObject

// A missing flag counts as active; only explicit "off" values disable it.
fun JSONObject.activeFlag(): Boolean {
    val value = opt("isActive") ?: return true
    // Numbers truncate before testing, so 0.5 reads as off. Text is trimmed and lowercased, and
    // unlisted words count as active.
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        else -> value.toString().trim().lowercase(Locale.ROOT) !in
            setOf("0", "false", "no", "لا", "غير نشط", "موقوف")
    }
}
