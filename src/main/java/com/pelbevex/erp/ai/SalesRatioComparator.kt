/*
 * Sorts sales invoices with the largest total-to-median ratio first; with median 50, a total of
 * 200 (ratio 4.0) comes before 100 (ratio 2.0).
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.SalesInvoice

private class SalesRatioComparator(private val median: Double) : Comparator<SalesInvoice> {
    override fun compare(a: SalesInvoice, b: SalesInvoice): Int =
        compareValues(b.total / median, a.total / median)
}
