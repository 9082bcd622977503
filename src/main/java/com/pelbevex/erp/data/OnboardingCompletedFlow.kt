/*
 * Maps each preferences snapshot to whether onboarding is done, preferring a stored version
 * number.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingCompletedFlow(
    private val source: kotlinx.coroutines.flow.Flow<Preferences>,
    private val repository: SettingsRepository,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A stored version of 0 yields false even when the completed flag is true, and a missing
        // flag with no version also yields false.
        source.collect {
            // Falls back to the completed flag when no onboarding version is stored.
            collector.emit(
                it[repository.onboardingVersionKey]?.let { version -> version >= 1 }
                    ?: (it[repository.onboardingCompletedKey] == true),
            )
        }
    }
}
