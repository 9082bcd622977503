/*
 * Maps an item index to that item's key; an index outside items throws.
 */
package com.pelbevex.storefront.ui

private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
