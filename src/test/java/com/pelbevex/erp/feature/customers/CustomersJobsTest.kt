/*
 * Tests customer work through the customers screen's actions and the records module over one
 * tenant. saveCustomerAction creates and then updates a customer, and deleteCustomerAction moves
 * it to trash. The customer report is rendered in CustomersScreen. Customer groups and their
 * prices are saved through saveModuleRecord. The snapshot, message and editor states are plain
 * mutable states that each action updates in place.
 */
package com.pelbevex.erp.feature.customers

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.records.saveModuleRecord
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Customers (save, delete to trash, report), customer groups and their prices. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CustomersJobsTest {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Order 0 makes this the outer rule around the compose rule.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    /**
     * The keystore install runs before the AppGraph is built.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val repo = graph.nativeSyncRepository
    private val tenant = "tenant-customers"
    private val owner = AuthUser("u1", "مالك", "شركة", "owner@firm.example", "Active", emptyList(), emptyList(), tenant, false, true)
    /**
     * The last figure, 150, is never what the balance tab shows, as asserted in the report test.
     */
    private val noor = Customer("C-1", "مؤسسة النور", "Noor", "0500000000", "300000000000003", 150.0)

    @Test
    fun job39_40_customerIsSavedEditedThenDeletedToTrash() = runBlocking {
        val snapshot = mutableStateOf(repo.snapshot(tenant, false))
        val message = mutableStateOf("")
        val creating = mutableStateOf(true)
        val editing = mutableStateOf<Customer?>(null)
        // creating starts true and the first save clears it, so the second save of the same code
        // edits the existing customer.
        saveCustomerAction(graph, tenant, noor, snapshot, message, creating, editing)
        assertFalse(creating.value)
        saveCustomerAction(graph, tenant, noor.copy(city = "جدة"), snapshot, message, creating, editing)
        assertEquals("جدة", snapshot.value.customers.single().city)
        deleteCustomerAction(graph, tenant, snapshot.value.customers.single(), snapshot, message)
        assertTrue(snapshot.value.customers.isEmpty())
        // The deleted customer shows up in trash as a Customer entry with its code.
        assertTrue(repo.trashItems(tenant).any { it.entityType == "Customer" && it.entityId == "C-1" })
    }

    @Test
    fun job41_reportShowsWhatEachCustomerBoughtAndBalances() {
        // At these prices two units sell for 23.00 and one unit for 11.50.
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 4.0, 10.0, 9.0, 20.0, "6281000000028", false)
        runBlocking {
            repo.saveProduct(tenant, tea)
            repo.saveCustomer(tenant, noor)
            // Noor buys 2 units for 23.00 and pays 3, leaving 20.00 owed.
            repo.createPosSale(tenant, noor, listOf(PosSaleLineRequest(tea, 2.0, 0.0, tea.unit)), listOf(PosPaymentSplit("نقدي", 3.0)), "cashier", "", null, 0.0)
            // A walk-in cash sale (customer code CASH) is no customer's purchase.
            repo.createPosSale(tenant, null, listOf(PosSaleLineRequest(tea, 1.0, 0.0, tea.unit)), listOf(PosPaymentSplit("نقدي", 11.5)), "cashier", "", null, 0.0)
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CustomersScreen(graph, owner, onBack = {}) }
        compose.onNodeWithText("تقرير العملاء").performClick()
        compose.onNodeWithText(pMoney(20.0)).assertExists() // still owed of the 23.00 bought
        // Two nodes show 23.00, so the 11.50 walk-in sale is counted in neither.
        assertEquals(2, compose.onAllNodesWithText(pMoney(23.0)).fetchSemanticsNodes().size)
        compose.onNodeWithText("رصيد العملاء").performClick()
        // The balance is what the invoices leave owed (the total and the customer's row), not the stored Customer.balance.
        assertEquals(2, compose.onAllNodesWithText(pMoney(20.0)).fetchSemanticsNodes().size)
        // The stored balance of 150 appears nowhere on the balance tab.
        compose.onNodeWithText(pMoney(150.0)).assertDoesNotExist()
    }

    @Test
    fun job42_43_groupAndItsPriceAreSavedAsRecords() = runBlocking {
        var data = repo.snapshot(tenant, false).records
        // newRecord gives a blank CustomerGroups record, to which a name and a 5 percent discount
        // are added.
        val group = CustomerGroupsModule.newRecord("CustomerGroups").let { it.copy(values = it.values + ("Name" to "جملة") + ("DiscountPercent" to "5")) }
        // saveModuleRecord returns the updated snapshot. Its records are carried forward so the
        // next save sees the saved group.
        data = saveModuleRecord(graph, tenant, CustomerGroupsModule, group, data, owner).records
        val saved = data.rows("CustomerGroups").single()
        assertEquals("جملة", saved["Name"])
        // The price row refers to the group by the saved record's key and to product T-1.
        val price = SyncedRecord.create("CustomerGroupPrices").let { it.copy(values = it.values + ("Group" to saved.key) + ("ProductCode" to "T-1")) }
        // The price is required.
        assertTrue(runCatching { saveModuleRecord(graph, tenant, CustomerGroupsModule, price, data, owner) }.isFailure)
        // Adding Price makes the same record acceptable. The value is stored as text and reads
        // back as 8.5.
        data = saveModuleRecord(graph, tenant, CustomerGroupsModule, price.copy(values = price.values + ("Price" to "8.5")), data, owner).records
        assertEquals(8.5, data.rows("CustomerGroupPrices").single()["Price"].toDouble(), 1e-9)
    }
}
