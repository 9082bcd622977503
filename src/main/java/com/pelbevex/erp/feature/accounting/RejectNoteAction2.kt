/*
 * Sends the reject request; success sets showDraft to false, and failure keeps the draft and
 * stores the throwable's message in problem.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.network.ApiClient

private suspend fun runReject(
    store: FinancialNotes,
    api: ApiClient,
    showDraft: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    store.reject(api)
        .onSuccess { showDraft.value = false }
        .onFailure { problem.value = it.message }
}
