/*
 * Sorts trade items by trust total with compareValues' arguments reversed, so 9 precedes 5.
 */
package com.pelbevex.erp.feature.platforms.trade

// Most-trusted items rank first.
class TradeItemTrustDescending : Comparator<TradeItem> {
    override fun compare(a: TradeItem, b: TradeItem): Int = compareValues(b.trust.total, a.trust.total)
}
