/*
 * Passes the same states to reloadUsers as the ordinary reload effect, so a retry after an error
 * behaves exactly like a first load.
 */
package com.pelbevex.erp.feature.admin

internal suspend fun reloadUsersRetryEffect(
    loading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    error: androidx.compose.runtime.MutableState<kotlin.String?>,
    graph: com.pelbevex.erp.core.AppGraph,
    currentUser: androidx.compose.runtime.MutableState<com.pelbevex.erp.data.model.AuthUser?>,
    users: androidx.compose.runtime.MutableState<kotlin.collections.List<com.pelbevex.erp.data.ManagedUser>>
) {
    reloadUsers(loading, error, graph, currentUser, users)
}
