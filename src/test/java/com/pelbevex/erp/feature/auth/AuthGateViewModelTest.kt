/*
 * Checks AuthGateViewModel's resolved state. With onboarding not completed it resolves to
 * NeedsOnboarding. Once onboarding is marked done and the session is cleared, it resolves to
 * NeedsLogin. resolved() builds a fresh gate for each check, so each check starts from the
 * settings just written.
 */
package com.pelbevex.erp.feature.auth

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.PelbevexApplication
import kotlinx.coroutines.runBlocking
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The launch gate sends a first run to onboarding, then to sign-in while no session is saved. */
@RunWith(RobolectricTestRunner::class)
class AuthGateViewModelTest {
    private val graph = ApplicationProvider.getApplicationContext<PelbevexApplication>().graph

    /**
     * Runs before each test, ahead of building any gate or touching the session.
     */
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    private fun resolved(): AuthFlowState {
        val gate = AuthGateViewModel(graph)
        val until = System.currentTimeMillis() + 10_000
        // Only CheckingSession is waited out. The loop idles the main looper every 10 ms for up to
        // 10 seconds, then returns whatever state the gate holds, so a timeout surfaces as a
        // CheckingSession mismatch.
        while (gate.state.value == AuthFlowState.CheckingSession && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return gate.state.value
    }

    @Test
    fun firstRunThenNoSession() {
        runBlocking { graph.settings.setOnboardingCompleted(false) }
        assertEquals(AuthFlowState.NeedsOnboarding, resolved())
        runBlocking { graph.settings.setOnboardingCompleted(true) }
        // Clears any saved session so the gate finds none.
        graph.authRepository.signOut()
        assertEquals(AuthFlowState.NeedsLogin, resolved())
    }
}
