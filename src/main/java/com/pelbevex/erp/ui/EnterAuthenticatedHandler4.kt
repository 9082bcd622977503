/*
 * Binds enterAuthenticated to the lock controller, app scope, graph and state holder, giving a
 * callback that needs only the signed-in AuthUser.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.security.AppLockController
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.CoroutineScope

private class EnterAuthenticatedHandler4(
    private val appLockController: AppLockController,
    private val appScope: CoroutineScope,
    private val graph: AppGraph,
    private val state: MutableState<AppState>
) : (AuthUser) -> Unit {
    /**
     * Forwards the state holder itself rather than a snapshot of its value.
     */
    override fun invoke(user: AuthUser) = enterAuthenticated(appLockController, appScope, graph, state, user)
}
