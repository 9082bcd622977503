/*
 * Maps each preferences snapshot to the stored voice language string, emitting a fixed default
 * label when none is stored.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class VoiceLanguageFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val repository: SettingsRepository,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect { collector.emit(it[repository.voiceLanguageKey] ?: "اكتشاف تلقائي") }
    }
}
