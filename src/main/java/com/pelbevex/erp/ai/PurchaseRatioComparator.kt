/*
 * Orders purchase invoices by total over the supplied median, highest ratio first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.PurchaseInvoice

private class PurchaseRatioComparator(private val median: Double) : Comparator<PurchaseInvoice> {
    override fun compare(a: PurchaseInvoice, b: PurchaseInvoice): Int =
        compareValues(b.total / median, a.total / median)
}
