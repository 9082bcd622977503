/*
 * A key function that maps every item to null, whatever the item is.
 */
package com.pelbevex.erp.feature.admin

// Default lazy-list key: items carry no explicit key.
internal object ItemKeyFallback : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
