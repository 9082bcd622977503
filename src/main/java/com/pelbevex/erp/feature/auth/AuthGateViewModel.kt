/*
 * Decides, once per launch, where the app starts: onboarding on a first run, the home flow when a
 * saved session can be restored, otherwise sign-in. SplashScreen collects state and routes on it.
 */
package com.pelbevex.erp.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Where the launch gate stands. */
sealed interface AuthFlowState {
    data object CheckingSession : AuthFlowState
    data object NeedsOnboarding : AuthFlowState
    data object NeedsLogin : AuthFlowState

    /** A token is stored but no user could be restored from it, offline or from the server. */
    data object NeedsVerification : AuthFlowState
    data class Authenticated(val user: AuthUser) : AuthFlowState
}

class AuthGateViewModel(private val graph: AppGraph) : ViewModel() {
    private val _state = MutableStateFlow<AuthFlowState>(AuthFlowState.CheckingSession)
    val state: StateFlow<AuthFlowState> = _state

    init {
        viewModelScope.launch { _state.value = resolve() }
    }

    private suspend fun resolve(): AuthFlowState {
        if (!graph.settings.onboardingCompleted()) return AuthFlowState.NeedsOnboarding
        val auth = graph.authRepository
        if (!auth.hasSession()) return AuthFlowState.NeedsLogin
        // Offline first: the cached user (or the one rebuilt from the token) inside its 30-day window.
        auth.cachedSessionUser()?.let { return AuthFlowState.Authenticated(it) }
        // Past that window the stored token has to be confirmed by the server.
        return auth.currentUser().fold(
            onSuccess = { AuthFlowState.Authenticated(it) },
            onFailure = { AuthFlowState.NeedsVerification },
        )
    }
}
