/*
 * Adapts a Boolean collector to receive preferences snapshots, forwarding the notification flag
 * from each one.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationCodexCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key counts as enabled.
        collector.emit(value[repository.notificationCodexKey] ?: true)
    }
}
