/*
 * Ranks maturity items by their effective due date from the engine's effectiveDue, earliest first.
 * compareValues orders any null first.
 */
package com.pelbevex.erp.ai

internal class DuePaymentsDueComparator : Comparator<PelbevexCashMaturityPlanningEngine.MaturityItem> {
        override fun compare(
            a: PelbevexCashMaturityPlanningEngine.MaturityItem,
            b: PelbevexCashMaturityPlanningEngine.MaturityItem
        ): Int = compareValues(
            PelbevexCashMaturityPlanningEngine.effectiveDue(a),
            PelbevexCashMaturityPlanningEngine.effectiveDue(b)
        )
    }
