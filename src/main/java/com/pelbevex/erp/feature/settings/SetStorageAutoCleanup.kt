/*
 * Forwards the storage auto-cleanup switch straight to graph.settings, suspending until it
 * returns.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph

private suspend fun setStorageAutoCleanup(graph: AppGraph, enabled: Boolean) {
    graph.settings.setStorageAutoCleanup(enabled)
}
