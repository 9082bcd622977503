/*
 * Queues a batch of entity changes for one tenant, applies them locally and saves them, then tries
 * to send them over the network, all while holding a single mutex. Each spec becomes a
 * SyncOperation with a random id and a version from nextVersion. Operations are added to the
 * outbox and applied before the first persist, so local state already reflects the batch whether
 * or not sending succeeds.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.DeviceIdentityStore
import com.pelbevex.erp.data.CostCenters
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// This file shows one part of the NativeSyncRepository class: the batch enqueue path and the
// construction of sync operations. The members below are declared in other parts of the class
// and are used here:
//   private fun purgeExpiredTrashLocked(): Boolean
//   private suspend fun syncNetworkLocked()
//   internal fun applyLocked(operation: SyncOperation)
//   private fun buildSnapshot(online: Boolean, message: String): NativeErpSnapshot
//   private suspend fun bindTenantLocked(tenant: String)
//   internal suspend fun persistLocked()
//   private fun nextVersion(): Long
//   internal fun entityKey(type: String, id: String): String
class NativeSyncRepository(private val context: Context) {
    private val device: DeviceIdentity = DeviceIdentityStore(context).device()
    /**
     * Serializes every change to outbox and trash. The Locked helpers expect the caller to hold it
     * already, and because Mutex is not reentrant they must not lock it again.
     */
    private val gate = Mutex()
    /**
     * Keyed by operationId; the LinkedHashMap keeps operations in the order they were enqueued.
     */
    internal val outbox = LinkedHashMap<String, SyncOperation>()
    internal val trash = LinkedHashMap<String, TrashEntry>()

    private suspend fun enqueueBatchAndSync(tenant: String, specs: List<OperationSpec>): NativeErpSnapshot =
        gate.withLock {
            bindTenantLocked(tenant)
            if (purgeExpiredTrashLocked()) {
                persistLocked()
            }
            // An empty batch throws only after tenant binding and trash purging have run, so the
            // purge may already have been persisted.
            require(specs.isNotEmpty()) { "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0645\u0644\u064a\u0627\u062a \u0644\u0644\u062d\u0641\u0638." }
            // Upserting an entity takes it back out of the trash.
            specs.filter { it.operationType.equals("Upsert", ignoreCase = true) }
                .forEach { spec -> trash.remove(entityKey(spec.entityType, spec.entityId)) }
            // A blank entityId throws during this map, before any operation reaches the outbox.
            val operations = specs.map { spec ->
                require(spec.entityId.isNotBlank()) { "\u0645\u0639\u0631\u0641 \u0627\u0644\u0633\u062c\u0644 \u0645\u0637\u0644\u0648\u0628." }
                val payload = if (spec.entityType == "JournalEntry") {
                    CostCenters.apply(tenant, spec.payload)
                } else {
                    spec.payload
                }
                createOperation(spec.entityType, spec.entityId, spec.operationType, payload, spec.stableIdempotencyKey)
            }
            // Each operation is stored in the outbox and then applied, one at a time in spec
            // order.
            for (operation in operations) {
                outbox[operation.operationId] = operation
                applyLocked(operation)
            }
            // Saving before the network call keeps the batch if sending throws.
            persistLocked()
            // When syncing fails the batch stays queued locally and an offline snapshot is returned.
            try {
                syncNetworkLocked()
                persistLocked()
                buildSnapshot(
                    true,
                    if (outbox.isEmpty()) {
                        "\u062a\u0645 \u0627\u0644\u062d\u0641\u0638 \u0648\u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629"
                    } else {
                        "\u062a\u0645 \u0627\u0644\u062d\u0641\u0638 \u0645\u062d\u0644\u064a\u064b\u0627 \u0648\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629"
                    }
                )
            } catch (e: Exception) {
                // Kotlin's CancellationException is an Exception, so a cancelled sync also ends up
                // here and returns an offline snapshot.
                persistLocked()
                buildSnapshot(false, "")
            }
        }

    private fun createOperation(
        entityType: String,
        entityId: String,
        operationType: String,
        payload: JSONObject,
        stableIdempotencyKey: String?
    ): SyncOperation {
        // The id is 32 hex characters with no hyphens.
        val operationId = UUID.randomUUID().toString().replace("-", "")
        // Without a stable key, the key embeds the fresh operationId, for example
        // "d1:JournalEntry:42:<id>". It is therefore unique on every call, and resubmitting the
        // same spec is not deduplicated.
        return SyncOperation(operationId, stableIdempotencyKey ?: "${device.deviceId}:$entityType:$entityId:$operationId", entityType, entityId, operationType, nextVersion(), payload.toString(), Instant.now().toString(), device.deviceId, attemptCount = 1, tenantId = scopeValue(payload, setOf("tenantId")), branchId = scopeValue(payload, setOf("branchId")), warehouseId = scopeValue(payload, setOf("warehouseId")))
    }
}
