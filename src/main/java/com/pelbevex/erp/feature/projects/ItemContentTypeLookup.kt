/*
 * Maps a list index to the content type that contentType gives for items at that position.
 */
package com.pelbevex.erp.feature.projects

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
