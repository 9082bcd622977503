/*
 * Function that ignores its argument and returns null for every item.
 */
package com.pelbevex.storefront.ui

object NullItemValue : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
