/*
 * Sorts purchase invoices by invoiceDate in descending order by passing b before a to
 * compareValues. A null date, if allowed, sorts last.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.PurchaseInvoice

import kotlin.comparisons.compareValues

// Newest invoices first.
class DesktopDashboardProjectionPurchasesComparator : Comparator<PurchaseInvoice> {
    override fun compare(a: PurchaseInvoice, b: PurchaseInvoice): Int = compareValues(b.invoiceDate, a.invoiceDate)
}
