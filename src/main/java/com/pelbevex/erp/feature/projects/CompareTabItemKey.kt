/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.pelbevex.erp.feature.projects

private class CompareTabItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
