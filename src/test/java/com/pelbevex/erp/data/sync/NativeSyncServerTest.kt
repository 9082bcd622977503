/*
 * Runs NativeSyncRepository against a local BackendServer that has one seeded owner account. The
 * test signs in, saves a supplier online, spoils the access token and deletes the local store
 * file. It then pulls, so the supplier can only come back from the server after a token renewal.
 * start() and stop() bring the server up and down around each test.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.SettingsRepository
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.backend.BackendServer
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Push, pull and token renewal against the backend stand-in, reached through the saved base URL. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeSyncServerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackendServer

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = BackendServer().start()
        // The stored password is the server's own hash of "pass-1234", so signing in with the
        // plain text must match it.
        server.auth.newUser("owner@acme.test", server.auth.hash("pass-1234"), "tenant-acme",
            JSONArray().put("ClientAdmin"), JSONArray(), owner = true)
    }

    @After fun stop() = server.stop()

    @Test
    fun savedSupplierIsPushedThenPulledBackAfterTheLocalStoreIsLost() = runBlocking {
        val settings = SettingsRepository(context)
        // The base URL is saved before the API client and sign-in, so every call goes to this
        // server.
        settings.setBaseUrl(server.erpBaseUrl)
        val tokens = TokenVault(context)
        val device = DeviceIdentity(context)
        val api = ApiClient(settings, tokens, device, ApiEndpointResolver(context, settings))
        val user = AuthRepository(context, api, tokens, device).signIn("owner@acme.test", "pass-1234").getOrThrow()
        val tenant = user.tenantId!!
        // Each call builds a new repository over the same api, token vault and device.
        fun repository() = NativeSyncRepository(context, api, device, CategoryArtworkRepository(context, api))

        val pushed = repository().saveSupplier(tenant, Supplier("SUP-9", "مورد", "Supplier", "", "", 0.0))
        assertTrue(pushed.online)
        // Being online with nothing pending means the save reached the server and left the outbox
        // empty.
        assertEquals(0, pushed.pendingOperations)

        // A rejected access token is renewed once with the refresh token, and the call goes on.
        tokens.save("expired-token", tokens.refreshToken())
        // Deleting the local store file means the next snapshot can only come from the server.
        File(context.filesDir, "pelbevex-native-sync.json").delete()
        val pulled = repository().snapshot(tenant, refresh = true)
        assertTrue(pulled.suppliers.any { it.code == "SUP-9" })
        // The access token changed, which shows that a renewed token was saved.
        assertTrue(tokens.accessToken() != "expired-token")
    }
}
