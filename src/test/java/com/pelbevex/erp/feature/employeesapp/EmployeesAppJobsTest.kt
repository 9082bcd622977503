package com.pelbevex.erp.feature.employeesapp

import android.content.ClipboardManager
import android.graphics.Bitmap
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The HR employees-app tab's invite, card check/reissue/requests and kiosks, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EmployeesAppJobsTest {
    private val standIn = StandIn()
    private val sara = HrEmployee("E-1", "سارة", "المالية", "محاسبة", "الرياض", "سعودية", "دائم", 5000.0, "نشط")

    @After fun stop() = standIn.stop()

    /**
     * Signing up creates the session that `AppGraph` then picks up, so the graph must be built
     * after `signUp` returns.
     */
    private fun graph(): AppGraph = standIn.signUp("hr@acme.example").let { AppGraph(standIn.context) }
    private fun collection(graph: AppGraph, path: String) = standIn.server.area("office")
        .getJSONObject(graph.authRepository.cachedSessionUser()!!.tenantId!!).getJSONObject("collections").getJSONArray(path)

    @Test
    fun inviteAsksForWhatsAppOnlyWithARealPhoneNumber() = runBlocking {
        val graph = graph()
        val result = mutableStateOf<JSONObject?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        // The WhatsApp toggle is passed as true, yet the stored invite has `sendWhatsapp` false,
        // because "0501" is not accepted as a real phone number. The busy flag starts true and
        // must be cleared at the end.
        inviteEmployee(graph, sara, mutableStateOf("0501"), mutableStateOf("sara@acme.example"), mutableStateOf(true), result, error, busy)
        assertNull(error.value)
        assertFalse(busy.value)
        val sent = collection(graph, "employees-app/invite").getJSONObject(0)
        assertEquals("E-1" to false, sent.getString("employeeNo") to sent.getBoolean("sendWhatsapp"))
        assertEquals(sent.getString("id"), result.value!!.getString("id"))
    }

    @Test
    fun reissuedCardIsVerifiedForItsHolderAndRequestsAreDecided() = runBlocking {
        val graph = graph()
        val tenant = graph.authRepository.cachedSessionUser()!!.tenantId!!
        graph.nativeSyncRepository.saveEmployee(tenant, sara)
        val message = mutableStateOf<String?>(null)
        reissueCard(graph, JSONObject().put("employeeNo", "E-1"), { message.value = it }, {})
        assertEquals("صدرت بطاقة جديدة وسُحبت السابقة.", message.value)
        val token = collection(graph, "employees-app/cards").getJSONObject(0).getString("token")

        val result = mutableStateOf<JSONObject?>(null)
        val reload = mutableIntStateOf(0)
        coroutineScope {
            // A QR verify of that token must report a valid card with the holder's name. It also
            // bumps the reload counter once, from 0 to 1.
            cardReaderAdminVerify(this, mutableStateOf(false), mutableStateOf(""), graph, result, mutableStateOf<Bitmap?>(null), standIn.context, reload, token, "qr")
        }
        assertTrue(result.value!!.getBoolean("valid"))
        assertEquals("سارة", result.value!!.getString("name"))
        assertEquals(1, reload.intValue)

        // The pending request is posted straight through the API client. Deciding it with `false`
        // rejects it.
        val request = graph.apiClient.post("/api/v1/employees-app/cards/requests", JSONObject().put("employeeNo", "E-1").put("status", "pending")).body
        val said = mutableStateOf("")
        coroutineScope { cardReaderAdminDecide(this, graph, said, reload, request.getString("id"), false) }
        assertEquals("رُفض الطلب.", said.value)
        // Once the request is decided it is no longer pending, so `hrAlerts` yields nothing for
        // the collection.
        assertTrue(hrAlerts(null, collection(graph, "employees-app/cards/requests").list()).isEmpty())
    }

    @Test
    fun kioskIsCreatedThenDeleted() = runBlocking {
        val graph = graph()
        // The error starts non-null so that the later null check shows a successful create clears
        // it.
        val error = mutableStateOf<String?>("old")
        val reload = mutableIntStateOf(0)
        val clipboard = standIn.context.getSystemService(ClipboardManager::class.java)!!
        val copied = listOf("البوابة", "المستودع").map {
            createKiosk(graph, mutableStateOf(it), standIn.context, error, reload)
            // After each create the clipboard holds that kiosk's URL, so the two reads capture one
            // URL per kiosk.
            clipboard.primaryClip!!.getItemAt(0).text.toString()
        }
        assertNull(error.value)
        suspend fun listed() = graph.apiClient.getArray("/api/v1/employees-app/kiosks").body.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertTrue(copied.all { it.isNotBlank() } && copied[0] != copied[1])
        assertEquals(listOf("البوابة", "المستودع") zip copied, listed().map { it.getString("name") to it.getString("url") })
        deleteKiosk(graph, listed()[0], reload)
        // Two creates and one delete leave the reload counter at 3. Only the second kiosk's URL
        // remains listed.
        assertEquals(3, reload.intValue)
        assertEquals(listOf(copied[1]), listed().map { it.getString("url") })
    }
}
