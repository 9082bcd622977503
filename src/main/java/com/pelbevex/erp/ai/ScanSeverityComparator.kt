/*
 * Puts findings with a higher severity rank first and leaves equal ranks tied.
 */
package com.pelbevex.erp.ai

private class ScanSeverityComparator : Comparator<PelbevexBusinessAnomalyEngine.Finding> {
    override fun compare(a: PelbevexBusinessAnomalyEngine.Finding, b: PelbevexBusinessAnomalyEngine.Finding): Int =
        compareValues(b.severity.rank, a.severity.rank)
}
