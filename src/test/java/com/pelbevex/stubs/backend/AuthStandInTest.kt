/*
 * One test takes an account in order through code-gated sign-up, wrong and right sign-ins, renewal
 * of an unusable access token by refresh, and a password change that ends the session.
 */
package com.pelbevex.stubs.backend

import com.pelbevex.erp.data.SignupCodeRequired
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

/** Accounts through the app's AuthRepository and ApiClient against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthStandInTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun signUpWithMailedCodeThenSignInRefreshAndChangePassword() = runBlocking {
        val auth = standIn.auth
        assertTrue(auth.signUp("ana@firm.example", "secret-pass-1").exceptionOrNull() is SignupCodeRequired)
        assertTrue(auth.signUp("ana@firm.example", "secret-pass-1", "000000").isFailure)
        val user = standIn.signUp("ana@firm.example")
        assertTrue(user.isTenantOwner && user.tenantId != null)
        assertNull(auth.companySubscription().getOrThrow())

        auth.signOut()
        assertEquals("البريد أو كلمة المرور غير صحيحة.", auth.signIn("ana@firm.example", "wrong-pass").exceptionOrNull()?.message)
        assertEquals(user.id, auth.signIn("ana@firm.example", "secret-pass-1").getOrThrow().id)

        // A rejected access token is renewed once with the refresh token, and the call goes through.
        standIn.tokens.save("not.a.token", standIn.tokens.refreshToken())
        assertEquals(user.id, auth.currentUser().getOrThrow().id)

        assertTrue(auth.changePassword("wrong-pass", "new-pass-22", "new-pass-22").isFailure)
        auth.changePassword("secret-pass-1", "new-pass-22", "new-pass-22").getOrThrow()
        assertFalse(auth.hasSession())
        assertTrue(auth.signIn("ana@firm.example", "secret-pass-1").isFailure)
        assertTrue(auth.signIn("ana@firm.example", "new-pass-22").isSuccess)
    }
}
