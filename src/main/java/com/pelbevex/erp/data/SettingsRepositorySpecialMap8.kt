/*
 * Turns a Preferences flow into a cold Boolean flow. Each collection re-subscribes upstream and
 * passes every value to a SettingsRepositorySpecialMap8Collector.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialMap8(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsRepositorySpecialMap8Collector(collector, repository))
    }
}
