/*
 * Tests the Accounting screen's job functions directly against the repository of an AppGraph, and
 * in two cases through the composed screen. The job functions take Compose state holders (snap,
 * tab, message, busy) and write their outcome into them, so each test reads those holders after a
 * call. journal() wraps createJournalAndUpdate with this tenant, a fixed reference and a throwaway
 * open flag.
 */
package com.pelbevex.erp.feature.accounting

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.finance.FinancialStatements
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.time.YearMonth

/** The Accounting screen's actions and the pages it draws from the snapshot. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountingJobTest {
    /**
     * ApplySnapshotWrites is the outer rule and the compose rule (order 1) runs inside it.
     */
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()
    /**
     * Every activity a test builds is paused, stopped and destroyed after that test.
     */
    @org.junit.After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }
    /**
     * The keystore is installed in the same initializer, before AppGraph is constructed.
     */
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val repo = graph.nativeSyncRepository
    private val tenant = "tenant-acc"
    private val snap = mutableStateOf<NativeErpSnapshot?>(null)
    private val message = mutableStateOf<String?>(null)
    /**
     * busy starts true, so asserting false later shows that the job cleared it.
     */
    private val busy = mutableStateOf(true)
    /**
     * tab starts on Chart, so a switch to Journals or Receipt can only come from the job.
     */
    private val tab = mutableStateOf(AccountingTab.Chart)
    private fun line(code: String, name: String, dr: Double, cr: Double) = JournalEntryLine(code, name, dr, cr, "", "")

    private suspend fun journal(description: String, vararg lines: JournalEntryLine) =
        createJournalAndUpdate(graph, tenant, description, "REF", lines.toList(), snap, tab, message, mutableStateOf(true), busy)

    /** The chart row menu stops an account, then deletes it. */
    @Test
    fun chartAccountIsStoppedThenDeleted() = runBlocking {
        // The fresh tenant's cached chart already lists 110101, and the account starts active.
        val safe = AccountingProjection.accounts(repo.cachedSnapshot(tenant)).single { it.code == "110101" }
        assertTrue(safe.isActive)
        // The toggle flips isActive and writes the new snapshot into snap.
        saveChartAccountToggle(graph, tenant, safe, snap, message, busy)
        assertFalse(busy.value)
        assertFalse(AccountingProjection.accounts(snap.value!!).single { it.code == "110101" }.isActive)
        deleteChartAccountJob(graph, tenant, safe, snap, message, busy)
        assertTrue(AccountingProjection.accounts(snap.value!!).none { it.code == "110101" })
    }

    /** «إضافة حساب فرعي» opens the account editor, which saves the new account under its parent. */
    @Test
    fun subAccountIsAddedFromTheRowMenu() {
        val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            AccountingScreen(graph, user, {}, {}, AccountingTab.Chart)
        }
        // The first row's actions menu is used, and the new account is expected under parent "1"
        // below.
        compose.onAllNodesWithContentDescription("إجراءات").onFirst().performClick()
        compose.onNodeWithText("إضافة حساب فرعي").performClick()
        compose.onNodeWithText("رقم الحساب").performTextInput("19")
        compose.onNodeWithText("الاسم العربي").performTextInput("أصول أخرى")
        compose.onNodeWithText("حفظ").performClick()
        // The save is asynchronous, so the test polls the repository's snapshot rather than the
        // UI.
        compose.waitUntil(10_000) { repo.peekSnapshot(tenant)?.chartOfAccounts.orEmpty().any { it.code == "19" } }
        assertEquals("1", repo.peekSnapshot(tenant)!!.chartOfAccounts.single { it.code == "19" }.parentCode)
    }

    /** A balanced journal is posted and the page switches to Journals; an unbalanced one is refused. */
    @Test
    fun balancedJournalIsPostedAndUnbalancedRefused() = runBlocking {
        journal("رأس المال", line("110101", "الخزينة", 1000.0, 0.0), line("3100", "رأس المال", 0.0, 1000.0))
        assertEquals(AccountingTab.Journals, tab.value)
        assertTrue(snap.value!!.journalEntries.any { it.description == "رأس المال" })
        val before = snap.value
        // The debit of 100 and the credit of 90 differ, so nothing is posted, snap keeps its
        // previous value and busy is reset.
        journal("خطأ", line("110101", "الخزينة", 100.0, 0.0), line("3100", "رأس المال", 0.0, 90.0))
        assertTrue(message.value!!.contains("غير متوازن"))
        assertEquals(before, snap.value)
        assertFalse(busy.value)
    }

    /** A receipt voucher debits the cash account, credits the counterpart and lists as a receipt. */
    @Test
    fun receiptVoucherIsListedAsReceipt() = runBlocking {
        val open = mutableStateOf(true)
        // A receipt of 250 against counterpart account 1020. The job is expected to close the
        // dialog flag and switch to the Receipt tab.
        createVoucherAndUpdate(graph, tenant, "قبض", 250.0, "1020", "العملاء", "تحصيل", "", true, AccountingTab.Receipt,
            snap, tab, message, open, mutableStateOf("قبض"), busy)
        assertEquals(AccountingTab.Receipt, tab.value)
        assertFalse(open.value)
        val voucher = AccountingProjection.vouchers(snap.value!!).single()
        assertTrue(voucher.voucherType.contains("قبض"))
        assertEquals(250.0, voucher.amount, 1e-9)
        val entry = snap.value!!.journalEntries.single()
        // The counterpart side of the entry is the credit.
        assertEquals(250.0, entry.lines.single { it.accountCode == "1020" }.credit, 1e-9)
        // A zero amount is refused with a message.
        createVoucherAndUpdate(graph, tenant, "صرف", 0.0, "1020", "العملاء", "x", "", false, AccountingTab.Vouchers,
            snap, tab, message, open, mutableStateOf(null), busy)
        assertTrue(message.value!!.contains("أكبر من صفر"))
    }

    /** The ledger runs a balance per account; the trial balance and income statement agree. */
    @Test
    fun ledgerTrialAndIncomeStatementAgree() = runBlocking {
        journal("بيع", line("110101", "الخزينة", 800.0, 0.0), line("410101", "المبيعات", 0.0, 800.0))
        journal("مصروف", line("520101", "الرواتب", 300.0, 0.0), line("110101", "الخزينة", 0.0, 300.0))
        val s = snap.value!!
        // Cash runs 800 − 300, so the last ledger line carries 500.
        assertEquals(500.0, AccountingProjection.ledger(s, "110101").last().runningBalance, 1e-9)
        val trial = AccountingProjection.trialBalance(s)
        // Total debit balances must equal total credit balances across all accounts.
        assertEquals(trial.sumOf { it.balanceDebit }, trial.sumOf { it.balanceCredit }, 1e-9)
        val today = LocalDate.now()
        // The statement runs from 1 January to today; net[0] is the current column, 800 − 300 =
        // 500.
        val income = FinancialStatements.build(loadFinanceBook(s)!!, "income", "previousYear", false, false, "", today.withDayOfYear(1), today)
        assertEquals(500.0, income.net[0], 1e-9)
    }

    /** VAT is output less input from the invoices; analysis compares the latest months. */
    @Test
    fun vatAndAnalysisFollowThePostings() = runBlocking {
        journal("بيع", line("110101", "الخزينة", 1000.0, 0.0), line("410101", "المبيعات", 0.0, 1000.0))
        val s = snap.value!!
        val vat = AccountingProjection.vatSummary(s)
        assertEquals(vat.outputVat - vat.inputVat, vat.netVat, 1e-9)
        assertEquals(1000.0, AccountingProjection.periodComparison(s).first().currentValue, 1e-9)
        // With no expense posted, the net margin is 1 000 / 1 000 × 100 = 100.
        assertEquals(100.0, AccountingProjection.financialRatios(s).single { it.name == "هامش صافي الربح" }.value!!, 1e-9)
        // A sales invoice's cost of sales counts in the gross margin: 2 × 45 sold at a cost of 25.
        val tea = Product("T-9", "شاي", "Tea", "علبة", "", "", 25.0, 45.0, 40.0, 5.0, "", false)
        repo.saveProduct(tenant, tea)
        // The second element of the returned pair is the updated snapshot.
        val sold = repo.createSalesInvoice(tenant, null, listOf(tea to 2.0), "نقدي", "cashier", "", emptyMap(), "").second
        // Revenue is 1 000 + 2·45 = 1 090 and cost of sales is 2·25 = 50, which gives the expected
        // gross margin.
        assertEquals((1090.0 - 50.0) / 1090.0 * 100.0, AccountingProjection.financialRatios(sold).single { it.name == "هامش مجمل الربح" }.value!!, 1e-9)
    }

    /** Closing moves revenue and expenses to retained earnings once; the period is then shown as closed. */
    @Test
    fun periodClosingPostsOnce() = runBlocking {
        journal("بيع", line("110101", "الخزينة", 700.0, 0.0), line("410101", "المبيعات", 0.0, 700.0))
        journal("مصروف", line("520101", "الرواتب", 200.0, 0.0), line("110101", "الخزينة", 0.0, 200.0))
        val period = mutableStateOf(YearMonth.now().toString())
        val preview = AccountingProjection.closingPreview(snap.value!!, period.value)
        assertEquals(500.0, preview.netResult, 1e-9)
        // Net result is 700 − 200 = 500, credited to account 3100.
        assertEquals(500.0, preview.lines.single { it.accountCode == "3100" }.credit, 1e-9)
        postPeriodClosingJob(graph, tenant, preview, period, snap, message, busy)
        // After posting, the preview for the same period reports the closing as already posted.
        assertTrue(AccountingProjection.closingPreview(snap.value!!, period.value).alreadyPosted)
        // A period typed in the wrong shape is refused.
        period.value = "2026-3"
        // message is cleared first, so the assertion below sees only this call's message.
        message.value = null
        postPeriodClosingJob(graph, tenant, preview, period, snap, message, busy)
        assertTrue(message.value!!.contains("YYYY-MM"))
    }

    /** A receipt against the customers account settles a POS credit sale and is listed as «سند قبض». */
    @Test
    fun receiptSettlesAPosCreditSaleAndIsListedAsReceipt() {
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 10.0, 50.0, 45.0, 5.0, "", false)
        val noor = Customer("C-1", "مؤسسة النور", "Noor", "0500000000", "300000000000003", 150.0)
        val receivable = AccountRole.RECEIVABLE
        runBlocking {
            repo.saveProduct(tenant, tea)
            repo.saveCustomer(tenant, noor)
            val (sale, _) = repo.createPosSale(tenant, noor, listOf(PosSaleLineRequest(tea, 1.0)), listOf(PosPaymentSplit("نقدي", 20.0)), "c", "", null, 0.0)
            // The receipt equals what the POS sale left unpaid after the 20 cash split, so the
            // receivable account should end at zero.
            createVoucherAndUpdate(graph, tenant, "قبض", sale.remainingAmount, receivable.code, receivable.accountName, "تحصيل", "", true, AccountingTab.Receipt,
                snap, tab, message, mutableStateOf(true), mutableStateOf("قبض"), busy)
        }
        assertEquals(0.0, AccountingProjection.accounts(snap.value!!).single { it.code == receivable.code }.balance, 1e-9)
        val voucher = AccountingProjection.vouchers(snap.value!!).single()
        val user = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), emptyList(), tenant, false, true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            AccountingScreen(graph, user, {}, {}, AccountingTab.Receipt)
        }
        // The Receipt tab lists the voucher under "سند قبض" followed by its number.
        compose.onNodeWithText("سند قبض ${voucher.voucherNo}").assertExists()
    }
}
