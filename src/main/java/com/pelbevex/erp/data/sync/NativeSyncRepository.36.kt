/*
 * Moves a deleted entity into a trash map, saves it, then tries a network sync, all under one
 * mutex. Helpers ending in Locked expect the caller to already hold the gate.
 */
package com.pelbevex.erp.data.sync

import kotlin.math.round
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeSyncRepository {
    private val gate = Mutex()

    private val entities = linkedMapOf<String, EntityState>()
    private val trash = linkedMapOf<String, TrashEntry>()

    /**
     * Throws IllegalArgumentException for any operation other than Delete, even after the tenant
     * is bound and expired trash is purged.
     */
    private suspend fun moveToTrashAndSync(tenant: String, entityType: String, entityId: String, operationType: String, payload: JSONObject, stableIdempotencyKey: String? = null): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        require(operationType.equals("Delete", ignoreCase = true)) { "سلة المهملات مخصصة لعمليات الحذف فقط." }
        moveToTrashLocked(entityType, entityId, payload)
        persistLocked()
        // A sync failure is swallowed and reported as offline. The trash entry was already
        // persisted beforehand.
        val networkOnline = runCatching { syncNetworkLocked(); true }.getOrDefault(false)
        persistLocked()
        buildSnapshot(online = networkOnline, message = "نُقل العنصر إلى سلة المهملات ويمكن استعادته خلال 60 يومًا")
    }

    private fun moveToTrashLocked(entityType: String, entityId: String, deletePayload: JSONObject) {
        val key = entityKey(entityType, entityId)
        // A repeated delete keeps the first entry, with its restore payload and timestamp.
        if (trash.containsKey(key)) return
        val existing = entities[key]
        // A pending non-delete operation holds the latest state to restore from.
        val restorePayload = existing?.operation?.takeIf { !it.operationType.equals("Delete", true) }?.payloadJson
            ?: deletePayload.toString()
        val (category, title) = trashDisplayMetadata(entityType, entityId, restorePayload, deletePayload)
        trash[key] = TrashEntry(
            key,
            entityType,
            entityId,
            restorePayload,
            deletePayload.toString(),
            System.currentTimeMillis(),
            title,
            category
        )
    }

    companion object {
        private const val dotNetTicksAtUnixEpoch = 621355968000000000L

        private fun dotNetTicksNow(): Long {
            // A millisecond is 10,000 ticks of 100 ns, so epoch millis 0 gives exactly the
            // constant.
            return System.currentTimeMillis() * 10_000L + dotNetTicksAtUnixEpoch
        }

        /**
         * For example, 1.236 becomes 123.6, rounds to 124, and returns 1.24. kotlin.math.round
         * sends ties to even.
         */
        private fun round2(value: Double): Double = round(value * 100.0) / 100.0

        private fun round4(value: Double): Double = round(value * 10000.0) / 10000.0

    }
}
