/*
 * Calls the commercial documents screen's top-level actions directly: save, convert, delete,
 * purchase return, budget requisition, and budget copy and delete. They run against an AppGraph in
 * one tenant, and results are read back from the shared snapshot state each action rewrites.
 * save() runs saveCommercialDocument with one fixed line, checks that the editor was closed, and
 * returns the refreshed snapshot. The last test instead renders CommercialDocumentsScreen in an
 * activity and presses the add button. Every activity a test opens is torn down after it.
 */
package com.pelbevex.erp.feature.commercial

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The commercial documents screen's save, convert, delete, return and budget actions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CommercialDocumentsJobTest {
    /**
     * With order 0 this is the outer rule, wrapping the compose rule declared next.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()
    /**
     * Each activity a test built is paused, stopped and destroyed after it, in that order.
     */
    @org.junit.After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }
    /**
     * The let chain runs AndroidKeyStoreStandIn.install() before the AppGraph is built.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-commercial"
    /**
     * Starts null. Each action writes the refreshed snapshot here, and save() reads it back with
     * !!, so a save that never wrote one fails there.
     */
    private val snapshot = mutableStateOf<NativeErpSnapshot?>(null)
    private val message = mutableStateOf<String?>(null)
    private val line = CommercialLine("T-1", "شاي", "علبة", 4.0, 10.0)
    private val supplier = Supplier("S-9", "مورد", "Vendor", "", "", 0.0)

    /**
     * The party defaults to customer C-1. The requisition test passes an empty party and the
     * purchase order test passes the supplier code.
     */
    private fun save(kind: EditorKind, party: String = "C-1") = runBlocking {
        val editor = mutableStateOf<EditorKind?>(kind)
        saveCommercialDocument(graph, tenant, kind, party, "عميل", "2027-01-31", "", listOf(line), null, snapshot, message, editor)
        // JUnit's two-argument assertNull uses the first argument as the failure text. So this
        // asserts that the editor was closed, and shows any error message if it was not.
        assertNull(message.value, editor.value)
        snapshot.value!!
    }

    @Test
    fun job64_quotationIsSavedWithItsLinesAndTotal() {
        val q = save(EditorKind.QUOTATION).salesQuotations.single()
        assertEquals("C-1", q.customerCode)
        // 46 is the total saved for the single fixed line.
        assertEquals(46.0, q.total, 1e-9)
    }

    @Test
    fun job65_convertedQuotationBecomesAnOrderAndCanBeDeleted() = runBlocking {
        val q = save(EditorKind.QUOTATION).salesQuotations.single()
        // Conversion creates an order that refers back to the quotation by number and gives the
        // quotation a converted status.
        convertSalesQuotation(graph, tenant, q, snapshot, message)
        assertEquals(q.quotationNo, snapshot.value!!.salesOrders.single().sourceQuotationNo)
        assertEquals("تم التحويل", snapshot.value!!.salesQuotations.single().status)
        // The quotation is read again from the snapshot after conversion before being deleted.
        deleteSalesQuotation(graph, tenant, snapshot.value!!.salesQuotations.single(), snapshot, message)
        assertTrue(snapshot.value!!.salesQuotations.isEmpty())
    }

    @Test
    fun job66_salesOrderIsSavedAndDeleted() = runBlocking {
        val order = save(EditorKind.SALES_ORDER).salesOrders.single()
        assertEquals("2027-01-31", order.expectedDate)
        deleteSalesOrder(graph, tenant, order, snapshot, message)
        assertTrue(snapshot.value!!.salesOrders.isEmpty())
    }

    @Test
    fun job67_requisitionConvertsToAPurchaseOrderForTheChosenSupplier() = runBlocking {
        // A requisition is saved with no party, hence the empty string.
        val request = save(EditorKind.REQUISITION, "").purchaseRequisitions.single()
        // Holds the requisition being converted. A completed conversion sets it back to null, as
        // asserted below.
        val converting = mutableStateOf<com.pelbevex.erp.data.model.PurchaseRequisition?>(request)
        convertRequisitionToOrder(graph, tenant, request, supplier, snapshot, message, converting)
        val order = snapshot.value!!.purchaseOrders.single()
        assertEquals(request.requestNo to "S-9", order.sourceRequisitionNo to order.supplierCode)
        assertNull(converting.value)
        deletePurchaseRequisition(graph, tenant, snapshot.value!!.purchaseRequisitions.single(), snapshot, message)
        assertTrue(snapshot.value!!.purchaseRequisitions.isEmpty())
    }

    @Test
    fun job68_purchaseOrderIsSavedAndDeleted() = runBlocking {
        val order = save(EditorKind.PURCHASE_ORDER, "S-9").purchaseOrders.single()
        assertEquals(listOf(line), order.lines)
        deletePurchaseOrder(graph, tenant, order, snapshot, message)
        assertTrue(snapshot.value!!.purchaseOrders.isEmpty())
    }

    @Test
    fun job69_returnAgainstAPurchaseInvoiceTakesStockBackAndCannotExceedIt() = runBlocking {
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 0.0, 15.0, 14.0, 0.0, "", false)
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        val (invoice, _) = graph.nativeSyncRepository.createPurchaseInvoice(tenant, supplier, listOf(PurchaseDraftLine(tea, 5.0, 10.0)),
            0.0, 0.0, "SUP-1", "2026-12-15", "manual", 0, emptyList())
        val open = mutableStateOf(true)
        // Returns 2 of the 5 units bought on the invoice, which leaves stock at 3.
        createPurchaseReturn(graph, tenant, invoice.invoiceNo, mapOf("T-1" to 2.0), "تالف", snapshot, message, open)
        assertEquals(invoice.invoiceNo, snapshot.value!!.purchaseReturns.single().originalInvoiceNo)
        assertEquals(3.0, snapshot.value!!.products.single { it.code == "T-1" }.quantity, 1e-9)
        // The return comes off the suppliers account the invoice posted to.
        val owed = invoice.remainingAmount - snapshot.value!!.purchaseReturns.single().total
        // Only this invoice has posted here, so the payable account holds its unpaid remainder
        // less the return.
        assertEquals(owed, AccountingProjection.accounts(snapshot.value!!).single { it.code == AccountRole.PAYABLE.code }.balance, 1e-9)
        // A successful return closes its dialog by setting open to false.
        assertTrue(open.value.not())
        // Four units exceed the 3 still returnable from the 5 bought, so this is refused and no
        // second return is recorded.
        createPurchaseReturn(graph, tenant, invoice.invoiceNo, mapOf("T-1" to 4.0), "تالف", snapshot, message, open)
        assertEquals(1, snapshot.value!!.purchaseReturns.size)
    }

    @Test
    fun job70_budgetInstalmentMakesARequisitionAndTheBudgetCopiesAndDeletes() = runBlocking {
        val plan = BudgetPlan("2027-01-01", "2027-03-31", listOf(BudgetLine("T-1", "شاي", "علبة", 100.0, 20.0, 0.0, 10.0)),
            schedule = listOf(BudgetInstallment("2027-01-15", 25.0)))
        // The budget carries the plan as its JSON text, as produced by plan.toJson().
        val budget = PurchaseBudget("PB-1", "Q1", 1200.0, 0.0, 0.0, "مسودة", "", plan.toJson())
        graph.nativeSyncRepository.savePurchaseBudget(tenant, budget)
        val open = mutableStateOf(true)
        createRequisitionFromBudget(graph, tenant, plan.schedule.single(), null, budget, plan, snapshot, message, open)
        val request = snapshot.value!!.purchaseRequisitions.single()
        // The 25% instalment asks for 30 units and uses the instalment's date as the required
        // date.
        assertEquals(30.0, request.lines.single().quantity, 1e-9)
        assertEquals("2027-01-15", request.requiredDate)
        // Copying adds a second budget. Deleting the original then leaves only the copy, which has
        // a different number.
        copyPurchaseBudget(graph, tenant, plan, budget, snapshot, message)
        assertEquals(2, snapshot.value!!.purchaseBudgets.size)
        deletePurchaseBudget(graph, tenant, budget, snapshot, message)
        assertEquals(listOf(false), snapshot.value!!.purchaseBudgets.map { it.budgetNo == "PB-1" })
    }

    @Test
    fun job70_instalmentOfAnExactShareIsNotRoundedUpAUnit() = runBlocking {
        // A share that was rounded up would show as 8 instead of 7.
        val plan = BudgetPlan("2027-01-01", "2027-03-31", listOf(BudgetLine("T-1", "شاي", "علبة", 100.0, 0.0, 0.0, 10.0)),
            schedule = listOf(BudgetInstallment("2027-01-15", 7.0)))
        // No budget record is passed here, only the plan.
        createRequisitionFromBudget(graph, tenant, plan.schedule.single(), null, null, plan, snapshot, message, mutableStateOf(true))
        // 7% of 100 is exactly 7 units.
        assertEquals(7.0, snapshot.value!!.purchaseRequisitions.single().lines.single().quantity, 1e-9)
    }

    @Test
    fun job68_newPurchaseOrderOpensItsEditorSheet() {
        val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        // The controller is kept so that closeActivities can tear it down.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            // The "PurchaseOrders" argument makes the add button below open a new purchase order
            // sheet.
            CommercialDocumentsScreen(graph, user, "PurchaseOrders") {}
        }
        compose.onNodeWithContentDescription("إضافة").performClick()
        compose.onNodeWithText("أمر شراء جديد").assertExists()
    }
}
