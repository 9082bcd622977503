/*
 * A () -> Unit callback that, each time it runs, stores its captured record in the shared editing
 * state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SyncedRecord

internal class EditRecordAction(
    private val editingState: MutableState<SyncedRecord?>,
    private val record: SyncedRecord
) : () -> Unit {
    override fun invoke() {
        editingState.value = record
    }
}
