package com.pelbevex.erp.core.network

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Which company server a request goes to, from the saved api_base_url setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiEndpointResolverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun onlyASavedPublicHttpsServerIsKeptAndLanOrBlankFallBackToThePublicOne() = runBlocking {
        val settings = SettingsRepository(context)
        val resolver = ApiEndpointResolver(context, settings)

        settings.setBaseUrl("  HTTPS://Api.Vendor.Example:8443/ ")
        assertEquals("https://api.vendor.example:8443", settings.baseUrl())
        assertEquals("https://api.vendor.example:8443", resolver.resolveForRequest(settings.baseUrl()))

        for (lan in listOf("http://192.168.1.20:5055", "https://10.0.0.7:5443", "http://localhost:5055")) {
            assertEquals(ApiEndpointResolver.PUBLIC_URL, resolver.resolveForRequest(lan))
        }
        // The fallback is saved, so the next start asks the same server.
        assertEquals(ApiEndpointResolver.PUBLIC_URL, settings.baseUrl())
        assertEquals(ApiEndpointResolver.PUBLIC_URL, resolver.resolveForRequest(""))
    }
}
