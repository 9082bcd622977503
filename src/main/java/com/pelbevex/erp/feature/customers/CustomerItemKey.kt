/*
 * Turns an item-to-key function into an index-to-key one by reading items[index] first.
 */
package com.pelbevex.erp.feature.customers

private class CustomerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
