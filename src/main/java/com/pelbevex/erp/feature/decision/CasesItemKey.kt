/*
 * Maps a list index to key(items[index]); an out-of-range index throws from the list lookup.
 */
package com.pelbevex.erp.feature.decision

class CasesItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
