/*
 * Adapts a per-item key function to lookup by index. An index outside items throws.
 */
package com.pelbevex.erp.feature.inventory

// Maps a list index to the key of the item at that index.
class ItemsDefaultKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
