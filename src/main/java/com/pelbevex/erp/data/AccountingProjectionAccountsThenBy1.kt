/*
 * Wraps another account comparator and breaks its ties by account code, so the order is
 * deterministic.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.ChartAccount

class AccountingProjectionAccountsThenBy1(private val base: Comparator<ChartAccount>) : Comparator<ChartAccount> {
    override fun compare(
        a: ChartAccount,
        b: ChartAccount,
    ): Int {
        // Only a zero result from base falls through to the code comparison.
        val previousCompare = base.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.code, b.code)
    }
}
