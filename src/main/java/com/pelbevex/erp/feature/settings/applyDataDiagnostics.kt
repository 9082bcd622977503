/*
 * Passes the diagnostics flag unchanged to the graph's settings, adding no checks.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save diagnostics preference. */
suspend fun applyDataDiagnostics(graph: AppGraph, enabled: Boolean) {
    graph.settings.setDataDiagnostics(enabled)
}
