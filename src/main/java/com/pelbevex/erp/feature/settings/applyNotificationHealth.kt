/*
 * Delegates the health notification flag to the graph's settings and returns nothing.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save health notifications preference. */
suspend fun applyNotificationHealth(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationHealth(enabled)
}
