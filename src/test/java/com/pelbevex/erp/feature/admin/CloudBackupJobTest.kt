/*
 * Runs the cloud backup jobs against the server reached through StandIn. createCloudBackup and
 * restoreCloudBackup report through mutable states (busy, message, failed, the backup centre state
 * and its error) instead of return values, and the test reads those states after each job. Each
 * job runs inside coroutineScope, which returns only when the coroutines it launched in that scope
 * have finished, so the assertions see final values.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.BackupCenterState
import com.pelbevex.erp.data.model.ManagedBackupInfo
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Make a cloud backup now, then ask to restore it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CloudBackupJobTest {
    private val standIn = StandIn()

    /**
     * StandIn is stopped after each test.
     */
    @After fun stop() = standIn.stop()

    @Test
    fun backupNowThenRequestRestore() = runBlocking {
        standIn.signUp("owner@acme.example")
        val graph = AppGraph(standIn.context)
        val busy = mutableStateOf(false)
        val message = mutableStateOf("")
        val failed = mutableStateOf(false)
        // The backup centre starts with no policy, no backups and no restore requests; the jobs
        // fill it from the server.
        val cloud = mutableStateOf(BackupCenterState(null, emptyList(), emptyList()))
        val cloudError = mutableStateOf("")
        // The job launches its work in this scope, and coroutineScope waits for it to finish.
        coroutineScope { createCloudBackup(busy, graph, message, failed, this, cloud, cloudError) }
        // The job must end neither failed nor still busy.
        assertFalse(failed.value || busy.value)
        val backup = cloud.value.backups.single()
        // The owner-approval policy means a restore only creates a request rather than restoring
        // at once.
        assertTrue(cloud.value.policy!!.restoreRequiresOwnerApproval)

        val reason = mutableStateOf("حذف بالخطأ")
        val restoreFor = mutableStateOf<ManagedBackupInfo?>(backup)
        // The restore is asked for with the backup the server just returned and a non-empty
        // reason.
        coroutineScope { restoreCloudBackup(busy, graph, backup, reason, message, failed, restoreFor, this, cloud, cloudError) }
        assertFalse(failed.value)
        // A successful request clears restoreFor.
        assertNull(restoreFor.value)
        // The pair checks two things at once: the reason is cleared to empty, and the request for
        // this backup is Pending.
        assertEquals("" to "Pending", reason.value to cloud.value.restoreRequests.single { it.backupId == backup.backupId }.status)

        // A backup the server does not hold is refused with its message.
        coroutineScope { restoreCloudBackup(busy, graph, backup.copy(backupId = "backup-x"), reason, message, failed, restoreFor, this, cloud, cloudError) }
        // An unknown backup id sets failed, and the server's message is put in message.
        assertTrue(failed.value)
        assertTrue(message.value.contains("النسخة"))
    }
}
