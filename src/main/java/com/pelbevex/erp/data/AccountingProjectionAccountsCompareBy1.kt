/*
 * Ranks chart accounts by each code's position in the supplied map, so a code mapped to 0 precedes
 * one mapped to 1.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.ChartAccount

// Accounts listed in the given order come first; unknown codes sort last.
class AccountingProjectionAccountsCompareBy1(private val order: Map<String, Int>) : Comparator<ChartAccount> {
    /**
     * Two unknown codes both become Int.MAX_VALUE and compare as 0.
     */
    override fun compare(
        a: ChartAccount,
        b: ChartAccount,
    ): Int = compareValues(order[a.code] ?: Int.MAX_VALUE, order[b.code] ?: Int.MAX_VALUE)
}
