/*
 * Keeps one tenant's synced entities, pending outbox operations and trash entries in
 * insertion-ordered maps, and runs every public call under a single coroutine mutex. Each call
 * binds the tenant first, then reads or changes the maps. accountingSnapshot can sync and refresh
 * the chart of accounts before it persists and builds a snapshot; exportLocalBackup writes the
 * three maps into versioned JSON.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.security.DeviceIdentity
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class NativeSyncRepository(private val device: DeviceIdentity) {
    /**
     * Holding the lock keeps the bind, purge, sync and persist steps together, so concurrent
     * callers never interleave changes to the maps.
     */
    private val gate = Mutex()
    internal val entities = linkedMapOf<String, EntityState>()
    internal val outbox = linkedMapOf<String, SyncOperation>()
    internal val trash = linkedMapOf<String, TrashEntry>()

    suspend fun accountingSnapshot(tenant: String, refresh: Boolean): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        // Without refresh, no network call is made, yet the snapshot still reports online as true.
        if (!refresh) return buildSnapshot(online = true, message = "البيانات المحلية")
        var online = false
        var status = try {
            syncNetworkLocked()
            online = true
            "تمت المزامنة"
        } catch (error: Exception) {
            "تعذر الاتصال؛ يتم عرض دليل الحسابات المحلي المتوافق مع Windows. ${error.message.orEmpty()}".trim()
        }
        // The chart refresh runs even after a failed sync. Its error replaces the status only if
        // the status still equals the success literal, so a sync error message is kept, but online
        // is always cleared.
        try {
            refreshRemoteChartOfAccountsLocked()
        } catch (error: Exception) {
            if (status == "تمت المزامنة") status = "تعذر تحديث دليل الحسابات من الخادم؛ يتم عرض آخر نسخة محفوظة والمتوافقة مع Windows. ${error.message.orEmpty()}".trim()
            online = false
        }
        persistLocked()
        // Once online, pending operations replace the status: with 3 queued operations, the
        // message carries the count 3.
        buildSnapshot(online, if (online && outbox.isNotEmpty()) "توجد ${outbox.size} عملية بانتظار المزامنة" else status)
    }

    @Throws(JSONException::class)
    suspend fun exportLocalBackup(tenant: String, companyName: String, userName: String): JSONObject = gate.withLock {
        bindTenantLocked(tenant)
        JSONObject()
            .put("format", "PELBEVEX-BACKUP")
            .put("version", 1)
            .put("tenantId", tenant)
            .put("companyName", companyName)
            .put("createdBy", userName)
            .put("createdAt", Instant.now().toString())
            .put("deviceId", device.deviceId)
            .put("entities", JSONArray().also { all -> entities.values.forEach { all.put(it.operation.toJson()) } })
            .put("outbox", JSONArray().also { all -> outbox.values.forEach { all.put(it.toJson()) } })
            .put("trash", JSONArray().also { all -> trash.values.forEach { all.put(it.toJson()) } })
    }

}
