/*
 * Adds an amount tie-break, largest first, after a previous comparator.
 */
package com.pelbevex.erp.ai

internal class DueCollectionsAmountComparator(
        private val previous: Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem>
    ) : Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.MaturityItem,
            b: PelbevexCashMaturityPlanningEngine.MaturityItem
        ): Int {
            val chain = previous.compare(a, b)
            // A nonzero result from the previous key wins outright.
            if (chain != 0) return chain
            // The operands are reversed, so an amount of 900 precedes 150.
            return compareValues(b.amount, a.amount)
        }
    }
