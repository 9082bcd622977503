/*
 * Delegates the usage notification flag to the graph's settings without validation.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save usage notifications preference. */
suspend fun applyNotificationUsage(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationUsage(enabled)
}
