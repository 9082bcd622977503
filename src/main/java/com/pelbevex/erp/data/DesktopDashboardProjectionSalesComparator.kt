/*
 * Sorts sales invoices by invoiceDate in descending order by swapping the arguments to
 * compareValues. A null date, if allowed, sorts last.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.SalesInvoice

import kotlin.comparisons.compareValues

// Newest invoices first.
class DesktopDashboardProjectionSalesComparator : Comparator<SalesInvoice> {
    override fun compare(a: SalesInvoice, b: SalesInvoice): Int = compareValues(b.invoiceDate, a.invoiceDate)
}
