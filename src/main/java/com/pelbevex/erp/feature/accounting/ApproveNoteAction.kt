/*
 * Runs the approve request for a draft and turns its Result into changes to the screen's Compose
 * state.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.network.ApiClient

/** اعتماد المسودة؛ تُخفى المسودة عند النجاح وتُحفظ رسالة الخطأ عند الفشل */
private suspend fun runApprove(
    store: FinancialNotes,
    api: ApiClient,
    showDraft: MutableState<Boolean>,
    problem: MutableState<String?>,
) {
    // On failure the draft stays visible, and a throwable with no message stores null.
    store.approve(api)
        .onSuccess { showDraft.value = false }
        .onFailure { problem.value = it.message }
}
