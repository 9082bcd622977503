/*
 * Posts journals, products and invoices through nativeSyncRepository on a graph built on the
 * device's own storage. It takes the snapshot returned by the last posting and reads it through
 * FinanceBookLoader into FinancialIndicators, FinancialRatios and FinancialStatements. The first
 * test checks the year's revenue and net, and that every FinancialPage's report carries its title,
 * a non-blank first KPI and some sections. The second compares the indicators' cash, current
 * assets and current liabilities with ledger balances summed from AccountingProjection.
 */
package com.pelbevex.erp.feature.finance

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.data.finance.FinancialIndicators
import com.pelbevex.erp.data.finance.FinancialRatios
import com.pelbevex.erp.data.finance.FinancialStatements
import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The financial management pages and their shared report, from journals posted on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FinancialManagementJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }

    @Test
    fun pagesAndSharedReportShowTheYearsFigures() = runBlocking {
        val repo = graph.nativeSyncRepository
        val t = "tenant-fin"
        // A sale of 900: debit the safe 110101, credit sales 410101.
        repo.createJournalEntry(t, "بيع", "", listOf(JournalEntryLine("110101", "الخزينة", 900.0, 0.0, "", ""), JournalEntryLine("410101", "المبيعات", 0.0, 900.0, "", "")))
        // Rent of 300 paid from the safe; s is the snapshot after both entries, and the first
        // value of the pair is discarded.
        val (_, s) = repo.createJournalEntry(t, "إيجار", "", listOf(JournalEntryLine("520101", "الإيجار", 300.0, 0.0, "", ""), JournalEntryLine("110101", "الخزينة", 0.0, 300.0, "", "")))
        // Builds the loader from the snapshot, then invokes it to get the book.
        val book = FinanceBookLoader(s)()
        val today = LocalDate.now()
        val f = FinancialIndicators.read(book, null, today)
        val r = FinancialRatios.read(book, null, today)
        assertEquals(900.0, f.current.revenue, 1e-9)
        // Net is 900 revenue minus 300 rent, which is 600.
        assertEquals(600.0, f.current.net, 1e-9)
        val income = FinancialStatements.build(book, "income", "current", true, false, "", f.from, today)
        val position = FinancialStatements.build(book, "position", "current", true, false, "", null, today)
        // The lowercase key "ratios" maps to the enum entry.
        assertEquals(FinancialPage.Ratios, FinancialPage.of("ratios"))
        FinancialPage.entries.forEach { page ->
            val report = financialReport(page, f, r, income, position)
            assertEquals(page.title, report.title)
            assertTrue(report.kpis.first().value.isNotBlank() && report.sections.isNotEmpty())
        }
        // The ratios page holds a single table section with one row for each ratio result.
        val ratios = financialReport(FinancialPage.Ratios, f, r, income, position).sections.single() as ReportSection.Table
        assertEquals(r.results.size, ratios.rows.size)
    }

    /** Cash and current liabilities are read from the accounts that sales, purchases and expenses post to. */
    @Test
    fun cashAndCurrentLiabilitiesFollowThePostedAccounts() = runBlocking {
        val repo = graph.nativeSyncRepository
        val t = "tenant-fin-own"
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 25.0, 45.0, 40.0, 0.0, "", false)
        repo.saveProduct(t, tea)
        repo.createPurchaseInvoice(t, Supplier("S-1", "مورد", "Vendor", "", "", 0.0), listOf(PurchaseDraftLine(tea, 10.0, 25.0, vatRate = 0.15)),
            0.0, 100.0, "INV-1", LocalDate.now().toString(), "manual", -1, emptyList())
        repo.createSalesInvoice(t, null, listOf(tea to 2.0), "نقدي", "cashier", "", emptyMap(), "")
        // Pays 650 of rent out of the MAIN_SAFE account.
        val (_, s) = repo.createJournalEntry(t, "إيجار", "", listOf(JournalEntryLine("610103", "الإيجارات", 650.0, 0.0, "", ""), JournalEntryLine(AccountRole.MAIN_SAFE.code, "الخزينة", 0.0, 650.0, "", "")))
        // A map from each account code to its balance, for summing by code prefix below.
        val ledger = AccountingProjection.accounts(s).associate { it.code to it.balance }
        val f = FinancialIndicators.read(FinanceBookLoader(s)(), null, LocalDate.now())
        // The cash sale moved the CASH account, so the sum below is more than the main safe alone.
        assertTrue(ledger.getValue(AccountRole.CASH.code) != 0.0)
        // Cash is the ledger's whole cash group 1101, the main safe included.
        assertEquals(ledger.filterKeys { it.startsWith("1101") }.values.sum(), f.cash, 1e-9)
        // Current assets are every account whose code starts with 11.
        assertEquals(ledger.filterKeys { it.startsWith("11") }.values.sum(), f.position.currentAssets, 1e-9)
        // Current liabilities are the payables balance plus the output VAT balance.
        assertEquals(ledger.getValue(AccountRole.PAYABLE.code) + ledger.getValue(AccountRole.VAT_OUT.code), f.position.currentLiabilities, 1e-9)
    }
}
