/*
 * Maps an index to contentType(items[index]), which may be null; an out-of-range index throws.
 */
package com.pelbevex.erp.feature.projects

private class CompareTabContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
