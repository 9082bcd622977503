/*
 * Decides which screens need a signed-in session and builds the state to use after sign-out.
 */
package com.pelbevex.erp.ui

internal object SessionAccessPolicy {
    fun requiresAuthenticatedSession(screen: Screen): Boolean {
        return screen != Screen.Splash && screen != Screen.Onboarding && screen != Screen.Login
    }

    /**
     * Without a session, Dashboard-like screens become Login, while Splash, Onboarding and Login
     * pass through unchanged.
     */
    fun effectiveScreen(requested: Screen, hasSession: Boolean): Screen =
        if (!hasSession && requiresAuthenticatedSession(requested)) Screen.Login else requested

    fun signedOutState(): AppState =
        AppState(Screen.Login, null, listOf(Screen.Login))
}
