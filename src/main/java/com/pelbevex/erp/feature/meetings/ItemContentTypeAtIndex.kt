/*
 * This is the same index adaptation as ItemKeyAtIndex, applied to the content-type selector.
 */
package com.pelbevex.erp.feature.meetings

private class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
