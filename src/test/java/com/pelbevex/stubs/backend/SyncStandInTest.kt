/*
 * One test pushes employees from two devices to get accepted, duplicate and conflict receipts,
 * pulls in two pages and acknowledges them against the center's counts, holds a long poll open
 * until a later push raises the version by one, and checks the snapshot lists all three employees.
 */
package com.pelbevex.stubs.backend

import com.pelbevex.erp.data.sync.AndroidSyncApiGateway
import com.pelbevex.erp.data.sync.SyncOperation
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sync protocol through the app's AndroidSyncApiGateway against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncStandInTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    private fun op(id: String, entity: String, version: Long, device: String, type: String = "HrEmployee") = SyncOperation(
        operationId = id, idempotencyKey = "key-$id", entityType = type, entityId = entity, operationType = "Upsert",
        entityVersion = version, payloadJson = """{"employeeNo":"$entity","fullName":"Name $entity"}""", occurredAt = "2026-12-16T00:00:00Z",
        sourceDeviceId = device,
    ).toJson()

    @Test
    fun pushPullAckWaitCenterAndSnapshot() = runBlocking {
        standIn.signUp("sync@firm.example")
        val gateway = AndroidSyncApiGateway(standIn.api)
        val pushed = gateway.push("phone-a", null, JSONArray().put(op("o1", "E1", 1, "phone-a")).put(op("o2", "E2", 1, "phone-a")))
        assertEquals(listOf(true, true), pushed.getJSONArray("receipts").objects().map { it.getBoolean("accepted") })
        // The same idempotency key is settled without being stored twice; an older version from another device conflicts.
        val again = gateway.push("phone-b", null, JSONArray().put(op("o1", "E1", 1, "phone-a")).put(op("o3", "E2", 1, "phone-b")))
        assertEquals(listOf("Duplicate", "Conflict"), again.getJSONArray("receipts").objects().map { it.getString("status") })

        val page1 = gateway.pull("phone-b", null, 1)
        assertEquals(1, page1.getJSONArray("operations").length())
        assertTrue(page1.getBoolean("hasMore"))
        val page2 = gateway.pull("phone-b", page1.getString("nextSyncToken"), 10)
        assertEquals("o2", page2.getJSONArray("operations").getJSONObject(0).getString("operationId"))
        assertFalse(page2.getBoolean("hasMore"))
        assertEquals(2, standIn.api.get("/api/v1/sync/center").body.getJSONArray("devices").objects().first { it.getString("deviceId") == "phone-b" }.getInt("pendingOperations"))
        gateway.acknowledge("phone-b", page2.getString("nextSyncToken"), JSONArray().put("o1").put("o2"))
        val center = gateway.centerDiagnostics()
        assertEquals(0, center.getInt("pendingOperations"))
        assertEquals(1, center.getInt("unresolvedConflicts"))

        val version = gateway.waitForChange(0).getLong("version")
        val waiting = async { gateway.waitForChange(version) }
        delay(300)
        gateway.push("phone-a", null, JSONArray().put(op("o4", "E3", 1, "phone-a")))
        assertEquals(version + 1, waiting.await().getLong("version"))

        val employees = standIn.api.get("/api/erp/snapshot?deviceId=phone-a").body.getJSONArray("employees")
        assertEquals(setOf("E1", "E2", "E3"), employees.objects().map { it.getString("employeeNo") }.toSet())
    }
}
