/*
 * Used as a key selector, this gives no item a key.
 */
package com.pelbevex.erp.feature.meetings

/**
 * Default per-item lambda for `items`: returns null for every item.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
