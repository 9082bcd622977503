/*
 * Index-based wrapper over contentType. Null results pass through unchanged, and out-of-range
 * indexes throw.
 */
package com.pelbevex.storefront.ui

// Maps a list index to the content type of the item at that index
internal class DrawerItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
