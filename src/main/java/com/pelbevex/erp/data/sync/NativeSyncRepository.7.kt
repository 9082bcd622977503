/*
 * Turns a backup JSON into sync operations and keeps only the newest non-delete operation for each
 * entity. It then counts how a restore would treat each one against the in-memory entities and
 * trash. previewLocalBackup holds the gate, binds the tenant, checks the format marker, runs
 * backupOperations and tallies adds, replacements and skipped types.
 */
package com.pelbevex.erp.data.sync

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 6 of 44 of the NativeSyncRepository class. This part holds the
// backup-ordering helpers, the Arabic kind labels, and the suspend routine that builds
// the preview of a local backup while holding the sync lock.
//
// Members used here that are declared in other parts:
//   private suspend fun bindTenantLocked(tenant: String)
//   fun entityKey(type: String, id: String): String
//   class LocalBackupPreview
class NativeSyncRepository {
    /**
     * A coroutine Mutex is not reentrant, so code running inside withLock on this gate must not
     * try to lock it again.
     */
    private val gate = Mutex()
    val entities = linkedMapOf<String, EntityState>()
    val trash = linkedMapOf<String, TrashEntry>()
    /**
     * Operations of these entity types are counted as conflicts and are never added or replaced in
     * the preview.
     */
    private val restoreSkippedTypes: Set<String>

    companion object {
        // Current time in .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10000L + 621355968000000000L

        // Math.rint rounds halves to even, so 0.125 becomes 12.5 after scaling, then 12, then
        // 0.12.
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }

    private fun backupOperations(root: JSONObject): List<SyncOperation> {
        val all = mutableListOf<SyncOperation>()
        val ents = root.optJSONArray("entities") ?: JSONArray()
        for (i in 0 until ents.length()) {
            // A malformed entry is dropped without error, so the preview total counts only entries
            // that parsed.
            runCatching { SyncOperation.fromJson(ents.getJSONObject(i)) }.onSuccess { all += it }
        }
        val ob = root.optJSONArray("outbox") ?: JSONArray()
        for (i in 0 until ob.length()) {
            runCatching { SyncOperation.fromJson(ob.getJSONObject(i)) }.onSuccess { all += it }
        }
        // Collapse to the single latest operation per entity (highest version).
        val latest = LinkedHashMap<String, MutableList<SyncOperation>>()
        for (op in all) {
            val k = entityKey(op.entityType, op.entityId)
            latest.getOrPut(k) { mutableListOf() }.add(op)
        }
        // maxByOrNull keeps the first of equal maxima, so on a version tie the entry from
        // "entities" beats the outbox one. Versions 3 and 5 yield 5.
        val winners = latest.values.mapNotNull { list -> list.maxByOrNull { it.entityVersion } }
        // Entities whose latest operation is a delete are excluded.
        return winners.filter { !it.operationType.equals("Delete", ignoreCase = true) }
    }

    /**
     * Only added items reach this labelling. A FeatureOperation is grouped by its payload's
     * featureKey, and a parse failure or blank key falls back to the shared label.
     */
    private fun restoreKind(op: SyncOperation): String = when (op.entityType) {
        "Customer" -> "العملاء"
        "Supplier" -> "الموردون"
        "Product" -> "الأصناف"
        "ChartAccount" -> "الحسابات"
        "HrEmployee" -> "الموظفون"
        "FeatureOperation" -> runCatching { org.json.JSONObject(op.payloadJson).optString("featureKey") }
            .getOrDefault(null)?.takeIf { it.isNotBlank() } ?: "بيانات أخرى"
        else -> "بيانات أخرى"
    }

    /** Validates a local backup JSON object and previews what restoring it would do. */
    suspend fun previewLocalBackup(tenant: String, root: JSONObject): LocalBackupPreview = gate.withLock {
        bindTenantLocked(tenant)
        val format = root.optString("format")
        if (format != "PELBEVEX-BACKUP") throw IllegalArgumentException("الملف ليس نسخة احتياطية من PELBEVEX.")
        val ops = backupOperations(root)
        var add = 0
        var replace = 0
        var conflict = 0
        val breakdown = mutableMapOf<String, Int>()
        for (op in ops) {
            // Skipped types never reach the breakdown map.
            if (op.entityType in restoreSkippedTypes) { conflict += 1; continue }
            val key = entityKey(op.entityType, op.entityId)
            val existing = entities[key]
            // An entity that is absent, whose stored operation is a delete, or whose key sits in
            // trash counts as an add.
            val isNew = existing == null || existing.operation.operationType.equals("Delete", ignoreCase = true) || trash.containsKey(key)
            if (isNew) {
                add += 1
                val k = restoreKind(op); breakdown[k] = (breakdown[k] ?: 0) + 1
            } else if (existing!!.operation.payloadJson != op.payloadJson) {
                replace += 1
            }
        }
        LocalBackupPreview(
            company = root.optString("companyName"),
            createdAt = root.optString("createdAt"),
            createdBy = root.optString("createdBy"),
            sameTenant = root.optString("tenantId").trim().equals(tenant.trim(), ignoreCase = true),
            total = ops.size, toAdd = add, toReplace = replace, toConflict = conflict,
            breakdown = breakdown,
        )
    }

}
