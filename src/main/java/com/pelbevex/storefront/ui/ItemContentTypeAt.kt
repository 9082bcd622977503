/*
 * Unlike ItemKeyAt, the result may be null, for example when NullItemValue is the contentType.
 */
package com.pelbevex.storefront.ui

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
