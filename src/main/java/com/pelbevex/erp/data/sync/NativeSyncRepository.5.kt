/*
 * Builds ERP snapshots for a tenant, with one mutex serializing all access to the sync state. Each
 * locked call binds the tenant and purges expired trash first. It then returns local data, skips
 * the network when the last sync was recent and nothing is queued, or syncs and persists. A sync
 * failure still persists, records the error in ConnectionState, and yields an offline snapshot.
 */
package com.pelbevex.erp.data.sync

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository {
    /**
     * Guards the timestamps and outbox below, and the Locked helpers are only called while it is
     * held.
     */
    private val gate = Mutex()

    private var lastHrOperationalRefreshAtMs = 0L
    private var lastSuccessfulSyncAtMs = 0L
    private val outbox = LinkedHashMap<String, SyncOperation>()
    /**
     * Atomic because it is read outside the mutex, though it is only written while holding it.
     */
    private val networkRefreshInProgress = java.util.concurrent.atomic.AtomicBoolean(false)

    suspend fun snapshot(tenant: String, refresh: Boolean): NativeErpSnapshot {
        // While a network refresh is already running, return the cached snapshot
        // right away instead of waiting for the lock.
        if (refresh && networkRefreshInProgress.get()) {
            // If no cached snapshot exists for the tenant, the call falls through and waits on the
            // lock.
            peekSnapshot(tenant)?.let { cached ->
                return cached.copy(message = "جاري التحديث في الخلفية")
            }
        }

        return gate.withLock {
            bindTenantLocked(tenant)

            if (purgeExpiredTrashLocked()) persistLocked()

            if (!refresh) {
                return@withLock buildSnapshot(
                    online = true,
                    message = "البيانات المحلية"
                )
            }

            val nowMs = System.currentTimeMillis()
            // Example: a last sync at 100000 ms and now at 105000 ms gives 5000, under 8000, so no
            // network call. Any queued operation always forces a sync.
            if (outbox.isEmpty() && lastSuccessfulSyncAtMs > 0 && nowMs - lastSuccessfulSyncAtMs < 8000L) {
                return@withLock buildSnapshot(
                    online = true,
                    message = "محدثة الآن"
                )
            }

            // The finally block resets this, so a thrown error never leaves it stuck true.
            networkRefreshInProgress.set(true)
            try {
                try {
                    syncNetworkLocked()

                    // Refresh the HR directory at most every 30 seconds; a failure
                    // there does not fail the sync.
                    if (nowMs - lastHrOperationalRefreshAtMs >= 30_000L) {
                        runCatching { refreshHrDirectoryLocked() }
                    }
                    persistLocked()
                    buildSnapshot(
                        online = true,
                        message = if (outbox.isEmpty()) "تمت المزامنة" else "توجد ${outbox.size} عملية بانتظار المزامنة"
                    )
                } catch (error: Exception) {
                    // Persists even when the sync throws, so in-memory state is still written.
                    persistLocked()
                    ConnectionState.reason = error.message.orEmpty()
                    buildSnapshot(online = false, message = "")
                }
            } finally {
                networkRefreshInProgress.set(false)
            }
        }
    }

    companion object {
        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long =
            System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        /**
         * Ties round to even: 0.125 becomes rint(12.5) = 12, giving 0.12.
         */
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10000.0) / 10000.0
    }
}
