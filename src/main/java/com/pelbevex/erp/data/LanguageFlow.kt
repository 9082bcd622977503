/*
 * Maps each preferences snapshot to an AppLanguage parsed from the stored name.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val repository: SettingsRepository,
) : kotlinx.coroutines.flow.Flow<AppLanguage> {
    override suspend fun collect(collector: FlowCollector<AppLanguage>) {
        source.collect {
            // A missing key and an unknown stored name both give ARABIC, because valueOf throws on
            // the unknown name and runCatching swaps in the default.
            collector.emit(runCatching { AppLanguage.valueOf(it[repository.languageKey] ?: AppLanguage.ARABIC.name) }.getOrDefault(AppLanguage.ARABIC))
        }
    }
}
