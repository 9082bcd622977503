/*
 * Maps a list index to the key computed for that item; an out-of-range index throws.
 */
package com.pelbevex.erp.feature.messaging

class ContactsTabItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
