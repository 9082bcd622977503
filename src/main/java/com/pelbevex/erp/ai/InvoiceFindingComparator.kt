/*
 * Orders findings by severity rank descending, so higher ranks come first; equal ranks tie.
 */
package com.pelbevex.erp.ai

private class InvoiceFindingComparator : Comparator<PelbevexBusinessAnomalyEngine.Finding> {
    override fun compare(a: PelbevexBusinessAnomalyEngine.Finding, b: PelbevexBusinessAnomalyEngine.Finding): Int =
        compareValues(b.severity.rank, a.severity.rank)
}
