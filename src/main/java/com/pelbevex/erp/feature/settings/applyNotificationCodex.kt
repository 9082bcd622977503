/*
 * Hands the Codex notification flag straight to the graph's settings setter.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save Codex notifications preference. */
suspend fun applyNotificationCodex(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationCodex(enabled)
}
