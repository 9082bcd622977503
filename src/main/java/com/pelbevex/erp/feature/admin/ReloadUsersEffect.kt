/*
 * Reloads the user list by handing the loading flag, error slot, current-user holder and list
 * state unchanged to reloadUsers.
 */
package com.pelbevex.erp.feature.admin

internal suspend fun reloadUsersEffect(
    loading: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    error: androidx.compose.runtime.MutableState<kotlin.String?>,
    graph: com.pelbevex.erp.core.AppGraph,
    currentUser: androidx.compose.runtime.MutableState<com.pelbevex.erp.data.model.AuthUser?>,
    users: androidx.compose.runtime.MutableState<kotlin.collections.List<com.pelbevex.erp.data.ManagedUser>>
) {
    reloadUsers(loading, error, graph, currentUser, users)
}
