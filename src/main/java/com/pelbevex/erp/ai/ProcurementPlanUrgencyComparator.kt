/*
 * Sorts purchase recommendations so the most urgent comes first, using the engine's urgencyScore
 * of on-hand stock, average daily demand and safetyDays.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.SmartPurchaseRecommendation
import java.util.Comparator

private class ProcurementPlanUrgencyComparator(
    private val safetyDays: Double
) : Comparator<SmartPurchaseRecommendation> {
    /**
     * b is scored first. If a scores 5 and b scores 2, compareValues(2, 5) is negative, so a sorts
     * ahead.
     */
    override fun compare(a: SmartPurchaseRecommendation, b: SmartPurchaseRecommendation): Int =
        compareValues(
            PelbevexProcurementAdvisorEngine.urgencyScore(b.onHand, b.averageDailyDemand, safetyDays),
            PelbevexProcurementAdvisorEngine.urgencyScore(a.onHand, a.averageDailyDemand, safetyDays)
        )
}
