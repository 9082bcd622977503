/*
 * Runs the reject request for a draft and turns its Result into changes to the screen's Compose
 * state.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.network.ApiClient

/** رفض المسودة؛ تُخفى المسودة عند النجاح وتُحفظ رسالة الخطأ عند الفشل */
private suspend fun runReject(
    store: FinancialNotes,
    api: ApiClient,
    showDraft: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // Success hides the draft but does not clear a problem message left by an earlier failure.
    store.reject(api)
        .onSuccess { showDraft.value = false }
        .onFailure { problem.value = it.message }
}
