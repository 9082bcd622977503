/*
 * Turns an item-based content-type function into an index-based one. An index outside items throws
 * IndexOutOfBoundsException.
 */
package com.pelbevex.erp.feature.employeesapp

/** يُعيد نوعَ المحتوى للعنصر الموجود عند الفهرس المُعطى. */
class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
