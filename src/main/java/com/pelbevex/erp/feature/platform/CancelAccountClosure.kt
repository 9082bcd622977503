/*
 * Cancels an account closure through the graph's API client with the given reason, returning the
 * updated closure state.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountClosureApi
import com.pelbevex.erp.data.AccountClosureState

suspend fun cancelAccountClosure(graph: AppGraph, reason: String): AccountClosureState =
    AccountClosureApi.cancel(graph.apiClient, reason)
