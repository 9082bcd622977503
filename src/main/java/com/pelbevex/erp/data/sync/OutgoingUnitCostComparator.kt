/*
 * Compares Triple elements by their nullable String first component, with nulls sorting first.
 */
package com.pelbevex.erp.data.sync

@JvmName("selectorByOutgoingUnitCost1")
internal fun <T> selectorByOutgoingUnitCost() = Comparator<T> { a, b ->
    compareValues((a as Triple<*, *, *>).first as String?, (b as Triple<*, *, *>).first as String?)
}
