/*
 * Keeps a local outbox of pending sync operations beside a map of rejected ones, and reads
 * cross-device sync diagnostics from a gateway. Retrying moves rejected entries back into the
 * outbox under a mutex. Diagnostics are fetched off the main thread and parsed leniently from
 * JSON.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.CloudRejectedSyncOperation
import com.pelbevex.erp.data.model.CloudSyncCenterDiagnostics
import com.pelbevex.erp.data.model.CloudSyncDeviceStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeSyncRepository(
    private val syncGateway: AndroidSyncApiGateway
) {

    /**
     * Serializes every change to outbox and rejectedOutbox; the Locked helpers are called here
     * only while it is held, so concurrent retries cannot interleave their map edits.
     */
    private val gate = Mutex()

    /**
     * Keyed by operation id and kept in insertion order; putting an id that is already present
     * keeps its original position.
     */
    internal val outbox = LinkedHashMap<String, SyncOperation>()
    internal val rejectedOutbox = LinkedHashMap<String, BlockedSyncOperation>()

    /**
     * Returns false and changes nothing when the id is not in rejectedOutbox; otherwise returns
     * true after the moved entries are persisted.
     */
    suspend fun retryRejectedOperation(tenant: String, operationId: String): Boolean {
        return gate.withLock {
            bindTenantLocked(tenant)
            val rejected = rejectedOutbox[operationId] ?: return@withLock false
            val groupId = rejected.retryGroupId
            // Operations sharing a retry group are moved back to the outbox together.
            val operationsToRetry = if (groupId.isNullOrBlank()) {
                listOf(operationId to rejected)
            } else {
                // The requested id matches its own group, so it is always included. Example: if A
                // and B share group g and C has none, retrying A moves A and B and leaves C. The
                // filter builds a separate list first, so removing entries in the loop does not
                // disturb the iteration.
                rejectedOutbox.filterValues { it.retryGroupId == groupId }.toList()
            }
            operationsToRetry.forEach { (id, blocked) ->
                rejectedOutbox.remove(id)
                outbox[id] = blocked.operation
            }
            // Runs once, after the whole group has moved, so what is saved never holds a
            // half-moved group.
            persistLocked()
            true
        }
    }

    /**
     * The gateway call and parsing run on the IO dispatcher. Missing counts default to zero, and a
     * missing protocol version defaults to one.
     */
    suspend fun cloudSyncCenterDiagnostics(): CloudSyncCenterDiagnostics = withContext(Dispatchers.IO) {
        val json: JSONObject = syncGateway.centerDiagnostics()
        val devices = json.optJSONArray("devices")
        val rejected = json.optJSONArray("rejectedOperations")
        CloudSyncCenterDiagnostics(
            protocolVersion = json.optInt("protocolVersion", 1),
            activeDevices = json.optInt("activeDevices", 0),
            staleDevices = json.optInt("staleDevices", 0),
            pendingOperationsAcrossDevices = json.optInt("pendingOperations", 0),
            failedOperationsAcrossDevices = json.optInt("failedOperations", 0),
            unresolvedConflicts = json.optInt("unresolvedConflicts", 0),
            devices = (0 until (devices?.length() ?: 0)).mapNotNull { index ->
                val item = devices?.optJSONObject(index) ?: return@mapNotNull null
                CloudSyncDeviceStatus(
                    deviceId = item.optString("deviceId"),
                    lastSuccessfulSyncAt = item.optString("lastSuccessfulSyncAt").takeIf { it.isNotBlank() && it != "null" },
                    lastPushAt = item.optString("lastPushAt").takeIf { it.isNotBlank() && it != "null" },
                    lastPullAt = item.optString("lastPullAt").takeIf { it.isNotBlank() && it != "null" },
                    pendingOperations = item.optInt("pendingOperations", 0),
                    failedOperations = item.optInt("failedOperations", 0),
                    online = item.optBoolean("online", false),
                    status = item.optString("status")
                )
            },
            rejectedOperations = (0 until (rejected?.length() ?: 0)).mapNotNull { index ->
                val item = rejected?.optJSONObject(index) ?: return@mapNotNull null
                CloudRejectedSyncOperation(
                    deviceId = item.optString("deviceId"),
                    operationId = item.optString("operationId"),
                    entityType = item.optString("entityType"),
                    entityId = item.optString("entityId"),
                    reason = item.optString("reason"),
                    attempts = item.optInt("attempts", 0),
                    firstRejectedAt = item.optString("firstRejectedAt").takeIf { it.isNotBlank() && it != "null" },
                    lastRejectedAt = item.optString("lastRejectedAt").takeIf { it.isNotBlank() && it != "null" },
                    retryGroupId = item.optString("retryGroupId").takeIf { it.isNotBlank() && it != "null" }
                )
            }
        )
    }

}
