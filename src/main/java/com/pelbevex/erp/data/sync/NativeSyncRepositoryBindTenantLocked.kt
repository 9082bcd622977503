/*
 * Binds the sync repository to one tenant. Every in-memory sync field is reset, and the saved JSON
 * file is reloaded only if it names the same tenant. Entities load before the outbox, so pending
 * operations are replayed on top of them. A stale rereadVersion clears the sync token and causes a
 * rewrite.
 */
package com.pelbevex.erp.data.sync

import org.json.JSONArray
import org.json.JSONObject

private suspend fun NativeSyncRepository.bindTenantLocked(tenant: String) {
    require(tenant.isNotBlank()) { "لا توجد جلسة فعالة. سجل الدخول مرة أخرى." }
    // Rebinding the current tenant keeps its loaded state untouched.
    if (tenantId == tenant) return
    tenantId = tenant
    syncToken = null
    lastSuccessfulSyncAtMs = 0L
    lastHrOperationalRefreshAtMs = 0L
    convergenceBootstrapVersion = 0
    // This is the same value checked after loading, so a tenant with no saved file never forces a
    // reread.
    rereadVersion = 2100
    quickSnapshotTenant = null
    quickSnapshot = null
    projectionCache = null
    invalidateProjectionLocked()
    entities.clear()
    outbox.clear()
    rejectedOutbox.clear()
    trash.clear()
    if (!file.exists()) return
    val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
    // A missing, unparseable or other-tenant file leaves the state empty.
    if (root.optString("tenantId") != tenant) return
    // org.json yields the text "null" for a JSON null, so that text also counts as no token.
    syncToken = root.optString("syncToken").takeIf { it.isNotBlank() && it != "null" }
    convergenceBootstrapVersion = root.optInt("convergenceBootstrapVersion", 0)
    // A file without rereadVersion reads as 0, which is below 2100 and forces a reread.
    rereadVersion = root.optInt("rereadVersion", 0)
    val savedEntities = root.optJSONArray("entities") ?: JSONArray()
    repeat(savedEntities.length()) { index ->
        val operation = SyncOperation.fromJson(savedEntities.getJSONObject(index))
        entities[entityKey(operation.entityType, operation.entityId)] = EntityState(operation)
    }
    val savedOutbox = root.optJSONArray("outbox") ?: JSONArray()
    repeat(savedOutbox.length()) { index ->
        val operation = SyncOperation.fromJson(savedOutbox.getJSONObject(index))
        outbox[operation.operationId] = operation
        // This runs after all entities are loaded, so each pending operation is applied over them.
        applyLocked(operation)
    }
    val savedRejected = root.optJSONArray("rejectedOutbox") ?: JSONArray()
    repeat(savedRejected.length()) { index ->
        val item = savedRejected.optJSONObject(index) ?: return@repeat
        val operation = item.optJSONObject("operation")?.let(SyncOperation::fromJson) ?: return@repeat
        val reason = item.optString("reason").takeIf(String::isNotBlank)
            ?: "Rejected by server policy."
        val retryGroupId = item.optString("retryGroupId").takeIf { it.isNotBlank() && it != "null" }
        rejectedOutbox[operation.operationId] = BlockedSyncOperation(operation, reason, retryGroupId)
    }
    val savedTrash = root.optJSONArray("trash") ?: JSONArray()
    repeat(savedTrash.length()) { index ->
        val entry = TrashEntry.fromJson(savedTrash.getJSONObject(index))
        if (entry.key.isNotBlank()) trash[entry.key] = entry
    }
    // Example: a stored value of 0 clears syncToken and the last sync time, and is raised to 2100
    // before saving.
    val forceReread = rereadVersion < 2100
    if (forceReread) {
        syncToken = null
        lastSuccessfulSyncAtMs = 0L
        rereadVersion = 2100
    }
    val repairedConvergence = ensureConvergenceBootstrapLocked()
    if (repairedConvergence || forceReread) persistLocked()
}
