/*
 * Adapts a per-item content-type function so it is called by list index.
 */
package com.pelbevex.erp.feature.admin

class IndexedContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
