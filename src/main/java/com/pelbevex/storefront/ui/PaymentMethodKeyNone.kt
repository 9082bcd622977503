/*
 * Maps any item to null, returning Void? since null is its only value.
 */
package com.pelbevex.storefront.ui

object PaymentMethodKeyNone : (Any?) -> Any? {
    override fun invoke(item: Any?): Void? = null
}
