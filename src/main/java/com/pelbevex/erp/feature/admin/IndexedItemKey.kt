/*
 * Adapts a per-item key function so it is called by list index.
 */
package com.pelbevex.erp.feature.admin

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
