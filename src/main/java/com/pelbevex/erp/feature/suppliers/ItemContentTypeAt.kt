/*
 * Adapts a per-item content type function to the index-based form lazy lists call.
 */
package com.pelbevex.erp.feature.suppliers

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
