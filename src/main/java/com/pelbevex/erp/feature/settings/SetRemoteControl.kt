/*
 * Forwards the remote-control switch straight to graph.settings, suspending until it returns.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

private suspend fun setRemoteControl(graph: AppGraph, enabled: Boolean) {
    graph.settings.setRemoteControl(enabled)
}
