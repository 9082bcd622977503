/*
 * What a record module's cards, overviews and editor extras may do through the shared record
 * page: open a record in the editor (new or existing), save a changed record at once, or set a
 * field of the record that is open in the editor. RecordModulePage builds one per page.
 */
package com.pelbevex.erp.feature.records

import com.pelbevex.erp.data.model.SyncedRecord

class RecordActions(
    /** Whether the user may add, edit and delete records on this page. */
    val canManage: Boolean,
    private val onOpen: (SyncedRecord, Boolean) -> Unit,
    private val onQuickSave: (SyncedRecord) -> Unit,
    private val onEdit: (String, String) -> Unit,
) {
    /** Opens [record] in the editor; [isNew] marks a record that is not stored yet. */
    fun open(record: SyncedRecord, isNew: Boolean = false) = onOpen(record, isNew)

    /** Saves [record] straight away, without the editor. */
    fun quickSave(record: SyncedRecord) = onQuickSave(record)

    /** Sets [field] of the record open in the editor to [value]. */
    fun edit(field: String, value: String) = onEdit(field, value)
}
