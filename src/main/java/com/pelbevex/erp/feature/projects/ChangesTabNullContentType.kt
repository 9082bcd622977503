/*
 * Content-type function that returns null for every item.
 */
package com.pelbevex.erp.feature.projects

object ChangesTabNullContentType : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
