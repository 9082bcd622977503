/*
 * Orders warehouse definitions by name, or by code when the name is blank, using natural string
 * order.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.WarehouseDefinition

@JvmName("mergeWarehousesSelector1")
internal fun <T> mergeWarehousesSelector() = Comparator<T> { a, b ->
    val ka = (a as WarehouseDefinition).let { it.name.ifBlank { it.code } }
    val kb = (b as WarehouseDefinition).let { it.name.ifBlank { it.code } }
    compareValues(ka, kb)
}
