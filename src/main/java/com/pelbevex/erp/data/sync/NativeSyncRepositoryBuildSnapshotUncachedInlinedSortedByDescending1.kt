/*
 * Sorts SalesInvoice values latest invoiceDate first, because b is passed before a to
 * compareValues.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.SalesInvoice
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as SalesInvoice).invoiceDate, (a as SalesInvoice).invoiceDate)
    }
}
