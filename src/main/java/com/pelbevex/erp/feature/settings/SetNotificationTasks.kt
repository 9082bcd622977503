/*
 * Forwards the task-notification switch straight to graph.settings, suspending until it returns.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

internal suspend fun setNotificationTasks(graph: AppGraph, enabled: Boolean) {
    graph.settings.setNotificationTasks(enabled)
}
