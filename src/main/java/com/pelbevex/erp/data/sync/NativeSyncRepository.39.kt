/*
 * Keeps outbox and entity state in two insertion-ordered maps that are guarded by one Mutex, and
 * methods ending in Locked expect the caller to hold it. syncHrNow takes the lock, binds the
 * tenant and runs the network sync. It refreshes the HR directory only if that sync succeeded,
 * then persists and returns a snapshot with a status message. The chart refresh rebuilds
 * ChartAccount entries from the server snapshot.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.ChartAccount
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository(
    private val api: ApiClient,
    private val device: DeviceIdentity
) {
    /**
     * The maps are plain LinkedHashMaps, so every read or write of them must happen inside
     * gate.withLock.
     */
    private val gate = Mutex()
    /**
     * Values here mark entities with local changes not yet sent, which the HR refresh refuses to
     * overwrite.
     */
    private val outbox = LinkedHashMap<String, SyncOperation>()
    private val entities = LinkedHashMap<String, EntityState>()

    /**
     * Wall-clock milliseconds of the last HR refresh that got past parsing; it stays 0 until the
     * first one.
     */
    private var lastHrOperationalRefreshAtMs = 0L

    /** Employee and branch counts reported by the last HR directory refresh. */
    @Volatile
    var hrDirectoryCounts: Pair<Int, Int>? = null
        private set

    /**
     * Accepts either key casing. If neither key exists or the array is empty, it returns and
     * leaves existing entries as they were. Ids derive only from the account code, so repeating a
     * refresh overwrites the same entity key instead of adding duplicates.
     */
    private suspend fun refreshRemoteChartOfAccountsLocked() {
        invalidateProjectionLocked()
        val response = api.get("/api/erp/snapshot?deviceId=${device.deviceId}").body
        val array = response.optJSONArray("chartOfAccounts")
            ?: response.optJSONArray("ChartOfAccounts")
            ?: return
        if (array.length() == 0) return
        val remoteCodes = linkedSetOf<String>()
        for (i in 0 until array.length()) {
            // A malformed element or a blank code is skipped, so one bad row does not abort the
            // whole refresh.
            val account = runCatching { ChartAccount.fromJson(array.getJSONObject(i)) }.getOrNull()
            if (account == null || account.code.isBlank()) continue
            remoteCodes += account.code
            val operation = SyncOperation(
                operationId = "erp-chart-${account.code}",
                idempotencyKey = "erp-chart:${account.code}",
                entityType = "ChartAccount",
                entityId = account.code,
                operationType = "Upsert",
                entityVersion = nextVersion(),
                payloadJson = account.toJson().toString(),
                createdAtUtc = Instant.now().toString(),
                sourceDeviceId = "ERP"
            )
            entities[entityKey("ChartAccount", account.code)] = EntityState(operation)
        }
        // Drop server-sourced accounts missing from the response only when the list is large enough.
        if (remoteCodes.size >= 50) {
            // Pruning needs at least 50 codes: a reply with 30 accounts updates those 30 and
            // deletes nothing. Only ERP-sourced accounts can be removed; accounts from any other
            // source are kept.
            val staleKeys = entities.entries
                .filter {
                    it.value.operation.entityType == "ChartAccount" &&
                        it.value.operation.sourceDeviceId == "ERP" &&
                        it.value.operation.entityId !in remoteCodes
                }
                .map { it.key }
            // Keys are collected first and then removed, which avoids changing the map while
            // iterating it.
            staleKeys.forEach { entities.remove(it) }
        }
    }

    private suspend fun refreshHrDirectoryLocked() {
        val response = api.get("/api/v1/sync/hr-directory").body
        val operations = response.optJSONArray("operations") ?: return
        // Entities with local changes still waiting in the outbox are not overwritten.
        val unsent = outbox.values.map { entityKey(it.entityType, it.entityId) }.toHashSet()
        var changed = false
        for (i in 0 until operations.length()) {
            val item = operations.optJSONObject(i) ?: continue
            val operation = SyncOperation.fromJson(item)
            if (operation.entityId.isBlank() || operation.entityType.isBlank()) continue
            val key = entityKey(operation.entityType, operation.entityId)
            if (key in unsent) continue
            val current = entities[key]?.operation
            // Incoming data wins if there is no entry, if the entry came from an earlier HR
            // refresh, or if its version is newer. For a device entry at version 5, version 4 is
            // skipped and version 6 replaces it.
            if (current == null ||
                current.sourceDeviceId == "ERP-HR" ||
                current.entityVersion < operation.entityVersion
            ) {
                entities[key] = EntityState(operation)
                changed = true
            }
        }
        if (changed) invalidateProjectionLocked()
        lastHrOperationalRefreshAtMs = System.currentTimeMillis()
        // optInt yields 0 for a missing count, so the pair is never null after a refresh.
        hrDirectoryCounts = response.optInt("employees") to response.optInt("branches")
    }

    suspend fun syncHrNow(tenant: String): NativeErpSnapshot {
        gate.withLock {
            bindTenantLocked(tenant)
            var message = "\u062a\u0645\u062a \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629 \u0645\u0639 \u0627\u0644\u062e\u0627\u062f\u0645"
            val online = try {
                syncNetworkLocked()
                true
            } catch (e: Exception) {
                message = "\u0627\u0644\u062e\u0627\u062f\u0645 \u063a\u064a\u0631 \u0645\u062a\u0635\u0644 \u062d\u0627\u0644\u064a\u064b\u0627"
                false
            }
            // A failed HR read keeps online true but replaces the message with a prefix plus the
            // exception text, trimmed.
            if (online) {
                try {
                    refreshHrDirectoryLocked()
                } catch (e: Exception) {
                    message = ("\u062a\u0639\u0630\u0631 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0648\u0638\u0641\u064a\u0646 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645. " + (e.message ?: "")).trim()
                }
            }
            // Runs on both the online and offline paths, so the bound tenant state is saved either
            // way.
            persistLocked()
            // When online with queued operations, the pending-count message replaces any other
            // message, including an HR error.
            return buildSnapshot(
                online,
                if (online && outbox.isNotEmpty()) {
                    "\u062a\u0648\u062c\u062f ${outbox.size} \u0639\u0645\u0644\u064a\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629"
                } else {
                    message
                }
            )
        }
    }

    companion object {
        /** Current time in .NET ticks (100 ns units since 0001-01-01). */
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        /**
         * Math.rint rounds ties to even: 0.125 becomes 12.5 after scaling, then 12, so the result
         * is 0.12.
         */
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10_000.0) / 10_000.0
    }
}
