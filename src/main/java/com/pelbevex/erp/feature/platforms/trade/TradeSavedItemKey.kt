/*
 * Looks up items[index] and passes it to the key function; an out-of-range index throws.
 */
package com.pelbevex.erp.feature.platforms.trade

/** Maps a list index to the key of the saved item at that index. */
class TradeSavedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<TradeItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
