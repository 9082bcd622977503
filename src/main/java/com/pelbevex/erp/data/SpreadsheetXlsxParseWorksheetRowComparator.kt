/*
 * Orders cells by ascending row. Both arguments are cast to SpreadsheetCell, so any other value
 * throws.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.SpreadsheetCell

class SpreadsheetXlsxParseWorksheetRowComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as SpreadsheetCell).row, (b as SpreadsheetCell).row)
    }
}
