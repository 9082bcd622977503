/*
 * Holds one tenant's ERP sync state in memory and in a JSON file under the app's files directory.
 * It also runs a background loop that refreshes the snapshot and then long-polls the sync gateway
 * for a newer version. startBackgroundSync and stopBackgroundSync change the loop's job and tenant
 * only under one lock, so at most one loop is current. A replaced loop notices through the
 * volatile tenant field and ends. Observers read snapshots per tenant from a replaying shared
 * flow, while peekSnapshot returns the cached one without suspending.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex

class NativeSyncRepository(
    context: Context,
    private val api: ApiClient,
    private val device: DeviceIdentity,
    private val categoryArtwork: CategoryArtworkRepository
) {
    private val gate = Mutex()
    private val syncGateway = AndroidSyncApiGateway(api)
    /**
     * The SupervisorJob means a failure in one launched job does not cancel the scope or its other
     * jobs.
     */
    private val retryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Plain lock object that serializes changes to retryJob, backgroundSyncJob and
     * backgroundSyncTenant.
     */
    private val retryScheduleGate = Any()
    @Volatile private var retryJob: Job? = null
    @Volatile private var backgroundSyncJob: Job? = null
    @Volatile private var backgroundSyncTenant: String? = null
    private val file = File(context.filesDir, "pelbevex-native-sync.json")
    private val entities = LinkedHashMap<String, EntityState>()
    private val outbox = LinkedHashMap<String, SyncOperation>()
    private val rejectedOutbox = LinkedHashMap<String, BlockedSyncOperation>()
    private val trash = LinkedHashMap<String, TrashEntry>()
    /**
     * Seeded with the current time in .NET ticks rather than zero.
     */
    private val lastVersion = AtomicLong(dotNetTicksNow())
    private val barcodeSequence = AtomicLong(0L)
    private val networkRefreshInProgress = AtomicBoolean(false)
    private var projectionCacheDirty = true
    private val restoreSkippedTypes: Set<String> = setOf(
        "SalesInvoice",
        "SalesInvoiceLine",
        "SalesReturn",
        "PurchaseInvoice",
        "InventoryMovement",
        "JournalEntry"
    )
    private var convergenceBootstrapVersion: Int = 0
    @Volatile private var hrDirectoryCounts: Pair<Int, Int>? = null
    private var lastHrOperationalRefreshAtMs: Long = 0L
    private var lastSuccessfulSyncAtMs: Long = 0L
    private var projectionCache: NativeErpSnapshot? = null
    @Volatile private var quickSnapshot: NativeErpSnapshot? = null
    @Volatile private var quickSnapshotTenant: String? = null
    private var rereadVersion: Int = 0
    private var syncToken: String? = null
    private var tenantId: String? = null

    /**
     * Returns null for a blank tenant or when the cached snapshot belongs to another tenant.
     */
    fun peekSnapshot(tenant: String): NativeErpSnapshot? =
        quickSnapshot.takeIf { tenant.isNotBlank() && quickSnapshotTenant == tenant }

    /**
     * With replay = 1, a new collector first gets the last emitted pair. With DROP_OLDEST,
     * emitting never suspends, so a slow collector can skip intermediate snapshots.
     */
    private val quickSnapshotEvents = MutableSharedFlow<Pair<String, NativeErpSnapshot>>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    fun startBackgroundSync(tenant: String) {
        if (tenant.isBlank()) return
        synchronized(retryScheduleGate) {
            // Keeps the running loop (and its version) when it already serves this tenant.
            if (backgroundSyncTenant == tenant && backgroundSyncJob?.isActive == true) return
            backgroundSyncJob?.cancel()
            backgroundSyncTenant = tenant
            backgroundSyncJob = retryScope.launch {
                var since = 0L
                // The tenant check ends a superseded loop even before its cancellation takes
                // effect.
                while (isActive && backgroundSyncTenant == tenant) {
                    // runCatching keeps a failed refresh from ending the loop. It also swallows
                    // cancellation, which the isActive check just below then catches.
                    runCatching { snapshot(tenant, refresh = true) }
                    if (!isActive || backgroundSyncTenant != tenant) break
                    val waited = runCatching { syncGateway.waitForChange(since) }.getOrNull()

                    // A failed wait backs off 15 seconds and polls again with the same since.
                    if (waited == null) {
                        delay(15_000)
                        continue
                    }

                    // A reply without a version keeps the previous since. For example, since 0 and
                    // reply 42 set since to 42 and wait again; a reply of 43 then sets since to 43
                    // before the next refresh.
                    val version = waited.optLong("version", since)
                    // On the first wait (since == 0) adopt the reported version and wait again, so the first
                    // answer does not trigger a second full refresh; otherwise take the reported version as-is.
                    if (since == 0L && version > 0L) {
                        since = version
                        val wokenByReset = runCatching { syncGateway.waitForChange(since) }.getOrNull()
                        if (wokenByReset == null) {
                            delay(15_000)
                        } else {
                            since = wokenByReset.optLong("version", since)
                        }
                    } else {
                        since = version
                    }
                }
            }
        }
    }

    fun stopBackgroundSync() {
        synchronized(retryScheduleGate) {
            // Clearing the tenant first also stops the loop through its tenant check, besides the
            // cancel.
            backgroundSyncTenant = null
            backgroundSyncJob?.cancel()
            backgroundSyncJob = null
            retryJob?.cancel()
            retryJob = null
        }
    }

    fun observeSnapshots(tenant: String): Flow<NativeErpSnapshot> =
        quickSnapshotEvents
            .filter { (changedTenant, _) -> changedTenant == tenant }
            .map { (_, changedSnapshot) -> changedSnapshot }
            .distinctUntilChanged()

    companion object {
        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long =
            System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        // Math.rint rounds ties to even, so 0.125 becomes 12.5, then 12.0, then 0.12; round4 does
        // the same with four decimal places.
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10_000.0) / 10_000.0
    }
}
