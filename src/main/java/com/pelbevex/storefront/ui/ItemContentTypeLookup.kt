/*
 * Maps an index to its item's content type; an index outside items throws.
 */
package com.pelbevex.storefront.ui

private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
