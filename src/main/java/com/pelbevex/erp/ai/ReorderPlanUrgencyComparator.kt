/*
 * Sorts product and recommendation pairs so the most urgent comes first, taking stock from the
 * product's quantity and demand from the recommendation.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.SmartPurchaseRecommendation
import com.pelbevex.erp.data.model.Product
import java.util.Comparator

private class ReorderPlanUrgencyComparator(
    private val safetyDays: Double
) : Comparator<Pair<Product, SmartPurchaseRecommendation?>> {
    /**
     * A pair with a null recommendation counts as 0.0 daily demand, so its score rests on quantity
     * alone. b is scored first, so higher scores come earlier.
     */
    override fun compare(
        a: Pair<Product, SmartPurchaseRecommendation?>,
        b: Pair<Product, SmartPurchaseRecommendation?>
    ): Int = compareValues(
            PelbevexProcurementAdvisorEngine.urgencyScore(b.first.quantity, b.second?.averageDailyDemand ?: 0.0, safetyDays),
            PelbevexProcurementAdvisorEngine.urgencyScore(a.first.quantity, a.second?.averageDailyDemand ?: 0.0, safetyDays)
        )
}
