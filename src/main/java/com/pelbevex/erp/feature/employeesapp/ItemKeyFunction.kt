/*
 * Adapts an item-based key function to index-based lookup by fetching the item at that index
 * first.
 */
package com.pelbevex.erp.feature.employeesapp

/** يُعيد مفتاحَ العنصر الموجود عند الفهرس المُعطى. */
class ItemKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
