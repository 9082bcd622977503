/*
 * Shared singleton for any place where an item-to-value mapping is optional.
 */
package com.pelbevex.erp.feature.supply

// Default content type: every item maps to null.
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
