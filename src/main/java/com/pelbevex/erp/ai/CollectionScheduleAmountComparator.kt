/*
 * Breaks ties left by a wrapped comparator by sorting larger amounts first.
 */
package com.pelbevex.erp.ai

internal class CollectionScheduleAmountComparator(
        private val previous: Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem>
    ) : Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.MaturityItem,
            b: PelbevexCashMaturityPlanningEngine.MaturityItem
        ): Int {
            val chain = previous.compare(a, b)
            // The previous comparator decides first, and only an equal result falls through.
            if (chain != 0) return chain
            // Swapping b and a makes the order descending, so 500 sorts ahead of 200.
            return compareValues(b.amount, a.amount)
        }
    }
