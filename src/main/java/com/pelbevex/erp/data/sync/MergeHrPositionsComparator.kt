/*
 * Orders HR position records by their first non-blank key among Arabic name, English name and
 * position code, using natural string order.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrPositionRecord

@JvmName("mergeHrPositionsSelector1")
internal fun <T> mergeHrPositionsSelector() = Comparator<T> { a, b ->
    val ka = (a as HrPositionRecord).let { it.arabicName.ifBlank { it.englishName }.ifBlank { it.positionCode } }
    val kb = (b as HrPositionRecord).let { it.arabicName.ifBlank { it.englishName }.ifBlank { it.positionCode } }
    compareValues(ka, kb)
}
