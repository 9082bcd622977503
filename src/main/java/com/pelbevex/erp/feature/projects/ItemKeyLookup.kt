/*
 * Maps a list index to the key that key computes for items at that position.
 */
package com.pelbevex.erp.feature.projects

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
