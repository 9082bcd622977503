/*
 * Parses the appearance name stored in each snapshot into an AppAppearance and forwards it.
 */
package com.pelbevex.erp.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AppAppearanceFlowCollector(
	private val downstream: FlowCollector<AppAppearance>,
	private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
	override suspend fun emit(value: Preferences) {
		val it = value
		// Unknown stored names fall back to SYSTEM
		val result = runCatching { AppAppearance.valueOf(it[repository.appearanceKey] ?: "SYSTEM") }
		// Enum valueOf is case-sensitive, so a name that differs only in case throws and is
		// caught, and SYSTEM is emitted; a missing key parses "SYSTEM" directly.
		downstream.emit(result.getOrDefault(AppAppearance.SYSTEM))
	}
}
