/*
 * A key function that ignores its item and always returns null.
 */
package com.pelbevex.erp.feature.purchases

object PurchaseItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
