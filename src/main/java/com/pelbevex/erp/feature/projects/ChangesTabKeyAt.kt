/*
 * Maps an index to its item's key; bad indexes throw.
 */
package com.pelbevex.erp.feature.projects

class ChangesTabKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
