/*
 * Checks SessionAccessPolicy.effectiveScreen: without a session, Home and a ModuleHub resolve to
 * Login while Onboarding and Splash pass through, and with a session Home stays Home. It also
 * checks that signedOutState is Login with a stack of one entry.
 */
package com.pelbevex.erp.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/** Without a session only Splash, Onboarding and Login open; anything else falls back to Login. */
class SessionAccessPolicyTest {
    @Test
    fun protectedScreensFallBackToLoginWithoutSession() {
        assertEquals(Screen.Login, SessionAccessPolicy.effectiveScreen(Screen.Home, hasSession = false))
        assertEquals(Screen.Login, SessionAccessPolicy.effectiveScreen(Screen.ModuleHub("Marketing"), hasSession = false))
        assertEquals(Screen.Onboarding, SessionAccessPolicy.effectiveScreen(Screen.Onboarding, hasSession = false))
        assertEquals(Screen.Splash, SessionAccessPolicy.effectiveScreen(Screen.Splash, hasSession = false))
        assertEquals(Screen.Home, SessionAccessPolicy.effectiveScreen(Screen.Home, hasSession = true))
        val out = SessionAccessPolicy.signedOutState()
        assertEquals(AppState(Screen.Login, null, listOf(Screen.Login)), out)
    }
}
