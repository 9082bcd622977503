/*
 * Reads the meeting server host from the repository into serverHost state.
 */
package com.pelbevex.erp.feature.meetings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph

private suspend fun loadServerHost(graph: AppGraph, serverHost: MutableState<String>) {
    serverHost.value = graph.meetingsRepository.serverHost()
}
