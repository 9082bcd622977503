/*
 * Describes a date range that is inclusive at both ends.
 */
package com.pelbevex.erp.feature.indicators

import java.time.LocalDate

internal data class Window(val from: LocalDate, val to: LocalDate) {
    fun has(date: String): Boolean {
        // Only the first ten characters are parsed, so a timestamp is judged by its date part, and
        // unparsable text returns false.
        val d = runCatching { LocalDate.parse(date.take(10)) }.getOrNull() ?: return false
        return !d.isBefore(from) && !d.isAfter(to)
    }
}
