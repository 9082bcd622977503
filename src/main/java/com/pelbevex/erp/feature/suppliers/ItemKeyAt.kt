/*
 * Adapts a per-item key function to the index-based form lazy lists call.
 */
package com.pelbevex.erp.feature.suppliers

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
