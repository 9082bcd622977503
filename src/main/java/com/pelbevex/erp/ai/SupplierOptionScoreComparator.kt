/*
 * Orders supplier options by descending score. The highest score comes first, and equal scores
 * compare as zero.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

private class SupplierOptionScoreComparator : Comparator<PelbevexProcurementAdvisorEngine.SupplierOption> {
    override fun compare(
        a: PelbevexProcurementAdvisorEngine.SupplierOption,
        b: PelbevexProcurementAdvisorEngine.SupplierOption
    ): Int = compareValues(b.score, a.score)
}
