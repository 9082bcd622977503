/*
 * Orders SpreadsheetWorkbook items by updatedAt descending, so the most recently updated workbook
 * comes first in the result.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.SpreadsheetWorkbook

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending14<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SpreadsheetWorkbook).updatedAt,
        (a as SpreadsheetWorkbook).updatedAt
    )
}
