/*
 * Turns a list index into the content type of items[index], which may be null. An index outside
 * items throws.
 */
package com.pelbevex.erp.feature.realestate

import com.pelbevex.erp.data.model.SyncedRecord

class RecordPickContentTypeFn(private val contentType: (SyncedRecord) -> Any?, private val items: List<SyncedRecord>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
