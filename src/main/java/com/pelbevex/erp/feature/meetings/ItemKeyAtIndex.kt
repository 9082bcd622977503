/*
 * Turns an item key selector into an index-based one by looking up items[index].
 */
package com.pelbevex.erp.feature.meetings

private class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
