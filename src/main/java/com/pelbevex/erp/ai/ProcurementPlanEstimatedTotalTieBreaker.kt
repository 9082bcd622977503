/*
 * Wraps another recommendation comparator and uses estimatedTotal only to break its ties.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.SmartPurchaseRecommendation
import java.util.Comparator

private class ProcurementPlanEstimatedTotalTieBreaker(
    private val comparator: Comparator<SmartPurchaseRecommendation>
) : Comparator<SmartPurchaseRecommendation> {
    override fun compare(a: SmartPurchaseRecommendation, b: SmartPurchaseRecommendation): Int {
        val previousCompare = comparator.compare(a, b)
        // Only a zero result falls through. Totals are compared b against a, so the larger
        // estimated total sorts first.
        return if (previousCompare != 0) previousCompare
        else compareValues(b.estimatedTotal, a.estimatedTotal)
    }
}
