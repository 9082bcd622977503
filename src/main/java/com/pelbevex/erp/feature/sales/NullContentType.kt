/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pelbevex.erp.feature.sales

private object NullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
