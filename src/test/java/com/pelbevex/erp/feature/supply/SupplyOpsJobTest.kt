/*
 * Covers the supply and inventory operations screen: purchase orders, units, warehouses, stock
 * vouchers (including two-step transfers, reversal and conversion to an invoice), categories,
 * inventory accounting settings and journals, the link checks and holding cost. Most tests call
 * the screen's save and post functions directly and check the snapshot each one returns. The
 * Compose tests build SupplyInventoryOpsScreen or StockVouchersPane in a Robolectric activity and
 * read the stored snapshot afterwards. Product R-1, with a balance of 20 at a cost of 10, is
 * seeded by the tests that need stock. fixOnLinkTab chains the link tab's open, fix and post
 * clicks and waits for the posted message before reading the snapshot.
 */
package com.pelbevex.erp.feature.supply

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.holdingCosts
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.InventoryAccountingSettings
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The supply and inventory operations screen's actions. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SupplyOpsJobTest {
    /**
     * Order 0 makes this the outer rule, around the compose rule.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Every activity a test builds is kept so that it can be torn down after the test.
     */
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    @After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }

    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    /**
     * A getter, so each use reads graph.nativeSyncRepository afresh.
     */
    private val nsr get() = graph.nativeSyncRepository
    private val tenant = "tenant-supply-ops"
    /**
     * A balance of 20 at a cost of 10; the holding-cost test values it at 200.
     */
    private val rice = Product("R-1", "أرز", "Rice", "كيس", "", "", 10.0, 15.0, 14.0, 20.0, "6281000000011", false)

    /**
     * Every voucher comes from the main warehouse and has one R-1 line at 10 a bag; transfers also
     * get a destination warehouse, and twoStep is passed through.
     */
    private fun voucher(kind: String, no: String, qty: Double, twoStep: Boolean = false) =
        StockVoucher(no, kind, "2026-12-16", "مسودة", "", "المستودع الرئيسي", if (kind == "Transfer") "فرع الشمال" else "",
            lines = listOf(StockVoucherLine("R-1", "أرز", "كيس", qty, 10.0)), createdBy = "t", approvedBy = "t", twoStep = twoStep)

    /**
     * A user with the Owner role, used by the screens below.
     */
    private val owner = AuthUser("u1", "مالك", "شركة", "o@supply.example", "active", listOf("Owner"), emptyList(), tenant, false, true)

    /** Opens the link tab, opens the check of this title, fixes it and posts the fix; the snapshot after. */
    private fun fixOnLinkTab(check: String): com.pelbevex.erp.data.sync.NativeErpSnapshot {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
            .setContent { SupplyInventoryOpsScreen(graph, owner, "Link", {}) }
        // Waits up to ten seconds for the check's title to be listed.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(check).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(check).performClick()
        compose.onNodeWithText("إصلاح").performClick()
        compose.onNodeWithText("ترحيل").performClick()
        // The post is done when its message appears; only then is the stored snapshot read.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("رُحّلت القيود.").fetchSemanticsNodes().isNotEmpty() }
        return runBlocking { nsr.snapshot(tenant, false) }
    }

    /**
     * R-1's balance in a snapshot; single() requires exactly one such product.
     */
    private fun qty(s: com.pelbevex.erp.data.sync.NativeErpSnapshot) = s.products.single { it.code == "R-1" }.quantity

    @Test
    fun job63_plannedOrdersAreSavedOnePerSupplier() = runBlocking {
        // One order per supplier, numbered PO-P-0 and PO-P-1 from the list index.
        val orders = listOf("S-1", "S-2").mapIndexed { i, s ->
            PurchaseOrderDocument("PO-P-$i", "2026-12-16", s, s, "", "", "مفتوح", "من تخطيط الشراء", listOf(CommercialLine("R-1", "أرز", "كيس", 5.0, 10.0)))
        }
        // Both supplier codes come back, so neither order overwrote the other.
        assertEquals(setOf("S-1", "S-2"), savePurchaseOrders(graph, tenant, orders).purchaseOrders.map { it.supplierCode }.toSet())
    }

    @Test
    fun job76_unitIsSavedWithItsBaseAndDeleted() = runBlocking {
        // 12 PCS make one BOX; the factor is read back after the save.
        val box = UnitDefinition("BOX", "كرتون", "Box", "ctn", 0, "PCS", 12.0, "نشط")
        assertEquals(12.0, saveUnit(graph, tenant, box).units.single { it.code == "BOX" }.conversionFactor, 1e-9)
        // After deletion no unit with code BOX remains.
        assertTrue(deleteUnit(graph, tenant, box).units.none { it.code == "BOX" })
    }

    /** On its screen, a factor typed in Arabic-Indic digits is saved as that number. */
    @Test
    fun job76_newUnitKeepsAFactorTypedInArabicDigits() {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
            .setContent { SupplyInventoryOpsScreen(graph, owner, "Units", {}) }
        // Waits until a node containing the add label is shown.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("إضافة", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("إضافة", substring = true).performClick()
        // Each field is found by its label among the editable nodes; the factor is typed in
        // Arabic-Indic digits.
        listOf("الاسم" to "كرتونة", "الرمز" to "ctn", "المعامل إلى الأساس" to "١٢", "كود الوحدة الأساس" to "PCS").forEach { (label, text) ->
            compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
        }
        compose.onNodeWithText("حفظ").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("حُفظت الوحدة.").fetchSemanticsNodes().isNotEmpty() }
        // A stored factor of 12.0 shows that the digits were read as the number twelve.
        assertEquals(12.0, runBlocking { nsr.snapshot(tenant, false) }.units.single { it.arabicName == "كرتونة" }.conversionFactor, 1e-9)
    }

    @Test
    fun job77_warehouseIsSavedAndDeleted() = runBlocking {
        val north = WarehouseDefinition("W-N", "فرع الشمال", "الشمال", "", "", "نشط")
        // The saved warehouse is read back by code; the delete below must leave none with that
        // code.
        assertEquals("فرع الشمال", saveWarehouse(graph, tenant, north).warehouses.single { it.code == "W-N" }.name)
        assertTrue(deleteWarehouse(graph, tenant, north).warehouses.none { it.code == "W-N" })
    }

    @Test
    fun job80_twoStepTransferIsOnTheWayThenReceivedWithItsShortfallWrittenOff() = runBlocking {
        nsr.saveProduct(tenant, rice)
        // Posting a two-step transfer leaves it in its on-the-way status rather than posted.
        val sent = postVoucher(graph, tenant, voucher("Transfer", "TRF-1", 10.0, twoStep = true)).stockVouchers.single { it.voucherNo == "TRF-1" }
        assertEquals("في الطريق", sent.status)
        // 7 of the 10 sent are received.
        val received = receiveTransfer(graph, tenant, sent, mapOf("R-1" to 7.0))
        assertEquals("مرحّل", received.stockVouchers.single { it.voucherNo == "TRF-1" }.status)
        // The voucher line is rewritten to the 7 received.
        assertEquals(7.0, received.stockVouchers.single { it.voucherNo == "TRF-1" }.lines.single().quantity, 1e-9)
        // The 3 short are written off in a journal numbered from the voucher with a LOSS suffix.
        assertTrue(received.journalEntries.any { it.entryNo == "JRN-V-TRF-1-LOSS" })
        // Only the 3 lost leave stock: 20 − 3 = 17.
        assertEquals(17.0, qty(received), 1e-9)
    }

    @Test
    fun job81_postedVoucherIsReversedNotDeletedAndADraftIsDeleted() = runBlocking {
        nsr.saveProduct(tenant, rice)
        // A receipt of 5 is posted, so the balance becomes 25.
        val posted = postVoucher(graph, tenant, voucher("Receipt", "RCV-1", 5.0)).stockVouchers.single { it.voucherNo == "RCV-1" }
        // Deleting a posted voucher must fail.
        assertTrue(runCatching { deleteVoucher(graph, tenant, posted) }.isFailure)
        val reversed = reverseVoucher(graph, tenant, posted)
        assertEquals("معكوس", reversed.stockVouchers.single { it.voucherNo == "RCV-1" }.status)
        // The reversal takes the 5 back out: 25 − 5 = 20.
        assertEquals(20.0, qty(reversed), 1e-9)
        // A draft issue, by contrast, can be deleted outright.
        val draft = voucher("Issue", "ISS-1", 1.0)
        saveVoucher(graph, tenant, draft)
        assertTrue(deleteVoucher(graph, tenant, draft).stockVouchers.none { it.voucherNo == "ISS-1" })
    }

    /** A transfer out of a warehouse that needs approval, awaiting approval: a user who cannot approve only sends it again. */
    @Test
    fun job80_pendingTransferIsNotPostedByAUserWhoCannotApprove() {
        val snapshot = runBlocking {
            nsr.saveProduct(tenant, rice)
            // The source warehouse requires transfer approval, and the voucher is saved awaiting
            // approval with no approver.
            saveWarehouse(graph, tenant, WarehouseDefinition("W-M", "المستودع الرئيسي", "", "", "", "نشط", transferApproval = true))
            saveVoucher(graph, tenant, voucher("Transfer", "TRF-9", 3.0).copy(status = "بانتظار الموافقة", approvedBy = ""))
        }
        val saved = mutableListOf<StockVoucher>()
        val posted = mutableListOf<StockVoucher>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            // The save and post callbacks record whatever the pane hands back.
            StockVouchersPane(snapshot, "Transfer", true, false, "موظف", { "TRF-10" }, { saved += it }, { posted += it }, { _, _ -> }, {}, {})
        }
        compose.onAllNodesWithText("TRF-9", substring = true).onFirst().performClick()
        // The button's label depends on the user's rights, so either label is matched.
        compose.onNode(hasText("إرسال للموافقة") or hasText("موافقة وترحيل")).performClick()
        compose.onNodeWithText("تأكيد الإذن المخزني").performClick()
        // Waits for idle so that the callbacks have run before the checks.
        compose.waitForIdle()
        assertTrue(posted.isEmpty())
        // The only result is a save that keeps the awaiting-approval status.
        assertEquals("بانتظار الموافقة", saved.single().status)
    }

    @Test
    fun job82_issueVoucherBecomesASalesInvoiceOnce() = runBlocking {
        nsr.saveProduct(tenant, rice)
        val issue = voucher("Issue", "ISS-2", 4.0)
        saveVoucher(graph, tenant, issue)
        val customer = Customer("C-1", "عميل", "Client", "", "", 0.0)
        // Conversion returns the new invoice number together with the updated snapshot.
        val (invoiceNo, after) = nsr.convertVoucherToInvoice(tenant, issue, customer, null, "نقدي", 0.0, "t")
        assertTrue(after.salesInvoices.any { it.invoiceNo == invoiceNo })
        // The voucher records the invoice it was converted to.
        assertEquals(invoiceNo, after.stockVouchers.single { it.voucherNo == "ISS-2" }.convertedTo)
        // The stock leaves once: 20 − 4 = 16.
        assertEquals(16.0, qty(after), 1e-9)
        val again = after.stockVouchers.single { it.voucherNo == "ISS-2" }
        // Converting the converted voucher again must fail.
        assertTrue(runCatching { nsr.convertVoucherToInvoice(tenant, again, customer, null, "نقدي", 0.0, "t") }.isFailure)
    }

    @Test
    fun job86_categoryIsRemovedWithItsChildrenAndRestored() = runBlocking {
        val food = InventoryCategory("CAT-1", "أغذية", "", "", "نشط", "")
        // CAT-2 is a child of CAT-1.
        val rices = InventoryCategory("CAT-2", "أرز", "CAT-1", "أغذية", "نشط", "")
        saveInventoryCategory(graph, tenant, food)
        assertEquals(2, saveInventoryCategory(graph, tenant, rices).inventoryCategories.size)
        // Removing the parent together with its child, not permanently, leaves no active category.
        assertTrue(removeInventoryCategories(graph, tenant, food, listOf(rices), permanent = false).inventoryCategories.none { it.status == "نشط" })
        val restored = restoreInventoryCategories(graph, tenant, listOf(food, rices))
        // Restoring both makes both active again.
        assertEquals(setOf("CAT-1", "CAT-2"), restored.inventoryCategories.filter { it.status == "نشط" }.map { it.code }.toSet())
    }

    @Test
    fun job88_accountingSettingsAreKeptAndOnlyBalancedEntriesPost() = runBlocking {
        // Periodic counting with FIFO costing, saved and read back.
        val saved = saveInventoryAccounting(graph, tenant, InventoryAccountingSettings(perpetual = false, costing = "FIFO"))
        assertEquals(false to "FIFO", saved.inventoryAccounting.perpetual to saved.inventoryAccounting.costing)
        // Debits 50 to inventory against the credit passed in.
        fun entry(no: String, credit: Double) = JournalEntry(no, "2026-12-16", "تسوية مخزون", "Inventory", "", "مرحل",
            listOf(JournalEntryLine("1140", "المخزون", 50.0, 0.0, "", ""), JournalEntryLine("5100", "تكلفة", 0.0, credit, "", "")))
        // A 50/50 entry balances and is posted.
        assertTrue(postJournalEntries(graph, tenant, listOf(entry("JE-1", 50.0))).journalEntries.any { it.entryNo == "JE-1" })
        // 50 against 40 doesn't balance, so the post fails.
        assertTrue(runCatching { postJournalEntries(graph, tenant, listOf(entry("JE-2", 40.0))) }.isFailure)
    }

    /** Going perpetual on the settings tab shows earlier sales without cost on the link tab, whose fix posts it. */
    @Test
    fun job88_settingsTabGoesPerpetualAndTheLinkFixPostsTheMissingCost() {
        // An invoice for 2 bags is made while inventory is still periodic.
        runBlocking {
            nsr.saveProduct(tenant, rice)
            saveInventoryAccounting(graph, tenant, InventoryAccountingSettings(perpetual = false))
            nsr.createSalesInvoice(tenant, null, listOf(rice to 2.0), "نقدي", "t", "", emptyMap(), "")
        }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
            .setContent { SupplyInventoryOpsScreen(graph, owner, "AccountingSettings", {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("طريقة الجرد", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Scrolls the settings list until the perpetual option is on screen.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("مستمر"))
        compose.onNodeWithText("مستمر").performClick()
        // Picking the option saves the settings and shows the saved message.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("حُفظت إعدادات المخزون.").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { nsr.snapshot(tenant, false) }.inventoryAccounting.perpetual)
        // Scrolls the settings list to the inventory account entry.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("110301 مخزون البضاعة", substring = true))
        val after = fixOnLinkTab("فواتير بيع بلا تكلفة")
        // The two bags' cost (2 × 10) goes from inventory to cost of sales, and the check is cleared.
        assertEquals(20.0, after.journalEntries.single { it.entryNo.startsWith("JRN-COGS-") }.lines.sumOf { it.debit }, 1e-9)
        // The sales-cost check no longer reports anything after the fix.
        assertFalse(inventoryLinkChecks(after).any { it.key == "salescogs" })
    }

    /** The link tab: a transfer is not flagged, and the fix of an issued (out) movement credits inventory. */
    @Test
    fun job88_linkCheckLeavesTransfersOutAndBooksAnIssueAsOut() {
        runBlocking {
            nsr.saveProduct(tenant, rice)
            saveInventoryAccounting(graph, tenant, InventoryAccountingSettings(perpetual = false))
            // Both vouchers are posted while inventory is periodic.
            postVoucher(graph, tenant, voucher("Issue", "ISS-3", 2.0))
            postVoucher(graph, tenant, voucher("Transfer", "TRF-3", 3.0))
        }
        val after = fixOnLinkTab("حركات مخزون بلا قيد")
        // The two bags issued (2 × 10) leave inventory; the transfer's movements are not flagged.
        assertEquals(20.0, after.journalEntries.single { it.entryNo.startsWith("JRN-MV-") }.lines.single { it.accountCode == "110301" }.credit, 1e-9)
        assertTrue(inventoryLinkChecks(after).none { it.key == "moves" })
    }

    @Test
    fun job89_holdingCostIsTheStockValueAtTheAnnualRate() = runBlocking {
        // holdingCosts runs over the snapshot that saveProduct returns, in which R-1 is the only
        // product.
        val row = ProcurementInventoryProjection.holdingCosts(nsr.saveProduct(tenant, rice)).single()
        // 20 bags × 10 = 200.
        assertEquals(200.0, row.inventoryValue, 1e-9)
        // 36 a year on 200 is a rate of 36 / 200 = 18%.
        assertEquals(36.0, row.annualHoldingCost, 1e-9)
        // 36 / 12 months = 3.
        assertEquals(3.0, row.monthlyHoldingCost, 1e-9)
    }
}
