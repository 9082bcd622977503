/*
 * Runs a network sync pass that flushes the outbox, flushes pending category artwork, pulls, and
 * does a second flush-and-pull round when the pull queues more work. On failure it starts one
 * background retry loop for the current tenant, which reads tenant and outbox under the shared
 * mutex.
 */
package com.pelbevex.erp.data.sync

import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeSyncRepository(
    private val categoryArtwork: CategoryArtworkRepository,
) {
    private val gate = Mutex()
    private var tenantId: String? = null
    var lastSuccessfulSyncAtMs: Long = 0L
        private set
    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope, so later retries
     * can still launch.
     */
    private val retryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val retryScheduleGate = Any()
    @Volatile private var retryJob: Job? = null

    private suspend fun syncNetworkLocked() {
        try {
            flushOutboxLocked()
            // runCatching swallows artwork failures so they never abort the sync; a null tenant is
            // passed as an empty string.
            runCatching { categoryArtwork.flushPending(tenantId ?: "") }
            val cloudEntityKeys = pullLocked()
            // The second pull's result is discarded; the pass ends after it either way.
            if (enqueueMissingCloudStateAfterFullPullLocked(cloudEntityKeys)) {
                persistLocked()
                flushOutboxLocked()
                pullLocked()
            }
            // Set only when every step above finished without throwing.
            lastSuccessfulSyncAtMs = System.currentTimeMillis()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            schedulePendingOutboxRetry(tenantId ?: "")
            throw ex
        }
    }

    private fun schedulePendingOutboxRetry(tenant: String) {
        if (tenant.isBlank()) return
        // Retries pending outbox work in retryScope with a backoff starting at 2s, doubling up to
        // 300s, for as long as the tenant is unchanged and the outbox still holds operations.
        synchronized(retryScheduleGate) {
            // At most one retry loop runs at a time; later failures reuse it.
            if (retryJob?.isActive == true) return
            retryJob = retryScope.launch {
                var delaySeconds = 2L
                try {
                    while (true) {
                        kotlinx.coroutines.delay(delaySeconds * 1000L)
                        if (!gate.withLock { tenantId == tenant && outbox.isNotEmpty() }) return@launch
                        snapshot(tenant, refresh = true)
                        if (!gate.withLock { tenantId == tenant && outbox.isNotEmpty() }) return@launch
                        // Waits run 2, 4, 8 seconds and so on up to 256, then stay at 300.
                        delaySeconds = minOf(delaySeconds * 2, 300L)
                    }
                } finally {
                    val completedJob = currentCoroutineContext()[Job]
                    synchronized(retryScheduleGate) {
                        // Cleared only if still this job, so a newer job is never dropped.
                        if (retryJob === completedJob) retryJob = null
                    }
                }
            }
        }
    }

    /**
     * Insertion-ordered; re-putting a key replaces its value but keeps its original position.
     */
    private val outbox = LinkedHashMap<String, SyncOperation>()

    companion object {
        // For example, 1.23456 becomes 123.456, rounds to 123, and returns 1.23.
        private fun round2(value: Double): Double = round(value * 100.0) / 100.0
        private fun round4(value: Double): Double = round(value * 10000.0) / 10000.0
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L
    }
}
