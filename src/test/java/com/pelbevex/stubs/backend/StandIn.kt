package com.pelbevex.stubs.backend

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.SettingsRepository
import com.pelbevex.erp.data.SignupCodeRequired
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking

/** Test helper: the stand-in on a loopback port and the app's own ERP client pointed at it by its saved server address. */
class StandIn {
    init { AndroidKeyStoreStandIn.install() }
    val server = BackendServer().start()
    val context: Context = ApplicationProvider.getApplicationContext()
    val settings = SettingsRepository(context).also { runBlocking { it.setBaseUrl(server.erpBaseUrl) } }
    val tokens = TokenVault(context)
    val device = DeviceIdentity(context)
    val api = ApiClient(settings, tokens, device, ApiEndpointResolver(context, settings))
    val auth = AuthRepository(context, api, tokens, device)

    /** Signs up [email] through AuthRepository, reading the code from the stand-in's mail log. */
    fun signUp(email: String, password: String = "secret-pass-1") = runBlocking {
        val first = auth.signUp(email, password)
        check(first.exceptionOrNull() is SignupCodeRequired)
        val code = server.outbox.last { it.optString("to") == email }.optString("text").takeLast(6)
        auth.signUp(email, password, code).getOrThrow()
    }

    fun stop() = server.stop()
}
