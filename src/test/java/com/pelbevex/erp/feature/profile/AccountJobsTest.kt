package com.pelbevex.erp.feature.profile

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AccountVerification
import com.pelbevex.erp.feature.settings.signOut
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Password change, account verification and sign-out, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountJobsTest {
    private val standIn = StandIn()
    private val email = "owner@acme.example"

    @After fun stop() = standIn.stop()

    private fun sessions() = standIn.server.area("sessions").length()

    @Test
    fun passwordChangeSignsOutAndTheNewPasswordSignsIn() = runBlocking {
        standIn.signUp(email, "secret-pass-1")
        val graph = AppGraph(standIn.context)
        val wrong = graph.authRepository.changePassword("not-it", "brand-new-pass-22", "brand-new-pass-22")
        assertEquals("كلمة المرور الحالية غير صحيحة.", wrong.exceptionOrNull()?.message)
        // A wrong current password fails with a message and keeps the session.
        assertTrue(graph.authRepository.hasSession())

        assertTrue(graph.authRepository.changePassword("secret-pass-1", "brand-new-pass-22", "brand-new-pass-22").isSuccess)
        // A successful change ends the session, and only the new password signs in afterwards.
        assertFalse(graph.authRepository.hasSession())
        assertTrue(graph.authRepository.signIn(email, "secret-pass-1").isFailure)
        assertEquals(email, graph.authRepository.signIn(email, "brand-new-pass-22").getOrThrow().email)
    }

    @Test
    fun phoneThenCodeVerifiesTheAccount() = runBlocking {
        standIn.signUp(email)
        val graph = AppGraph(standIn.context)
        val state = mutableStateOf<AccountVerification?>(null)
        val message = mutableStateOf<String?>(null)
        val code = mutableStateOf("")
        val busy = mutableStateOf(true)
        var changed: AccountVerification? = null
        // The phone is given with surrounding spaces; busy starts true and the step must turn it
        // off.
        saveVerificationPhoneStep(graph, mutableStateOf(" 0500000001 "), { changed = it }, state, message, code, busy)
        assertTrue(state.value!!.codePending)
        assertFalse(busy.value)

        code.value = "000000"
        busy.value = true
        verifyAccountStep(graph, code, { changed = it }, state, message, busy)
        assertEquals("الرمز غير صحيح.", message.value)
        assertFalse(state.value!!.verified)

        // The code sent to the trimmed number is the last six characters of the newest outbox
        // message to it.
        code.value = standIn.server.outbox.last { it.optString("to") == "0500000001" }.optString("text").takeLast(6)
        verifyAccountStep(graph, code, { changed = it }, state, message, busy)
        assertTrue(changed!!.verified && graph.authRepository.accountVerification().getOrThrow().verified)
        // A verified code clears the entry field.
        assertEquals("", code.value)
    }

    @Test
    fun signOutEndsThisSessionAndSignOutAllEndsEvery() = runBlocking {
        standIn.signUp(email)
        val graph = AppGraph(standIn.context)
        val signingOut = mutableStateOf(false)
        var out = 0
        signOut(graph, signingOut, { out++ })
        // One device sign-out leaves no session on the server and no cached user.
        assertEquals(0, sessions())
        assertNull(graph.authRepository.cachedSessionUser())

        graph.authRepository.signIn(email, "secret-pass-1").getOrThrow()
        graph.authRepository.signIn(email, "secret-pass-1").getOrThrow()
        assertEquals(2, sessions())
        val busy = mutableStateOf(true)
        // Two sign-ins made two sessions; revoking ends both and calls the sign-out callback once
        // more, so out reaches 2.
        revokeAndSignOut(graph, { out++ }, busy)
        assertEquals(0, sessions())
        assertFalse(graph.authRepository.hasSession() || busy.value || signingOut.value)
        assertEquals(2, out)

        // With the server gone the revoke fails, and the device still signs out.
        graph.authRepository.signIn(email, "secret-pass-1").getOrThrow()
        standIn.stop()
        signOut(graph, signingOut, { out++ })
        assertFalse(graph.authRepository.hasSession())
        assertEquals(3, out)
    }
}
