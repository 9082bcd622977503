/*
 * Maps an index to contentType(items[index]); an index outside items throws.
 */
package com.pelbevex.erp.feature.purchases

class ImportsPageItemContentType(
    val contentType: (Any) -> Any?,
    val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      return contentType(items[index])
    }
}
