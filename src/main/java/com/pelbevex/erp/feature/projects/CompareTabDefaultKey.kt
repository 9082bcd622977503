/*
 * A function object that returns null for every argument.
 */
package com.pelbevex.erp.feature.projects

private object CompareTabDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? {
        return null
    }
}
