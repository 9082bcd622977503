/*
 * Sets the shared dispute state to its milestone record when invoked, acting as a button click
 * handler.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SyncedRecord

internal class DisputeOpenAction(
    private val record: SyncedRecord,
    private val disputeOn: MutableState<SyncedRecord?>,
) : () -> Unit {
    override fun invoke() {
        disputeOn.value = record
    }
}
