/*
 * Content-type function that returns null for every item, whatever its input.
 */
package com.pelbevex.erp.feature.messaging

object ContactsTabNoContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
