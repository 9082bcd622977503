/*
 * Exercises the ways in through AuthViewModel, AuthRepository, ApiClient and performBiometric
 * against a StandIn backend. It covers password sign-in with a wrong then a right password, a
 * one-time reset code read from the server's outbox, the Google and Microsoft challenge setup, and
 * the account lock once the profile grace period passes. It also covers the fingerprint path with
 * no saved session. Each test gets its own StandIn and an AppGraph on its context, stopped
 * afterwards. Results that arrive on the main looper are awaited through onMain.
 */
package com.pelbevex.erp.feature.auth

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.pelbevex.erp.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.robolectric.Robolectric
import android.os.Looper
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.GoogleNotSetUpException
import com.pelbevex.erp.data.model.AccountProfileUpdate
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.stubs.backend.StandIn
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The ways in and the account completion, through the app's own classes, on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    private val standIn = StandIn()
    /**
     * Built on the StandIn's context rather than the Robolectric application, so every call in
     * these tests goes through that StandIn.
     */
    private val graph = AppGraph(standIn.context)

    @After fun down() = standIn.stop()

    /**
     * Idles the main looper, then returns the first non-null value of what, retrying every 20 ms.
     * After 30 seconds it throws "timed out", so a missing result fails the test instead of
     * hanging it.
     */
    private fun <T : Any> onMain(what: () -> T?): T {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    @Test
    fun signInWithPasswordOnTheLoginForm() {
        standIn.signUp("owner@shop.example")
        // Cleared so that the session checked at the end can only come from the form's submit.
        graph.authRepository.signOut()
        val vm = AuthViewModel(graph)
        var user: AuthUser? = null
        vm.setEmail("owner@shop.example")
        vm.setPassword("wrong-pass-9")
        vm.submit { user = it }
        // A wrong password surfaces as formError on the view-model state rather than as a thrown
        // error.
        assertEquals("البريد أو كلمة المرور غير صحيحة.", onMain { vm.state.value.formError })
        vm.setPassword("secret-pass-1")
        vm.submit { user = it }
        assertEquals("owner@shop.example", onMain { user }.email)
        assertTrue(graph.authRepository.hasSession())
    }

    @Test
    fun passwordResetSendsATemporaryCodeThatSignsIn() {
        standIn.signUp("reset@shop.example")
        graph.authRepository.signOut()
        val message = runBlocking { AuthViewModel(graph).requestPasswordReset("reset@shop.example") }.getOrThrow()
        assertTrue(message.isNotBlank())
        // The reset message's text ends with the six-character code, so the last six characters of
        // the newest message to that address are taken.
        val code = standIn.server.outbox.last { it.optString("to") == "reset@shop.example" }.optString("text").takeLast(6)
        assertEquals("reset@shop.example", runBlocking { graph.authRepository.signIn("reset@shop.example", code) }.getOrThrow().email)
        graph.authRepository.signOut()   // the code is used once
        assertTrue(runBlocking { graph.authRepository.signIn("reset@shop.example", code) }.isFailure)
    }

    @Test
    fun googleAndMicrosoftChallengesAreAnswered() {
        // The browser step itself reads its callback through the code's hidden (empty) literals, so it is not run here.
        val google = runBlocking { graph.authRepository.prepareGoogleBrowserSignIn() }.getOrThrow()
        val microsoft = runBlocking { graph.authRepository.prepareOutlookSignIn() }.getOrThrow()
        // Both browser challenges must carry a client id, and their nonces must differ. The native
        // Google flow, by contrast, fails with GoogleNotSetUpException.
        assertTrue(google.webClientId.isNotBlank() && microsoft.webClientId.isNotBlank() && google.nonce != microsoft.nonce)
        assertTrue(runBlocking { graph.authRepository.prepareGoogleSignIn() }.exceptionOrNull() is GoogleNotSetUpException)
    }

    @Test
    fun anOwnerPastTheGracePeriodIsLockedUntilTheProfileIsComplete() {
        standIn.signUp("new.owner@shop.example")
        assertTrue(runBlocking { graph.authRepository.accountProfile() }.getOrThrow().let { it.pending && !it.locked })
        // A freshly signed-up profile is pending but not locked. Backdating the server-side user's
        // createdAt by eight days pushes it past the grace period.
        standIn.server.auth.findUser("new.owner@shop.example")!!.put("createdAt", Instant.now().minus(Duration.ofDays(8)).toString())
        // The next API call fails and raises ApiClient.accountLocked, and accountProfile then
        // reports the lock too.
        assertTrue(runBlocking { runCatching { graph.apiClient.get(path = "/api/v1/ai/models") } }.isFailure)
        assertTrue(graph.apiClient.accountLocked.value)
        assertTrue(runBlocking { graph.authRepository.accountProfile() }.getOrThrow().locked)
        val after = runBlocking {
            // Completing the profile clears pending and the lock, after which the same API call
            // succeeds again.
            graph.authRepository.updateAccountProfile(
                AccountProfileUpdate("سالم علي", "+967711222333", "YE", "صنعاء", "متجر سالم", "تجزئة"),
            )
        }.getOrThrow()
        assertFalse(after.pending)
        assertFalse(graph.apiClient.accountLocked.value)
        assertTrue(runBlocking { runCatching { graph.apiClient.get(path = "/api/v1/ai/models") } }.isSuccess)
    }

    @Test
    fun fingerprintWithoutASavedSessionAsksForThePassword() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val snackbar = SnackbarHostState()
        val haptics = object : HapticFeedback { override fun performHapticFeedback(hapticFeedbackType: HapticFeedbackType) = Unit }
        // performBiometric runs on the main dispatcher, which onMain's looper idling drives. The
        // snackbar message is what is awaited, not the trailing callback.
        CoroutineScope(Dispatchers.Main).launch { performBiometric(activity, false, graph, snackbar, mutableStateOf(false), haptics) {} }
        assertEquals("لا توجد جلسة محفوظة على هذا الجهاز. سجّل الدخول بكلمة المرور.", onMain { snackbar.currentSnackbarData }.visuals.message)
    }
}
