/*
 * Orders cells by ascending column alone and ignores row. Both arguments must be SpreadsheetCell.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.SpreadsheetCell

class SpreadsheetXlsxWorksheetXmlColumnComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as SpreadsheetCell).column, (b as SpreadsheetCell).column)
    }
}
