/*
 * Maps a list index to the key of the CashierCustodyRow at that index.
 */
package com.pelbevex.erp.feature.sales

internal class CashierCustodyItemKeyLambda(
    private val key: Function1<Any, Any>,
    private val items: List<CashierCustodyRow>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(items[p1])
    }
}
