/*
 * Singleton function whose Nothing? return type fits any nullable result.
 */
package com.pelbevex.erp.feature.messaging

/** Default item key: every item maps to null. */
object RulesTabNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
