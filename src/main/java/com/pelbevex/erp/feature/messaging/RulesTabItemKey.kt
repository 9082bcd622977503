/*
 * Adapts an item key function to lookup by index; out-of-range indexes throw.
 */
package com.pelbevex.erp.feature.messaging

class RulesTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
