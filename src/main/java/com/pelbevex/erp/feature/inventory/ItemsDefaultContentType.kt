/*
 * Adapts a per-item content-type function to lookup by index. Unlike the key variant, its result
 * may be null.
 */
package com.pelbevex.erp.feature.inventory

// Maps a list index to the content type of the item at that index.
class ItemsDefaultContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
