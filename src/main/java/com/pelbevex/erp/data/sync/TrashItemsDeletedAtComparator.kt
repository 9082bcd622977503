/*
 * Orders trash entries newest first by comparing deletion timestamps in reverse.
 */
package com.pelbevex.erp.data.sync

@JvmName("selectorByTrashItemsDeletedAt1")
internal fun <T> selectorByTrashItemsDeletedAt() = Comparator<T> { a, b ->
    compareValues((b as TrashEntry).deletedAtEpochMs, (a as TrashEntry).deletedAtEpochMs)
}
