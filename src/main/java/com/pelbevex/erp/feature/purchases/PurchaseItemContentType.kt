/*
 * Maps a list index to the content type of the item at that index; an out-of-range index throws.
 */
package com.pelbevex.erp.feature.purchases

class PurchaseItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
