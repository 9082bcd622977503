/*
 * Maps an index to the content type of the CashierCustodyRow there; bad indexes throw.
 */
package com.pelbevex.erp.feature.sales

internal class CashierCustodyItemContentTypeLambda(
    private val contentType: Function1<Any, Any?>,
    private val items: List<CashierCustodyRow>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType.invoke(items[p1])
    }
}
