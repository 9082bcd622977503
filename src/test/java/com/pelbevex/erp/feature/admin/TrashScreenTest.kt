/*
 * Checks the trash for one tenant. A supplier is saved and deleted, reload fills the trash rows
 * and the loading flag, restoreTrashItem restores the item by its key, and a second reload shows
 * that the item has left the trash and that the supplier is back in the cached snapshot.
 */
package com.pelbevex.erp.feature.admin

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.TrashItem
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A deleted record is listed in the trash for 60 days and comes back on restore. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrashScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deletedSupplierIsListedThenRestored() = runBlocking {
        // The keystore is installed before the AppGraph is built.
        AndroidKeyStoreStandIn.install()
        val graph = AppGraph(context)
        val supplier = Supplier("SUP-7", "مورد", "Supplier", "0500000000", "300000000000003", 0.0)
        graph.nativeSyncRepository.saveSupplier("tenant-t", supplier)
        graph.nativeSyncRepository.deleteSupplier("tenant-t", supplier)

        val rows = mutableStateOf<List<TrashItem>>(emptyList())
        val loading = mutableStateOf(true)
        val message = mutableStateOf<String?>(null)
        // reload fills rows and clears loading, with message left for errors.
        reload("tenant-t", rows, loading, message, graph)
        // The item is matched by the supplier code in its entity id or by its name in the title;
        // single fails if there are none or several.
        val item = rows.value.single { it.entityId.contains("SUP-7") || it.title.contains("مورد") }
        // The supplier was just deleted, so the whole 60 days remain.
        assertEquals(60, item.daysRemaining)
        assertEquals(false, loading.value)

        // The item is restored by the key that the trash listing gave it.
        graph.nativeSyncRepository.restoreTrashItem("tenant-t", item.key)
        reload("tenant-t", rows, loading, message, graph)
        assertTrue(rows.value.none { it.key == item.key })
        assertTrue(graph.nativeSyncRepository.cachedSnapshot("tenant-t").suppliers.any { it.code == "SUP-7" })
    }
}
