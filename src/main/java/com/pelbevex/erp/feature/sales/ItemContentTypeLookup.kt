/*
 * Index lookup that takes the item at an index and returns its contentType; an out-of-range index
 * throws.
 */
package com.pelbevex.erp.feature.sales

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
