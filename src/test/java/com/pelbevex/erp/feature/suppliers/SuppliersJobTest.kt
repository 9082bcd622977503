package com.pelbevex.erp.feature.suppliers

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 52-53: the suppliers screen's save and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SuppliersJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-suppliers"
    private val snapshot by lazy { mutableStateOf(runBlocking { graph.nativeSyncRepository.cachedSnapshot(tenant) }) }
    private val message = mutableStateOf("")
    private val east = Supplier("S-1", "مورد الشرق", "East Supply", "0500000001", "300000000000003", 0.0)

    @Test
    fun job52_savedSupplierIsListedAndEditedInPlace() = runBlocking {
        val creating = mutableStateOf(true)
        val editing = mutableStateOf<Supplier?>(null)
        SaveSupplierAction(graph, tenant, east, snapshot, message, creating, editing).execute()
        assertEquals("مورد الشرق", snapshot.value.suppliers.single().arabicName)
        assertFalse(creating.value)
        editing.value = east
        SaveSupplierAction(graph, tenant, east.copy(phone = "0509999999"), snapshot, message, creating, editing).execute()
        assertEquals("0509999999", snapshot.value.suppliers.single().phone)
        assertNull(editing.value)
    }

    @Test
    fun job53_deletedSupplierLeavesTheListAndGoesToTheTrash() = runBlocking {
        graph.nativeSyncRepository.saveSupplier(tenant, east)
        val deleting = mutableStateOf<Supplier?>(null)
        RequestDeleteAction(east, deleting).invoke()
        DeleteSupplierAction(graph, tenant, deleting.value!!, snapshot, message).execute()
        assertTrue(snapshot.value.suppliers.isEmpty())
        assertTrue(graph.nativeSyncRepository.trashItems(tenant).any { it.entityId == "S-1" })
    }
}
