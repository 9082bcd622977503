/*
 * Turns the preferences flow into a cold Boolean flow. Each collection re-subscribes upstream and
 * emits one Boolean per preferences value through SettingsRepositorySpecialMap9Collector.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialMap9(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsRepositorySpecialMap9Collector(collector, repository))
    }
}
