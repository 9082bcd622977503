/*
 * Turns a per-item key function into an index lookup; an index outside items throws.
 */
package com.pelbevex.erp.feature.pos

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
