/*
 * Lists a tenant's trash entries under a mutex. Before listing, it purges expired entries, saves
 * locally, tries a network sync, and saves again. It returns the entries newest-first, with
 * ISO-8601 deletion and expiry times and the whole days left.
 */
package com.pelbevex.erp.data.sync

import java.time.Instant
import java.util.LinkedHashMap
import kotlin.math.ceil
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository {
    /**
     * All trash reads and writes hold this lock, so purge, save and sync steps never interleave.
     */
    private val gate = Mutex()
    private val trash = LinkedHashMap<String, TrashEntry>()
    // A failed network sync after a purge is ignored; the purge is persisted locally either way.
    suspend fun trashItems(tenant: String): List<TrashItem> = gate.withLock { bindTenantLocked(tenant); if (purgeExpiredTrashLocked()) { persistLocked(); runCatching { syncNetworkLocked() }; persistLocked() }; val now = System.currentTimeMillis(); trash.values.sortedByDescending { it.deletedAtEpochMs }.map { val expires = it.deletedAtEpochMs + TRASH_TTL_MS; TrashItem(it.key, it.entityType, it.entityId, it.title, it.category, Instant.ofEpochMilli(it.deletedAtEpochMs).toString(), Instant.ofEpochMilli(expires).toString(), ceil((expires - now).coerceAtLeast(0L).toDouble() / 86_400_000.0).toInt().coerceAtLeast(0)) } }
    companion object {
        /**
         * 60 days is 5,184,000,000 ms. The days-left value rounds up, so 1 ms remaining shows as 1
         * day.
         */
        private const val TRASH_TTL_MS = 60L * 24 * 60 * 60 * 1000
        // .NET DateTime ticks (100 ns units since 0001-01-01) for the current time.
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10000L + 621355968000000000L
        /**
         * Rounds to the nearest cent, with ties going to the even value (Math.rint), e.g. 1.234
         * becomes 1.23.
         */
        private fun round2(value: Double): Double=Math.rint(value*100.0)/100.0
        private fun round4(value: Double): Double=Math.rint(value*10000.0)/10000.0
    }
}
