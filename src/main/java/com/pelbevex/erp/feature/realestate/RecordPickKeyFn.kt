/*
 * Turns a list index into key(items[index]); the index must lie within items.
 */
package com.pelbevex.erp.feature.realestate

import com.pelbevex.erp.data.model.SyncedRecord

class RecordPickKeyFn(private val key: (SyncedRecord) -> Any, private val items: List<SyncedRecord>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
