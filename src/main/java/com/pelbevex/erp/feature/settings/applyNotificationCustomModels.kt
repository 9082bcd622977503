/*
 * Forwards the custom-model notification flag to the graph's settings, and must be called from a
 * coroutine.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save custom model notifications preference. */
suspend fun applyNotificationCustomModels(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationCustomModels(enabled)
}
