/*
 * Bundles the refresh inputs into an object that can be passed wherever a no-argument callback is
 * expected.
 */
package com.pelbevex.erp.feature.store

import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope

/** Runs the screen's refresh with its captured state. */
private class SupportTicketsRefresh(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val graph: AppGraph,
    private val path: String,
    private val tickets: MutableState<List<SupportTicket>>
) : () -> Unit {
    /**
     * Every call forwards the same captured state holders, so repeated invocations act on the same
     * screen state.
     */
    override fun invoke() = refresh(tenant, scope, loading, error, graph, path, tickets)
}

/** Loads the tenant's tickets into the screen state, as the screen's own refresh does. */
private fun refresh(
    tenant: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    graph: AppGraph,
    path: String,
    tickets: MutableState<List<SupportTicket>>,
) {
    if (tenant.isBlank()) {
        loading.value = false
        error.value = "لا توجد بيانات مرتبطة بهذا الحساب."
        return
    }
    loading.value = true
    scope.launch {
        runCatching { graph.apiClient.getArray(path).body }
            .onSuccess { arr ->
                tickets.value = (0 until arr.length()).map { SupportTicket.fromJson(arr.getJSONObject(it)) }
                error.value = null
            }
            .onFailure { error.value = "تعذر تحميل الرسائل. تحقق من الاتصال بالخادم." }
        loading.value = false
    }
}
