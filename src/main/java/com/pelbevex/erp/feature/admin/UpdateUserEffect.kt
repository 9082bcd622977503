/*
 * Saves an edited user through the repository while that user's id is held in busyUserId. On
 * success, the saved copy replaces the old entry, a confirmation naming the user is posted and the
 * editor closes. On failure, a readable error is stored instead.
 */
package com.pelbevex.erp.feature.admin

internal suspend fun updateUserEffect(
    draft: com.pelbevex.erp.data.ManagedUser,
    busyUserId: androidx.compose.runtime.MutableState<kotlin.String?>,
    error: androidx.compose.runtime.MutableState<kotlin.String?>,
    graph: com.pelbevex.erp.core.AppGraph,
    users: androidx.compose.runtime.MutableState<kotlin.collections.List<com.pelbevex.erp.data.ManagedUser>>,
    message: androidx.compose.runtime.MutableState<kotlin.String?>,
    editingUser: androidx.compose.runtime.MutableState<com.pelbevex.erp.data.ManagedUser?>
) {
    busyUserId.value = draft.id
    error.value = null
    // Failures are captured instead of thrown, so busyUserId is still cleared after a failed save.
    val result = runCatching { graph.userAccessRepository.updateUser(draft) }
    result.onSuccess { updated ->
        // Replace the edited user in place, keeping the list order.
        users.value = users.value.map { existing -> if (existing.id == updated.id) updated else existing }
        // The message uses the returned copy, so a renamed user is shown under the saved name.
        message.value = "حُفظت بيانات ${updated.fullName} وصلاحياته."
        editingUser.value = null
    }
    result.onFailure { error.value = it.friendlyAccessError() }
    busyUserId.value = null
}
