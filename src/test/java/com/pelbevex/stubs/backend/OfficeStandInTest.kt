/*
 * One test adds, services, lists and deletes a vehicle, makes and joins a meeting room, then signs
 * up a second company, which lists no rooms and gets 403 on the first's store settings.
 */
package com.pelbevex.stubs.backend

import com.pelbevex.erp.core.network.ApiException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The online-only modules' per-path collections through the app's ApiClient. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OfficeStandInTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun collectionsStoreListActAndDeletePerTenant() = runBlocking {
        val first = standIn.signUp("office@firm.example")
        val api = standIn.api
        val vehicle = api.post("/api/v1/transport/vehicles", JSONObject().put("plate", "ABC 123")).body
        val id = vehicle.getString("id")
        api.post("/api/v1/transport/vehicles/$id/serviced", JSONObject())
        val listed = api.get("/api/v1/transport/vehicles").body.getJSONArray("items").objects().single()
        assertEquals("ABC 123" to "serviced", listed.getString("plate") to listed.getString("status"))
        api.delete("/api/v1/transport/vehicles/$id")
        assertEquals(0, api.get("/api/v1/transport/vehicles").body.getJSONArray("items").length())

        val room = api.post("/api/v1/meetings/rooms", JSONObject().put("title", "Weekly").put("displayName", "Ana")).body
        assertTrue(api.post("/api/v1/meetings/rooms/join", JSONObject().put("meetingCode", room.getString("meetingCode"))).body.getBoolean("succeeded"))

        // Another company sees none of it, and cannot reach the first company's store admin.
        standIn.auth.signOut()
        standIn.signUp("other@firm.example")
        assertEquals(0, api.getArray("/api/v1/meetings/rooms").body.length())
        val denied = runCatching { api.get("/api/v1/storefront/tenant/${first.tenantId}/settings") }.exceptionOrNull()
        assertEquals(403, (denied as ApiException).statusCode)
    }
}
