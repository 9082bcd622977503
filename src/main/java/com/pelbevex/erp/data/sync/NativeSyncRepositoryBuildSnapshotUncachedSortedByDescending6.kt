/*
 * Orders SalesQuotation items by quotationDate descending, so the newest quotation precedes older
 * ones in the sorted result.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.SalesQuotation

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending6<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SalesQuotation).quotationDate,
        (a as SalesQuotation).quotationDate
    )
}
