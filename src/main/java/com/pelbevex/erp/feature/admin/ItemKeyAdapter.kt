/*
 * Turns a per-item key function into a lookup by index into items.
 */
package com.pelbevex.erp.feature.admin

internal class ItemKeyAdapter<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
