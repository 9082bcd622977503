/*
 * Orders maturity items by ascending effective due date taken from the engine's effectiveDue.
 * compareValues places any null first.
 */
package com.pelbevex.erp.ai

internal class CollectionScheduleDueComparator : Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.MaturityItem,
            b: PelbevexCashMaturityPlanningEngine.MaturityItem
        ): Int = compareValues(
            PelbevexCashMaturityPlanningEngine.effectiveDue(a),
            PelbevexCashMaturityPlanningEngine.effectiveDue(b)
        )
    }
