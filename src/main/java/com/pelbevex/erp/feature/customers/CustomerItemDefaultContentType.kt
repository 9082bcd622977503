/*
 * Maps every item to null, which gives all items one shared content type.
 */
package com.pelbevex.erp.feature.customers

private object CustomerItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
