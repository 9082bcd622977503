/*
 * Saves a land, a building, a unit and a lease through the same saveModuleRecord call the estate
 * pages use, linking each record to its parent by key. It then reads the unit's state through
 * EstateContext. The lease is deleted with deleteRecord against a cached snapshot, and an
 * EstateContext rebuilt from the updated snapshot shows the unit free again.
 */
package com.pelbevex.erp.feature.realestate

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A land, building, unit and lease saved as the estate pages save them; the unit shows rented until the lease is deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RealEstateJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-estate"
    private val module = RecordModule({ Color.Gray }, "")

    @Test
    fun leaseMarksTheUnitRentedUntilItIsDeleted() = runBlocking {
        // The records chain by key: building.landKey is the land's key, unit.buildingKey the
        // building's, and lease.unitKey the unit's. EstateContext follows these keys for state,
        // buildingOf and landOf.
        val land = SyncedRecord.create("RealEstateLands").with("Name", "أرض الملقا").with("Area", "900")
        val building = SyncedRecord.create("RealEstateBuildings").with("Name", "برج").with("landKey", land.key)
        val unit = SyncedRecord.create("RealEstateUnits").with("Number", "3").with("buildingKey", building.key)
        val lease = SyncedRecord.create("RealEstateContracts").with("unitKey", unit.key).with("Kind", "إيجار").with("Status", "ساري").with("Amount", "60000")
        // A lease with an empty CustomerName must be refused. The attempt starts from an empty
        // RecordData and its result is never kept, so it leaves nothing behind for the saves
        // below.
        assertTrue(runCatching { saveModuleRecord(graph, tenant, module, lease.with("CustomerName", ""), RecordData(), null) }.isFailure)
        var data = RecordData()
        // Parents are saved before children, and each save's returned records become the next
        // call's input, so data ends holding all four.
        for (r in listOf(land, building, unit, lease.with("CustomerName", "شركة النور"))) data = saveModuleRecord(graph, tenant, module, r, data, null).records
        // The three callbacks are no-ops because only the derived lookups are read here.
        val estate = EstateContext(data, null, true, { _, _ -> }, { _, _ -> }, { _, _ -> })
        assertEquals("مؤجرة", estate.state(estate.units.single()))
        assertEquals("أرض الملقا", estate.landOf(estate.buildingOf(estate.units.single()))!!["Name"])

        // Both holders are written by deleteRecord: snapshot receives the records without the
        // lease, and message receives the text passed in.
        val snapshot = mutableStateOf(graph.nativeSyncRepository.cachedSnapshot(tenant))
        val message = mutableStateOf("")
        deleteRecord(graph, tenant, estate.contracts.single(), "حُذف العقد.", snapshot, message)
        assertEquals("حُذف العقد.", message.value)
        // The context is rebuilt from snapshot.value, because the earlier estate still holds the
        // records from before the delete.
        assertEquals("متاحة", EstateContext(snapshot.value.records, null, true, { _, _ -> }, { _, _ -> }, { _, _ -> }).let { it.state(it.units.single()) })
    }
}
