/*
 * Maps each preferences snapshot from the source flow to the stored base URL, emitting the
 * repository's default when the key is absent.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class BaseUrlFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val repository: SettingsRepository,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { collector.emit(it[repository.baseUrlKey] ?: repository.defaultBaseUrl) }
    }
}
