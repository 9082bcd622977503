/*
 * An index outside the items list throws from the lookup before key runs.
 */
package com.pelbevex.storefront.ui

// Maps a list index to the key of the item at that index.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
