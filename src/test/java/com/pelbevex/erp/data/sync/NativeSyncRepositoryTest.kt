/*
 * Exercises NativeSyncRepository through save, reread, delete, tenant isolation, and local backup
 * export, preview and restore. Each repository() call builds fresh settings, a token vault, a
 * device identity and an API client over the same application context. A second instance therefore
 * sees a first instance's writes only through the store they share on disk. No sign-in happens, so
 * nothing reaches a server.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.SettingsRepository
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The local store as AppGraph wires it, with no session: writes stay in the outbox. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NativeSyncRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The backup test later changes only phone on this record, to make it differ from the backup.
     */
    private val supplier = Supplier("SUP-1", "مورد الشمال", "North Supply", "0500000000", "300000000000003", 0.0)

    /**
     * Runs before each test, ahead of any repository() call that builds TokenVault and
     * DeviceIdentity.
     */
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    private fun repository(): NativeSyncRepository {
        val settings = SettingsRepository(context)
        val tokens = TokenVault(context)
        val device = DeviceIdentity(context)
        val api = ApiClient(settings, tokens, device, ApiEndpointResolver(context, settings))
        return NativeSyncRepository(context, api, device, CategoryArtworkRepository(context, api))
    }

    @Test
    fun offlineSaveSurvivesRestartAndADeletedRecordLeavesTheSnapshot() = runBlocking {
        val saved = repository().saveSupplier("tenant-a", supplier)
        assertTrue(saved.suppliers.any { it.code == "SUP-1" })
        // The check is ≥ rather than ==, because the count only needs to include this queued save.
        assertTrue(saved.pendingOperations >= 1)

        // A new instance reads the same store file.
        val store = repository()
        // A separate instance reads the supplier back without a network call.
        assertTrue(store.cachedSnapshot("tenant-a").suppliers.any { it.code == "SUP-1" })

        val afterDelete = store.deleteSupplier("tenant-a", supplier)
        assertTrue(afterDelete.suppliers.none { it.code == "SUP-1" })
        // Another tenant does not see this tenant's records.
        assertTrue(repository().cachedSnapshot("tenant-b").suppliers.isEmpty())
    }

    @Test
    fun localBackupRestoresOnlyForItsCompanyAndOnlyWhatChangedOrWentMissing() = runBlocking {
        val store = repository()
        store.saveSupplier("tenant-a", supplier)
        val backup = store.exportLocalBackup("tenant-a", "North Co", "Ana")
        // Returns the message of whatever the block throws, or null if it completes, so each
        // refusal is compared by its exact user text.
        suspend fun refusal(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()?.message
        // A JSON object whose format field is not the backup format is rejected as not a backup
        // file.
        assertEquals("الملف ليس نسخة احتياطية من PELBEVEX.", refusal { store.previewLocalBackup("tenant-a", JSONObject().put("format", "other")) })
        // A backup exported for tenant-a is refused when restored into tenant-b.
        assertEquals("هذه النسخة لحساب آخر ولا تُستعاد هنا.", refusal { store.restoreLocalBackup("tenant-b", backup, includeChanged = true) })
        val nothing = "لا يوجد ما يُستعاد: البيانات الحالية تحتوي كل ما في النسخة."
        // Right after export the store already holds everything in the backup, so a restore has
        // nothing to do and is refused.
        assertEquals(nothing, refusal { store.restoreLocalBackup("tenant-a", backup, includeChanged = true) })

        store.saveSupplier("tenant-a", supplier.copy(phone = "0599999999"))
        val preview = store.previewLocalBackup("tenant-a", backup)
        // The phone edit leaves no record missing and one record changed, and the backup still
        // matches the company.
        assertEquals(Triple(0, 1, true), Triple(preview.missingNow, preview.changedNow, preview.sameCompany))
        // A changed record comes back only when the user asks for changed ones too.
        assertEquals(nothing, refusal { store.restoreLocalBackup("tenant-a", backup, includeChanged = false) })
        val restored = store.restoreLocalBackup("tenant-a", backup, includeChanged = true)
        // The changed supplier is overwritten with the backup's phone, and no duplicate is added.
        assertEquals("0500000000", restored.suppliers.single().phone)
    }
}
