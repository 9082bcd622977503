/*
 * Ends sessions remotely then locally, clearing the caller's busy flag before returning control.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph

/** Revoke every session, then sign out locally. Signing out happens even if
 *  revoking fails. */
internal suspend fun revokeAndSignOut(graph: AppGraph, onSignedOut: () -> Unit, busy: MutableState<Boolean>) {
  runCatching { graph.securityRepository.revokeAllSessions() }
  graph.authRepository.signOut()
  // Cleared before onSignedOut, so the callback sees it false.
  busy.value = false
  onSignedOut()
}
