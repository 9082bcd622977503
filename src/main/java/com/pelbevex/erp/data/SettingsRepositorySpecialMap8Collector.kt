/*
 * Passes each Preferences value on as the face-check-before-password-change flag, false when the
 * key is absent (the pair of SettingsRepositorySpecialMap8).
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialMap8Collector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as Preferences)[repository.faceVerifyPasswordChangeKey] ?: false)
    }
}
