/*
 * Looks up items[index] and returns its content type from the given function, possibly null.
 */
package com.pelbevex.erp.feature.platforms.trade

class TradeSavedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<TradeItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
