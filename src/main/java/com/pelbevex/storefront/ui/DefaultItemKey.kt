/*
 * Ignores its argument and returns null for every item, null included.
 */
package com.pelbevex.storefront.ui

// Default key for list items: no explicit key.
private object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
