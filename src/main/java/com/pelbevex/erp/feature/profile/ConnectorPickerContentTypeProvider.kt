/*
 * Maps an index to the content type of that list item; an index out of range throws.
 */
package com.pelbevex.erp.feature.profile

private class ConnectorPickerContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
