/*
 * Orders map entries by their String keys in natural order. Keys of other types fail the cast.
 */
package com.pelbevex.erp.data

class SpreadsheetXlsxReadSortedByKeyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
    }
}
