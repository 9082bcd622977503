/*
 * Maps a list index to its item's key, and an out-of-range index throws.
 */
package com.pelbevex.erp.feature.supply

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
