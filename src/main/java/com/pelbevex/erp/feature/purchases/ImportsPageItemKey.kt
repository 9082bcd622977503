/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.pelbevex.erp.feature.purchases

class ImportsPageItemKey(
    val key: (Any) -> Any,
    val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
}
