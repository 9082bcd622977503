/*
 * Turns a preferences flow into a Boolean flow, emitting one value for each upstream snapshot.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DataDiagnosticsFlow(
	private val upstream: Flow<Preferences>,
	private val repository: SettingsRepository,
) : Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collect call builds a fresh collector, so concurrent collections share no state.
		upstream.collect(DataDiagnosticsFlowCollector(collector, repository))
	}
}
