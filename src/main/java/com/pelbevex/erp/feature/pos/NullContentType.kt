/*
 * A function that returns null for every argument it receives.
 */
package com.pelbevex.erp.feature.pos

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
