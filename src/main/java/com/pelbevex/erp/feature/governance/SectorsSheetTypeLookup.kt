/*
 * Maps an index to contentType applied to that list item. The result may be null.
 */
package com.pelbevex.erp.feature.governance

public class SectorsSheetTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
