/*
 * Maps a list index to the content type derived from the item at that position.
 */
package com.pelbevex.erp.feature.messaging

class ContactsTabContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
