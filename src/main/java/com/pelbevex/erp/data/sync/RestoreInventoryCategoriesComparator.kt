/*
 * Sorts root inventory categories before non-root ones, because the negated flag false sorts
 * before true.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryCategory

@JvmName("selectorByRestoreInventoryCategories1")
internal fun <T> selectorByRestoreInventoryCategories() = Comparator<T> { a, b ->
    compareValues(!(a as InventoryCategory).isRoot(), !(b as InventoryCategory).isRoot())
}
