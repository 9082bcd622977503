/*
 * Creates a user through the repository while creating is true, then either adds the new user to
 * the list with a confirmation or records a readable error. The add dialog closes on both
 * outcomes.
 */
package com.pelbevex.erp.feature.admin

internal suspend fun createUserEffect(
    creating: androidx.compose.runtime.MutableState<kotlin.Boolean>,
    error: androidx.compose.runtime.MutableState<kotlin.String?>,
    graph: com.pelbevex.erp.core.AppGraph,
    request: com.pelbevex.erp.data.NewManagedUser,
    users: androidx.compose.runtime.MutableState<kotlin.collections.List<com.pelbevex.erp.data.ManagedUser>>,
    message: androidx.compose.runtime.MutableState<kotlin.String?>,
    addUserOpen: androidx.compose.runtime.MutableState<kotlin.Boolean>
) {
    creating.value = true
    error.value = null
    val result = runCatching { graph.userAccessRepository.createUser(request) }
    result.onSuccess { created ->
        users.value = (users.value + created).sortedBy { it.fullName }
        message.value = "أُضيف ${created.fullName}. يمكنك ضبط صلاحياته في أي وقت."
        addUserOpen.value = false
    }
    result.onFailure {
        error.value = it.friendlyAccessError()
        addUserOpen.value = false
    }
    creating.value = false
}
