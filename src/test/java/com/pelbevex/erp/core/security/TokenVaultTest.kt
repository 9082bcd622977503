package com.pelbevex.erp.core.security

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TokenVaultTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun savedTokensReadBackAndAreNotStoredInPlainText() {
        val vault = TokenVault(context)
        vault.save("access-1", "refresh-1")
        assertEquals("access-1", TokenVault(context).accessToken())
        assertEquals("refresh-1", TokenVault(context).refreshToken())
        val stored = context.getSharedPreferences("pelbevex_secure_session", Context.MODE_PRIVATE).getString("access", null)
        assertNotEquals("access-1", stored)
        // A blank refresh token removes the stored one.
        vault.save("access-2", " ")
        assertEquals("access-2", vault.accessToken())
        assertNull(vault.refreshToken())
    }
}
