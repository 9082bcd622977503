/*
 * Turns a per-item key function into a lookup by index over a fixed list of items.
 */
package com.pelbevex.erp.feature.employeesapp

/** Maps an index to the key of the item at that position. */
class AttendanceListItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
