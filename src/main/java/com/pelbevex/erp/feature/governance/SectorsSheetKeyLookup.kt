/*
 * Maps an index to key applied to that list item. An out-of-range index throws.
 */
package com.pelbevex.erp.feature.governance

public class SectorsSheetKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
