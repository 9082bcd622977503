/*
 * Turns a per-item content-type function into an index lookup; with CommercialEditorNullKey, every
 * index yields null.
 */
package com.pelbevex.erp.feature.commercial

// Maps an item index to the content type of the item at that position.
class CommercialEditorContentTypeItems(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
