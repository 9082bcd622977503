/*
 * Forwards the response notification flag unchanged, so true and false both pass through.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save response notifications preference. */
suspend fun applyNotificationResponses(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationResponses(enabled)
}
