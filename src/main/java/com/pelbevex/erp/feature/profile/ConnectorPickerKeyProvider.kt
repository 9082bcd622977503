/*
 * Maps an index to the key of that list item; an index out of range throws.
 */
package com.pelbevex.erp.feature.profile

private class ConnectorPickerKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
