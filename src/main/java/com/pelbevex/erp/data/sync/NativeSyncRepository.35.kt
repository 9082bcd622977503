/*
 * Keeps an in-memory outbox of sync operations, entity states and trash entries behind one mutex,
 * so each call's bind, purge, mutate, persist and network steps never interleave. A trash restore
 * removes the entry, applies an Upsert rebuilt from its saved payload, persists, then attempts a
 * network sync.
 */
package com.pelbevex.erp.data.sync

import java.util.LinkedHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeSyncRepository {
    /**
     * Guards all three maps; the Locked-suffixed helpers are only called while it is held.
     */
    private val gate = Mutex()
    private val outbox = LinkedHashMap<String, SyncOperation>()
    private val entities = LinkedHashMap<String, EntityState>()
    private val trash = LinkedHashMap<String, TrashEntry>()
    suspend fun restoreTrashItem(tenant: String, key: String): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        // A missing key still returns a snapshot flagged true, after any purge was already
        // persisted.
        val entry = trash.remove(key) ?: return@withLock buildSnapshot(true, "العنصر غير موجود في سلة المهملات")
        val current = entities[entry.key]
        // Only queue a restore when the entity has no pending operation or is pending deletion.
        if (current?.operation == null || current.operation.operationType.equals("Delete", ignoreCase = true)) {
            // Unparseable saved JSON falls back to an empty object instead of failing the restore.
            val payload = runCatching { JSONObject(entry.restorePayloadJson) }.getOrDefault(JSONObject())
            val operation = createOperation(
                entry.entityType,
                entry.entityId,
                "Upsert",
                payload,
                "trash-restore:${entry.key}:${entry.deletedAtEpochMs}",
            )
            outbox[operation.operationId] = operation
            applyLocked(operation)
        }
        // Persisting before the network call keeps the local restore even if syncing throws.
        persistLocked()
        try {
            syncNetworkLocked()
            persistLocked()
            buildSnapshot(true, "تمت استعادة العنصر من سلة المهملات")
        } catch (e: Exception) {
            persistLocked()
            buildSnapshot(false, "تمت استعادة العنصر")
        }
    }
    companion object {
        private const val DOT_NET_UNIX_EPOCH_TICKS = 621_355_968_000_000_000L
        private const val DOT_NET_TICKS_PER_MILLISECOND = 10_000L

        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long =
            System.currentTimeMillis() * DOT_NET_TICKS_PER_MILLISECOND + DOT_NET_UNIX_EPOCH_TICKS

        /**
         * round4(1.23456) gives 1.2346; kotlin.math.round sends exact halves to the even
         * neighbour.
         */
        private fun round4(value: Double): Double = kotlin.math.round(value * 10000.0) / 10000.0
        private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0
    }
}
