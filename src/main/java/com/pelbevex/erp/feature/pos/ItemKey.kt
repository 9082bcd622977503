/*
 * Turns an index into the key of the item there; out-of-range indexes throw.
 */
package com.pelbevex.erp.feature.pos

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
