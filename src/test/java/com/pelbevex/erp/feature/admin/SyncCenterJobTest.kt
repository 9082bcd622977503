/*
 * Runs the sync centre against the server reached through StandIn. A record is saved under another
 * company's tenantId, so the server refuses its operation and the repository keeps it aside
 * instead of leaving it pending. loadSyncCenter then fills the diagnostics, the error, the
 * rejected list and the cloud counters into mutable states, and retryRejectedSyncOperation sends
 * one refused operation again. A second load shows it was refused again under the same operation
 * id.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.CloudSyncCenterDiagnostics
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SyncDiagnostics
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.SyncedRecordTables
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sync centre shows an operation the server refused and sends it again on retry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SyncCenterJobTest {
    private val standIn = StandIn()

    @After fun stop() = standIn.stop()

    @Test
    fun refusedOperationIsListedAndRetried() = runBlocking {
        // signUp returns the user, whose tenantId must not be null.
        val tenant = standIn.signUp("owner@sync.example").tenantId!!
        val graph = AppGraph(standIn.context)
        // A record scoped to another company is refused by the server and kept aside, not queued forever.
        val record = SyncedRecord(SyncedRecordTables.keys.first(), "R-1", mapOf("name" to "سجل", "tenantId" to "other-co"))
        val saved = graph.nativeSyncRepository.saveRecord(tenant, record)
        // Zero pending operations shows the refused operation was taken out of the queue.
        assertEquals(0, saved.pendingOperations)

        val diagnostics = mutableStateOf<SyncDiagnostics?>(null)
        val error = mutableStateOf<String?>(null)
        val rejected = mutableStateOf<List<RejectedSyncOperation>>(emptyList())
        val cloud = mutableStateOf<CloudSyncCenterDiagnostics?>(null)
        // The job writes into these states inside coroutineScope, which waits for it before the
        // assertions run.
        coroutineScope { loadSyncCenter(true, graph, tenant, true, diagnostics, error, rejected, cloud) }
        assertEquals(null, error.value)
        val refused = rejected.value
        // Every refused entry must carry the server's reason, and its entity id ends with the
        // record's id R-1, since the id can have a prefix.
        assertTrue(refused.isNotEmpty() && refused.all { it.reason == "العملية لشركة أخرى." && it.entityId.endsWith("R-1") })
        // The diagnostics count of rejected operations must equal the length of the listed
        // rejections.
        assertEquals(refused.size, diagnostics.value!!.rejectedOperations)
        // The server's failed count before the retry is the baseline.
        val failed = cloud.value!!.failedOperations

        coroutineScope { retryRejectedSyncOperation(graph, tenant, refused.first(), diagnostics, rejected, error) }
        coroutineScope { loadSyncCenter(true, graph, tenant, false, diagnostics, error, rejected, cloud) }
        // The retried operation went to the server again and was refused again.
        assertEquals(failed + 1, cloud.value!!.failedOperations)
        // The same operation ids stay rejected, so the retry neither adds new entries nor drops
        // the old one.
        assertEquals(refused.map { it.operationId }.toSet(), rejected.value.map { it.operationId }.toSet())
    }
}
