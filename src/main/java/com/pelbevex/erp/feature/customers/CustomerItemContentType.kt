/*
 * Turns an item content-type function into an index-based one by reading items[index]; an
 * out-of-range index throws.
 */
package com.pelbevex.erp.feature.customers

private class CustomerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
