/*
 * Wraps a supplier-option comparator and breaks its ties by average unit cost.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

private class SupplierOptionUnitCostTieBreaker(
    private val comparator: Comparator<PelbevexProcurementAdvisorEngine.SupplierOption>
) : Comparator<PelbevexProcurementAdvisorEngine.SupplierOption> {
    override fun compare(
        a: PelbevexProcurementAdvisorEngine.SupplierOption,
        b: PelbevexProcurementAdvisorEngine.SupplierOption
    ): Int {
        val previousCompare = comparator.compare(a, b)
        // Unlike the score order, costs compare a against b, so they sort ascending. Costs 4.0 and
        // 6.0 put the 4.0 option first.
        return if (previousCompare != 0) previousCompare
        else compareValues(a.averageUnitCost, b.averageUnitCost)
    }
}
