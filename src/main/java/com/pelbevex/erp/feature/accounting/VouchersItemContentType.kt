/*
 * Adapts a per-item content-type function to index lookup over the captured list; out-of-range
 * indexes throw.
 */
package com.pelbevex.erp.feature.accounting

// Maps a list index to the content type of the item at that index
private class VouchersItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
