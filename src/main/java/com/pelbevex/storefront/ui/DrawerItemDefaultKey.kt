/*
 * Shared stateless lambda that returns null for any item.
 */
package com.pelbevex.storefront.ui

// Default content type for drawer list items: none
internal object DrawerItemDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
