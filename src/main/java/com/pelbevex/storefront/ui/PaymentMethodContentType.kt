/*
 * Turns a per-item content-type function into a per-index one; null results pass through.
 */
package com.pelbevex.storefront.ui

class PaymentMethodContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
