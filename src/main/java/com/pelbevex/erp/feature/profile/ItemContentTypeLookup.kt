/*
 * Maps an index to contentType(items[index]), which may be null; out-of-range indexes throw.
 */
package com.pelbevex.erp.feature.profile

class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
