/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.pelbevex.erp.feature.profile

class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
