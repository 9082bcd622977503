/*
 * Click handler for one picker row: it hands its record to onPick, then closes the picker by
 * clearing openDelegate.
 */
package com.pelbevex.erp.feature.realestate

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.model.SyncedRecord

import kotlin.Unit

class RecordPickClick(
    private val onPick: (SyncedRecord) -> Unit,
    private val r: SyncedRecord,
    private val openDelegate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onPick(r)
        // Close the picker once a record has been chosen.
        openDelegate.value = false
    }
}
