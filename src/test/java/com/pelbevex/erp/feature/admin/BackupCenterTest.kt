/*
 * Checks the automatic local backup from end to end. A supplier is saved, an auto-backup target
 * file is registered in LocalBackupPrefs, and runAutomaticBackupIfDue is called three times to
 * show that it writes once, is not due right after, and does nothing without a user. The file is
 * then decoded with LocalBackupCodec, the supplier is deleted, and restoreLocalBackup brings it
 * back into the cached snapshot.
 */
package com.pelbevex.erp.feature.admin

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.LocalBackupCodec
import com.pelbevex.erp.data.LocalBackupPrefs
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The automatic local backup file is written when due, and restoring it brings data back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BackupCenterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The user's tenant "tenant-b" matches the tenant used for the supplier, the backup prefs and
     * the decode.
     */
    private val user = AuthUser("u1", "Ana", "North Co", "ana@north.example", "Active", listOf("Owner"), emptyList(), "tenant-b", false, true)
    private val supplier = Supplier("SUP-9", "مورد", "Supplier", "0500000000", "300000000000003", 0.0)

    @Test
    fun automaticBackupWritesOnceWhenDueAndRestoresDeletedData() = runBlocking {
        // The keystore is installed before the AppGraph is built.
        AndroidKeyStoreStandIn.install()
        val graph = AppGraph(context)
        graph.nativeSyncRepository.saveSupplier("tenant-b", supplier)
        val file = File(context.filesDir, "auto.pelbevex")
        // The target is registered as a file Uri for tenant-b with automatic backup switched on;
        // this is what makes a backup due.
        LocalBackupPrefs.setAuto(context, "tenant-b", Uri.fromFile(file), "auto.pelbevex", true)

        // The first run writes the file and returns true.
        assertTrue(runAutomaticBackupIfDue(context, graph, user))
        assertFalse("a fresh backup is not due again", runAutomaticBackupIfDue(context, graph, user))
        // Without a user the run returns false.
        assertFalse(runAutomaticBackupIfDue(context, graph, null))

        // Decoding needs the same tenant id that the backup was written for.
        val json = LocalBackupCodec.decode(file.readBytes(), "tenant-b")
        assertEquals("PELBEVEX-BACKUP", json.optString("format"))

        graph.nativeSyncRepository.deleteSupplier("tenant-b", supplier)
        // includeChanged = true also restores records changed since the backup, such as the
        // deleted supplier.
        graph.nativeSyncRepository.restoreLocalBackup("tenant-b", json, includeChanged = true)
        assertTrue(graph.nativeSyncRepository.cachedSnapshot("tenant-b").suppliers.any { it.code == "SUP-9" })
    }
}
