/*
 * Adapts an item content-type function to lookup by index, and results may be null.
 */
package com.pelbevex.erp.feature.messaging

class RulesTabItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
