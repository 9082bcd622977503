/*
 * Key function that ignores its argument and always returns null.
 */
package com.pelbevex.erp.feature.inventory

object ItemsDefaultKeyNull : (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? = null
}
