/*
 * Breaks ties left by the previous comparator using ascending column. Chained after the row
 * comparator, this gives row-then-column order.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.SpreadsheetCell

class SpreadsheetXlsxParseWorksheetThenByComparator<T>(
    private val previousComparator: Comparator<Any?>,
) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = previousComparator.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues((a as SpreadsheetCell).column, (b as SpreadsheetCell).column)
    }
}
