/*
 * Maps an index to its item's content type through contentType; bad indexes throw.
 */
package com.pelbevex.erp.feature.projects

class ChangesTabContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
