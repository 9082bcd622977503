/*
 * Adapts a per-item key function into an index lookup over the given list; out-of-range indexes
 * throw.
 */
package com.pelbevex.erp.feature.commercial

// Maps an item index to the key of the item at that position.
class CommercialEditorKeyedItems(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
