/*
 * A reusable callback that opens the editor for one user by storing that user as the editing
 * target.
 */
package com.pelbevex.erp.feature.admin

internal class SetEditingUserAction(
    private val user: com.pelbevex.erp.data.ManagedUser,
    private val editingUser: androidx.compose.runtime.MutableState<com.pelbevex.erp.data.ManagedUser?>
) : () -> Unit {
    override operator fun invoke() {
        editingUser.value = user
    }
}
