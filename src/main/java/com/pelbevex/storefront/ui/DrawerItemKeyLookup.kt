/*
 * Adapts an item key function to index lookup, and out-of-range indexes throw.
 */
package com.pelbevex.storefront.ui

// Maps a list index to the key of the item at that index
internal class DrawerItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
