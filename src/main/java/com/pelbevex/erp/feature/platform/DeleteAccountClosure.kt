package com.pelbevex.erp.feature.platform

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountClosureApi
import com.pelbevex.erp.data.AccountClosureState

/** Requests removal of the host's own account; [typed] is the confirmation text. */
suspend fun deleteAccountClosure(graph: AppGraph, reason: String, typed: String): AccountClosureState =
    AccountClosureApi.delete(graph.apiClient, reason, typed)
