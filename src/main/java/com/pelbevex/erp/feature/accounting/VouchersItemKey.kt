/*
 * Adapts a per-item key function to index lookup; out-of-range indexes throw.
 */
package com.pelbevex.erp.feature.accounting

// Maps a list index to the key of the item at that index
private class VouchersItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
