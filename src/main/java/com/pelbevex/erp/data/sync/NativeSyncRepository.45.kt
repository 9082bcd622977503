/*
 * Keeps one device's sync state in memory for one tenant and saves it as a single JSON file. The
 * state is entity snapshots, a pending outbox, rejected operations and trash. Binding a different
 * tenant clears all of it, including the cursor, and saves the empty state. A one-time convergence
 * step clears the cursor so the next pull is full. After that pull it queues every local entity
 * the cloud did not return, then sets convergenceBootstrapVersion to 1 so neither step runs again.
 * Methods ending in Locked take no lock of their own.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import com.pelbevex.erp.core.security.DeviceIdentity
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is used only for the device identity and for the files directory that holds
 * native-sync.json.
 */
class NativeSyncRepository(context: Context) {
    data class LocalBackupPreview(
        val companyName: String,
        val createdAt: String,
        val createdBy: String,
        val sameCompany: Boolean,
        val records: Int,
        val missingNow: Int,
        val changedNow: Int,
        val skippedTransactions: Int,
        val byKind: Map<String, Int>
    )

    var syncToken: String? = null
    /**
     * Only bindTenantLocked changes this from inside the class.
     */
    var tenantId: String? = null
        private set
    /**
     * Stays 0 until enqueueMissingCloudStateAfterFullPullLocked finishes, so
     * ensureConvergenceBootstrapLocked keeps clearing the cursor until then.
     */
    var convergenceBootstrapVersion: Int = 0
    var rereadVersion: Int = 0

    private val device = DeviceIdentity(context)

    private suspend fun bindTenantLocked(tenant: String) {
        withContext(Dispatchers.IO) {
            // A null tenantId never equals a real tenant, so the first bind always clears state;
            // "ACME" and "acme" count as the same tenant.
            if (!this@NativeSyncRepository.tenantId.equals(tenant, ignoreCase = true)) {
                this@NativeSyncRepository.tenantId = tenant
                syncToken = null
                convergenceBootstrapVersion = 0
                lastSuccessfulSyncAtMs = 0L
                entities.clear()
                outbox.clear()
                rejectedOutbox.clear()
                // Saving right away keeps the cleared state after a restart.
                persistLocked()
            }
        }
    }

    private fun ensureConvergenceBootstrapLocked(): Boolean {
        if (convergenceBootstrapVersion >= 1) return false
        // Runs once: resets the sync cursor so the next pull starts from scratch.
        syncToken = null
        lastSuccessfulSyncAtMs = 0L
        return true
    }

    private fun enqueueMissingCloudStateAfterFullPullLocked(cloudEntityKeys: Set<String>): Boolean {
        if (convergenceBootstrapVersion >= 1) return false
        // Keys already in the outbox are collected so a second call cannot queue the same entity
        // version twice.
        val alreadyQueued = outbox.values
            .map { it.idempotencyKey }
            .toHashSet()
        // Queues every local entity the full pull did not return, once per entity version.
        entities.values.map { it.operation }.forEach { operation ->
            val key = entityKey(operation.entityType, operation.entityId)
            if (key in cloudEntityKeys) return@forEach
            // The key includes entityVersion, so each version of an entity gets a different key.
            val idem = "${device.deviceId}:stage858-convergence:${operation.entityType}:${operation.entityId}:${operation.entityVersion}"
            if (!alreadyQueued.add(idem)) return@forEach
            val id = UUID.randomUUID().toString().replace("-", "")
            val timestamp = Instant.now().toString()
            // The copy keeps the payload but gets a new identity; causationId points at the source
            // operation, and correlationId falls back to it.
            outbox[id] = operation.copy(
                operationId = id,
                idempotencyKey = idem,
                createdAtUtc = timestamp,
                deviceId = device.deviceId,
                correlationId = operation.correlationId ?: operation.operationId,
                causationId = operation.operationId
            )
        }
        convergenceBootstrapVersion = 1
        return true
    }

    private suspend fun persistLocked() = withContext(Dispatchers.IO) {
        // Null fields are written as JSONObject.NULL, so the keys are always present in the file.
        val root = JSONObject()
            .put("tenantId", tenantId ?: JSONObject.NULL)
            .put("syncToken", syncToken ?: JSONObject.NULL)
            .put("convergenceBootstrapVersion", convergenceBootstrapVersion)
            .put("rereadVersion", rereadVersion)
        root.put("entities", JSONArray().apply { entities.values.forEach { put(it.operation.toJson()) } })
        root.put("outbox", JSONArray().apply { outbox.values.forEach { put(it.toJson()) } })
        root.put("rejectedOutbox", JSONArray().apply {
            rejectedOutbox.values.forEach { blocked ->
                put(JSONObject()
                    .put("operation", blocked.operation.toJson())
                    .put("reason", blocked.reason)
                    .put("retryGroupId", blocked.retryGroupId ?: JSONObject.NULL))
            }
        })
        root.put("trash", JSONArray().apply { trash.values.forEach { put(it.toJson()) } })
        val content = root.toString()
        // The state is written to a temp file and then renamed; if the rename fails, the file is
        // written directly and the temp file is removed.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(content)
        if (!temp.renameTo(file)) { file.writeText(content); temp.delete() }
    }

    private fun nextVersion(): Long {
        while (true) {
            val current = lastVersion.get()
            // If the clock has not moved past the last version, it still moves forward: last 1000
            // with clock 990 gives 1001.
            val next = maxOf(dotNetTicksNow(), current + 1)
            // Threads that lose the compareAndSet race try again, so every caller gets a
            // different, increasing value.
            if (lastVersion.compareAndSet(current, next)) return next
        }
    }

    private fun newReference(prefix: String, now: Instant): String {
        // The result is the prefix, a 14-digit UTC stamp, then 8 hex characters from a random
        // UUID.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(java.time.ZoneOffset.UTC).format(now)
        return "$prefix-$stamp-${UUID.randomUUID().toString().replace("-", "").take(8)}"
    }

    /**
     * Locale.ROOT keeps lowercasing the same on every device, so "Order:A1" becomes "order:a1".
     */
    private fun entityKey(type: String, id: String): String = "$type:$id".lowercase(Locale.ROOT)

    private val file = File(context.filesDir, "native-sync.json")
    /**
     * Linked maps keep insertion order, so the saved arrays keep that order too.
     */
    private val entities = linkedMapOf<String, EntityState>()
    private val outbox = linkedMapOf<String, SyncOperation>()
    private val rejectedOutbox = linkedMapOf<String, BlockedSyncOperation>()
    private val trash = linkedMapOf<String, TrashEntry>()
    private var lastSuccessfulSyncAtMs: Long = 0L
    private val lastVersion = AtomicLong(dotNetTicksNow())

    companion object {
        /* Converts the Android system clock to .NET ticks: 100ns. */
        private fun dotNetTicksNow(): Long {
            // The milliseconds are scaled to 100ns units and shifted to the .NET tick origin: 1 ms
            // after the Unix epoch gives 10,000 plus the offset.
            return System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L
        }

        // kotlin.math.round rounds ties to even: 3.14159 gives 3.14, but 0.125 gives 0.12.
        private fun round2(value: Double) = kotlin.math.round(value * 100) / 100
        private fun round4(value: Double) = kotlin.math.round(value * 10_000) / 10_000
    }

}
