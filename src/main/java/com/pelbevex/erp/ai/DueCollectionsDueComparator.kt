/*
 * Sorts maturity items by ascending effective due date from the engine's effectiveDue.
 * compareValues places any null first.
 */
package com.pelbevex.erp.ai

internal class DueCollectionsDueComparator : Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.MaturityItem,
            b: PelbevexCashMaturityPlanningEngine.MaturityItem
        ): Int = compareValues(
            PelbevexCashMaturityPlanningEngine.effectiveDue(a),
            PelbevexCashMaturityPlanningEngine.effectiveDue(b)
        )
    }
