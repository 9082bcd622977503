/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.pelbevex.erp.feature.sales

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
