package com.pelbevex.erp.feature.inventory

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ItemMatch
import com.pelbevex.erp.data.ItemRequest
import com.pelbevex.erp.data.ItemRequestStore
import com.pelbevex.erp.data.RequestItem
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.records.deleteModuleRecord
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.stubs.backend.StandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Stock balances report, quick-add an item, review requested items, brands. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InventoryJobTest {
    private val standIn = StandIn()
    private val graph = AppGraph(standIn.context)
    private val tenant = "tenant-inventory"
    /**
     * The tenth value, 3.0, is the current balance shown in job72's row; it sits below
     * reorderLevel 5.0, so the report gives the reorder state.
     */
    private val oil = Product("O-1", "زيت", "Oil", "علبة", "", "", 12.0, 18.0, 16.0, 3.0, "6281000000042", false, reorderLevel = 5.0)

    @After fun stop() = standIn.stop()

    @Test
    fun job72_balanceReportShowsTheChosenColumnsInOrderAndTheStockState() {
        // Only status and current balance are made visible, and columnOrder puts status before the
        // item name.
        val report = inventoryBalanceReport(listOf(oil), visibleColumns = setOf("الحالة", "الرصيد الحالي"), columnOrder = listOf("الحالة", "اسم الصنف"))
        val table = report.sections.single() as ReportSection.Table
        // The code column leads even though neither list names it, the item name follows its place
        // in columnOrder, and current balance, which has no place in columnOrder, comes last.
        assertEquals(listOf("الكود", "الحالة", "اسم الصنف", "الرصيد الحالي"), table.columns.map { it.title })
        // The cells follow the header's order, and the balance 3.0 prints as "3".
        assertEquals(listOf("O-1", "يحتاج إعادة طلب", "زيت", "3"), table.rows.single().cells)
    }

    @Test
    fun job73_quickAddedItemIsSavedAndSearchedFor() = runBlocking {
        val snapshot = mutableStateOf<NativeErpSnapshot?>(null)
        val newItem = mutableStateOf<InventoryNewItem?>(null)
        val query = mutableStateOf("")
        val message = mutableStateOf<String?>(null)
        // coroutineScope returns only after every child the lambda launches on it has finished, so
        // the checks below see the completed save.
        coroutineScope { SaveProductLambda(graph, tenant, oil, snapshot, newItem, query, message, standIn.context).invoke(this) }
        assertTrue(snapshot.value!!.products.any { it.code == "O-1" })
        // After the save, the search query holds the new product's code.
        assertEquals("O-1", query.value)
    }

    @Test
    fun job74_missingRequestedItemBecomesARequisitionAndTheRequestIsOrdered() = runBlocking {
        standIn.signUp("stock@acme.example")
        // The decision "unavailable" marks the item as missing; the save is expected to turn it
        // into a requisition line and set it to "ordered".
        val sugar = RequestItem("سكر", qty = 3.0, unit = "كيس", decision = "unavailable")
        val request = ItemRequest("REQ-1", "2026-12-16T09:00:00Z", "employee", "E-1", "سالم", "سكر 3", "new", listOf(sugar))
        val items = mutableStateOf(listOf(sugar))
        val message = mutableStateOf("")
        var saved: ItemRequest? = null
        // One line at index 0, of kind New, with a New match and no candidates, as for an item
        // that is not in the catalogue.
        val lines = listOf(Line(0, sugar, LineKind.New, null, ItemMatch(ItemMatch.Kind.New, null, emptyList())))
        coroutineScope {
            // The lambda passed near the end captures the updated request, which the asserts
            // compare with the stored requisition.
            saveReviewRequisition(null, graph, tenant, request, listOf(sugar), {}, emptyMap(), listOf(sugar), mutableStateOf(true), items,
                message, this, lines, { saved = it }, mutableStateOf(true))
        }
        // The requisition is read from the repository's cached snapshot, and exactly one must
        // exist; its quantity of 3 comes from the sugar line.
        val requisition = graph.nativeSyncRepository.cachedSnapshot(tenant).purchaseRequisitions.single()
        assertEquals(3.0, requisition.lines.single().quantity, 1e-9)
        assertEquals("ordered", items.value.single().decision)
        assertEquals(requisition.requestNo, saved!!.requisitionNo)
        // Reloading the store from the graph makes the status check read what was persisted, not
        // the copy handed to the callback.
        ItemRequestStore.load(graph)
        val loaded = ItemRequestStore.requests.value.single { it.id == "REQ-1" }
        // The request moves from "new" to "reviewing".
        assertEquals("reviewing", loaded.status)
        // The request's date comes back with the saved copy and with the list.
        assertTrue(saved!!.at.isNotBlank() && loaded.at == saved!!.at)
    }

    @Test
    fun job75_brandNamesAreTidiedKeptUniqueAndDeleted() = runBlocking {
        // The name carries leading, trailing and doubled inner spaces; the save trims them and
        // collapses the inner run to one space.
        val acme = SyncedRecord("InventoryBrands", "B-1", mapOf("Name" to "  أكمي   للأغذية ", "Kind" to "brand"))
        val saved = saveModuleRecord(graph, tenant, BrandsModule, acme, RecordData(), null)
        assertEquals("أكمي للأغذية", saved.records.rows("InventoryBrands").single()["Name"])
        // A second key with the same tidied name must be refused, so uniqueness is checked after
        // tidying.
        val twin = acme.copy(key = "B-2", values = mapOf("Name" to "أكمي للأغذية"))
        assertTrue(runCatching { saveModuleRecord(graph, tenant, BrandsModule, twin, saved.records, null) }.isFailure)
        // The delete returns records that no longer contain the row.
        val gone = deleteModuleRecord(graph, tenant, BrandsModule, saved.records.rows("InventoryBrands").single(), saved.records)
        assertNull(gone.records.rows("InventoryBrands").firstOrNull())
    }
}
