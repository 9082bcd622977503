/*
 * Turns a tenant's local backup into sync operations. Under a mutex that guards the in-memory
 * entity and trash maps, it checks the backup's format and tenant, then compares each backed-up
 * operation with the local state. It builds upsert specs for entities that are missing, deleted or
 * trashed, and, when asked, for those that changed. The gate is released before the batch is
 * enqueued and synced.
 */
package com.pelbevex.erp.data.sync

import kotlin.math.round
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeSyncRepository {

    /**
     * Every read of entities and trash in restoreLocalBackup happens inside this lock.
     */
    private val gate = Mutex()
    private val entities = mutableMapOf<String, EntityState>()
    private val trash = mutableMapOf<String, TrashEntry>()

    // Entity types that a local backup restore never brings back.
    private val restoreSkippedTypes: Set<String>

    // Locks the gate, binds the tenant and turns the backup's operations into upsert specs,
    // then releases the gate and enqueues the specs for sync.
    suspend fun restoreLocalBackup(
        tenant: String,
        root: JSONObject,
        includeChanged: Boolean,
    ): NativeErpSnapshot {
        // Throwing inside withLock releases the mutex before the exception propagates.
        val plan = gate.withLock {
            bindTenantLocked(tenant)
            if (root.optString("format") != "PELBEVEX-BACKUP") {
                throw IllegalArgumentException("الملف ليس نسخة احتياطية من PELBEVEX.")
            }
            val fileTenant = root.optString("tenantId")
            // Both sides are trimmed and compared ignoring case, so "T1 " matches "t1".
            if (!fileTenant.trim().equals(tenant.trim(), ignoreCase = true)) {
                throw IllegalArgumentException("هذه النسخة لحساب آخر ولا تُستعاد هنا.")
            }

            // One timestamp is shared by every spec of a restore, and the entity key keeps each
            // operationId unique.
            val stamp = System.currentTimeMillis()
            val specs = mutableListOf<OperationSpec>()
            backupOperations(root).forEach { op ->
                if (op.entityType in restoreSkippedTypes) return@forEach
                val key = entityKey(op.entityType, op.entityId)
                val current = entities[key]?.operation
                val trashed = trash.containsKey(key)
                // An entity counts as missing if it has no local operation, its last one is a
                // Delete (any case), or it sits in the trash. Missing entities are always
                // restored, and present ones only when includeChanged is set and the payload
                // differs.
                val missing = current == null || current.operationType.equals("Delete", true) || trashed
                if (!missing) {
                    if (!includeChanged) return@forEach
                    // The payloads are compared as raw strings, so the same fields in a different
                    // key order count as changed.
                    if (current!!.payloadJson == op.payloadJson) return@forEach
                }
                // A payload that fails to parse is skipped without failing the restore.
                val payload = runCatching { JSONObject(op.payloadJson) }.getOrNull() ?: return@forEach

                // التعافي من النسخة لا يمحو الواقع المحلي الأحدث: إن وجد المنتج محلياً،
                // تُصان كمياته وتكاليفه المتراكمة، ولا تُكتب صفرية أبداً.
                if (!missing && op.entityType == "Product") {
                    val localPayload = runCatching { JSONObject(current!!.payloadJson) }.getOrNull()
                    if (localPayload != null) {
                        // optDouble falls back to 0.0 when the local payload lacks the key.
                        payload.put("quantity", localPayload.optDouble("quantity", 0.0))
                        payload.put("cost", localPayload.optDouble("cost", 0.0))
                    }
                }

                specs += OperationSpec(
                    entityType = op.entityType,
                    entityId = op.entityId,
                    operationType = "Upsert",
                    payload = payload,
                    operationId = "backup-restore:$stamp:$key",
                )
            }
            specs
        }

        // This check runs after the lock is released, so an empty plan fails without enqueueing
        // anything.
        if (plan.isEmpty()) {
            throw IllegalArgumentException("لا يوجد ما يُستعاد: البيانات الحالية تحتوي كل ما في النسخة.")
        }
        return enqueueBatchAndSync(tenant, plan)
    }

    companion object {
        private fun dotNetTicksNow(): Long =
            System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        /**
         * round2(1.234) gives 123.4, which rounds to 123, then 1.23. kotlin.math.round breaks ties
         * to even, so 0.125 gives 12.5, then 12, then 0.12.
         */
        private fun round2(value: Double): Double = round(value * 100.0) / 100.0
        private fun round4(value: Double): Double = round(value * 10_000.0) / 10_000.0
    }
}
