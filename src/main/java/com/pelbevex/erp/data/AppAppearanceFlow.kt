/*
 * Turns a preferences flow into an AppAppearance flow, emitting one value for each upstream
 * snapshot.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppAppearanceFlow(
	private val upstream: Flow<Preferences>,
	private val repository: SettingsRepository,
) : Flow<AppAppearance> {
	override suspend fun collect(collector: FlowCollector<AppAppearance>) {
		// Each collect call builds a fresh collector, so concurrent collections share no state.
		upstream.collect(AppAppearanceFlowCollector(collector, repository))
	}
}
