/*
 * Forwards the marketing notification flag to settings, and suspends, so call it from a coroutine.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save marketing notifications preference. */
suspend fun applyNotificationMarketing(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationMarketing(enabled)
}
