/*
 * Looks up lines[index] and passes that line to the supplied key function.
 */
package com.pelbevex.erp.feature.supply

/** Maps a list index to the key of the line at that index. */
class VoucherItemKeyAt(
    private val key: (Any?) -> Any?,
    private val lines: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside lines throws from the list lookup.
     */
    override fun invoke(index: Int): Any? = key(lines[index])
}
