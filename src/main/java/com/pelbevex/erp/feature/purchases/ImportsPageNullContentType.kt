/*
 * Content-type function that returns null for any item it receives.
 */
package com.pelbevex.erp.feature.purchases

object ImportsPageNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
