package com.pelbevex.erp.data.sync

import android.content.Context
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SyncDiagnostics
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds one tenant's entities, pending outbox and rejected operations in insertion-ordered maps,
 * guarded by gate, and publishes built snapshots both to lock-free fields and to a shared flow.
 */
class NativeSyncRepository(
    context: Context,
    private val device: DeviceIdentity,
    private val categoryArtwork: CategoryArtworkRepository,
) {
    /**
     * Every read or write of the maps, syncToken and tenantId below happens inside this lock;
     * kotlinx Mutex is not reentrant, so locked helpers must not take it again.
     */
    private val gate = Mutex()
    private val entities = linkedMapOf<String, EntityState>()
    private val outbox = linkedMapOf<String, SyncOperation>()
    private val rejectedOutbox = linkedMapOf<String, BlockedSyncOperation>()

    private var syncToken: String? = null
    private var tenantId: String? = null
    /**
     * Diagnostics reports this file's length as the local store size, or 0 when it does not exist
     * yet.
     */
    private val file = File(context.filesDir, "native-erp/state.json")
    private var projectionCacheDirty = false

    /**
     * Newest fully-built snapshot and the tenant it was built for.
     *
     * Written only from inside [gate], read lock-free.
     */
    @Volatile
    private var quickSnapshot: NativeErpSnapshot? = null
    @Volatile
    private var quickSnapshotTenant: String? = null
    /**
     * tryEmit never suspends; once 64 events are buffered for a slow collector, further snapshots
     * are dropped from the flow, though quickSnapshot still holds the newest.
     */
    private val quickSnapshotEvents = MutableSharedFlow<Pair<String, NativeErpSnapshot>>(extraBufferCapacity = 64)

    /**
     * Last known local state.
     *
     * Returns the published snapshot for [tenant] relabelled as local data when there is one;
     * otherwise binds the tenant and rebuilds the snapshot under the gate.
     */
    suspend fun cachedSnapshot(tenant: String): NativeErpSnapshot {
        // This fast path takes no lock and returns a copy, so the published snapshot keeps its own
        // message.
        peekSnapshot(tenant)?.let { return it.copy(syncMessage = "البيانات المحلية") }
        return gate.withLock {
            bindTenantLocked(tenant)
            val snapshot = buildSnapshot(online = true, message = "البيانات المحلية")
            // An empty tenant leaves no published snapshot behind.
            if (entities.isEmpty() && outbox.isEmpty()) {
                // Both fields are cleared together so a later peek finds nothing for an empty
                // tenant and rebuilds instead.
                quickSnapshotTenant = null
                quickSnapshot = null
            }
            snapshot
        }
    }

    /** Invalidate the active projection. Must be called from inside gate.withLock. */
    private fun invalidateProjectionLocked() { projectionCacheDirty = true }

    /**
     * Publish a freshly-built snapshot for the bound tenant. Must be called from inside gate.withLock.
     */
    private fun publishQuickSnapshotLocked(snapshot: NativeErpSnapshot) {
        quickSnapshotTenant = tenantId
        quickSnapshot = snapshot
        // A null or blank tenant still updates the fields above but emits no event.
        val current = tenantId?.takeIf { it.isNotBlank() } ?: return
        quickSnapshotEvents.tryEmit(current to snapshot)
    }

    suspend fun diagnostics(tenant: String, refresh: Boolean = false): SyncDiagnostics {
        // Built outside the lock, so the counts read below come from a second locked section and
        // can include changes made in between.
        val snapshot = snapshot(tenant, refresh)
        return gate.withLock {
            bindTenantLocked(tenant)
            SyncDiagnostics(
                tenantId = tenant,
                deviceId = device.deviceId,
                pendingOperations = outbox.size + categoryArtwork.pendingCount(tenantId.orEmpty()),
                cachedEntities = entities.size,
                serverCursor = syncToken?.let { "…${it.takeLast(12)}" } ?: "—",
                localStoreBytes = if (file.exists()) file.length() else 0L,
                online = snapshot.online,
                syncMessage = snapshot.syncMessage,
                rejectedOperations = rejectedOutbox.size,
            )
        }
    }

    suspend fun rejectedOperations(tenant: String): List<RejectedSyncOperation> = gate.withLock {
        bindTenantLocked(tenant)
        // The result follows the rejected map's insertion order.
        rejectedOutbox.values.map {
            RejectedSyncOperation(
                operationId = it.operation.operationId,
                entityType = it.operation.entityType,
                entityId = it.operation.entityId,
                reason = it.reason,
                retryGroupId = it.retryGroupId,
            )
        }
    }
}
