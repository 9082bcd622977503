/*
 * Forwards the stored remote control flag from every preferences snapshot.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RemoteControlFlow2Collector(
	private val downstream: FlowCollector<Boolean>,
	private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		val it = value
		// A missing key reads as false, so an empty store emits false.
		downstream.emit(it[repository.remoteControlKey] ?: false)
	}
}
