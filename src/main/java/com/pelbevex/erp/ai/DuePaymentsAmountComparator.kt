/*
 * Extends a previous comparator with an amount key that sorts larger amounts first.
 */
package com.pelbevex.erp.ai

internal class DuePaymentsAmountComparator(
        private val previous: Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem>
    ) : Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.MaturityItem,
            b: PelbevexCashMaturityPlanningEngine.MaturityItem
        ): Int {
            val chain = previous.compare(a, b)
            // The amount is compared only when the earlier key ties.
            if (chain != 0) return chain
            // b comes before a, so 1,000 sorts ahead of 400.
            return compareValues(b.amount, a.amount)
        }
    }
