/*
 * Returns null for every item, so all items share one null content type.
 */
package com.pelbevex.erp.feature.pos

// Default content type for a lazy list item: none.
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
