/*
 * Passes the group chat notification flag directly to the graph's settings setter.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

/** Save group chat notifications preference. */
suspend fun applyNotificationGroupChats(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationGroupChats(enabled)
}
