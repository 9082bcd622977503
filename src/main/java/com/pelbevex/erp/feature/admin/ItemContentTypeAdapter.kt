/*
 * Turns a per-item content-type function into an index lookup, and an index outside items throws.
 */
package com.pelbevex.erp.feature.admin

internal class ItemContentTypeAdapter<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
