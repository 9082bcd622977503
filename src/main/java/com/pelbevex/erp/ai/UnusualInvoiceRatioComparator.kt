/*
 * Orders unusual invoices by their total divided by the median, largest ratio first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator
import kotlin.math.max

class UnusualInvoiceRatioComparator<T> : Comparator<T> {
    private fun PelbevexFinancialWatchdogEngine.UnusualInvoice.ratio(): Double {
        // The 0.01 floor prevents division by a zero median: a total of 50 with a median of 0
        // gives a ratio of 5000.
        return total / max(median, 0.01)
    }

    override fun compare(a: T, b: T): Int {
        return compareValues((b as PelbevexFinancialWatchdogEngine.UnusualInvoice).ratio(),
            (a as PelbevexFinancialWatchdogEngine.UnusualInvoice).ratio())
    }
}
