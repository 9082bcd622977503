/*
 * Index lookup over a per-item content-type function; the result may be null, and an out-of-range
 * index throws.
 */
package com.pelbevex.erp.feature.pos

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
