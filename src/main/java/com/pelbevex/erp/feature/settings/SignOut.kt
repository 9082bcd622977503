/*
 * Signs out by raising signingOut, revoking the session, clearing local auth, then lowering the
 * flag and notifying the caller.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph

internal suspend fun signOut(
    graph: AppGraph,
    signingOut: MutableState<Boolean>,
    onSignedOut: () -> Unit,
) {
    signingOut.value = true
    // The local sign-out happens even if revoking the session fails.
    runCatching { graph.securityRepository.revokeCurrentSession() }
    graph.authRepository.signOut()
    signingOut.value = false
    // The callback runs only after the local sign-out has returned.
    onSignedOut()
}
