/*
 * Orders PurchaseInvoice items by invoiceDate descending, newest invoice first; an element that is
 * not a PurchaseInvoice throws ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PurchaseInvoice

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending5<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PurchaseInvoice).invoiceDate,
        (a as PurchaseInvoice).invoiceDate
    )
}
