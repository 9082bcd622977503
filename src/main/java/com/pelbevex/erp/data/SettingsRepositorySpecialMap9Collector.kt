/*
 * Emits, for each preferences value, the Boolean stored under
 * repository.faceVerifySensitiveOperationsKey, or false when that key is unset.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialMap9Collector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Values must be Preferences; any other value throws ClassCastException here.
        val preferences = value as Preferences
        val raw = preferences[repository.faceVerifySensitiveOperationsKey]
        val mapped = raw ?: false
        downstream.emit(mapped)
    }
}
