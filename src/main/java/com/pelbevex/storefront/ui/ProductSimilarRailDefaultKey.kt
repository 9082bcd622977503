/*
 * Key function that ignores its argument and always returns null.
 */
package com.pelbevex.storefront.ui

private object ProductSimilarRailDefaultKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
