/*
 * Checks friendlyError's mapping from a failure to one sentence. online() sets the active
 * network's capabilities through Robolectric shadows, with or without INTERNET, because the
 * no-connection sentence depends on that rather than on the exception. With internet present, a
 * wrapped timeout, an unknown host and an HTTP 403 each map to their own sentence. An
 * IllegalStateException's own message is shown as is, but one that reads like a Java exception
 * string falls back to a generic sentence.
 */
package com.pelbevex.erp.feature.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.network.ApiException
import com.pelbevex.erp.core.network.ApiNetworkException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** The one-sentence error every screen (sign-in included) shows, by kind of failure. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConnectionProblemTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun online(internet: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        // Leaving out the INTERNET capability makes the active network count as having no
        // internet.
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun failuresMapToTheirSentence() {
        online(false)
        // While offline, even a plain socket timeout maps to the no-connection sentence.
        assertEquals("لا يوجد اتصال بالإنترنت.", friendlyError(context, SocketTimeoutException()))
        online(true)
        assertEquals("الخادم تأخر في الرد.", friendlyError(context, ApiNetworkException("x", SocketTimeoutException())))
        assertEquals("الخادم غير متصل حاليًا.", friendlyError(context, UnknownHostException("api")))
        assertEquals("ليست لديك صلاحية لهذه الصفحة.", friendlyError(context, ApiException(403, "")))
        assertEquals("الصنف موجود.", friendlyError(context, IllegalStateException("الصنف موجود.")))
        assertEquals("تعذر إكمال الطلب.", friendlyError(context, IllegalStateException("java.lang.IllegalStateException: boom")))
    }
}
