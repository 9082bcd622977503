/*
 * Function object that ignores its argument and always returns null.
 */
package com.pelbevex.erp.feature.projects

internal object NullItemKey: (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
