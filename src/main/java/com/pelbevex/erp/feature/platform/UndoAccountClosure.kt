/*
 * Undoes an account closure through the graph's API client and returns the resulting closure
 * state.
 */
package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountClosureApi
import com.pelbevex.erp.data.AccountClosureState

suspend fun undoAccountClosure(graph: AppGraph): AccountClosureState =
    AccountClosureApi.undo(graph.apiClient)
