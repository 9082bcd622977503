/*
 * For each preferences snapshot, forwards whether the remote control key is present.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RemoteControlFlowCollector(
	private val downstream: FlowCollector<Boolean>,
	private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		val it = value
		// Only presence is checked; the stored value itself is never read.
		downstream.emit(it.contains(repository.remoteControlKey))
	}
}
