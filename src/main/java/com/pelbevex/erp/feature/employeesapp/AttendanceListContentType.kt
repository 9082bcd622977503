/*
 * Turns a per-item content-type function into a lookup by index over a fixed list of items.
 */
package com.pelbevex.erp.feature.employeesapp

/** Maps an index to the content type of the item at that position. */
class AttendanceListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
