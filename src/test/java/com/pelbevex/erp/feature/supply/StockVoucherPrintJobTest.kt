/*
 * Drives the print button of StockVouchersPane and checks the bytes that reach a
 * NetworkPrinterStandIn. Setup saves a product, saves a POS80 copy of the standard TPL-GRN
 * template as the default, saves and posts a receipt, and saves an 80 mm network printer in
 * PrinterStore. The pane is composed with the posted snapshot, the voucher is opened and printed,
 * and the test waits for the Toast that reports the print before reading the job the printer
 * received.
 */
package com.pelbevex.erp.feature.supply

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.feature.printers.PrinterDef
import com.pelbevex.erp.feature.printers.PrinterKind
import com.pelbevex.erp.feature.printers.PrinterStore
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import com.pelbevex.stubs.host.NetworkPrinterStandIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The voucher view's print button prints the voucher on the company's receipt template to the receipt printer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StockVoucherPrintJobTest {
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    private val printer = NetworkPrinterStandIn()
    /**
     * Tears down every activity and closes the printer after each test.
     */
    @After fun close() { activities.forEach { it.pause().stop().destroy() }; printer.close() }

    /**
     * Order 0 makes this the outer rule, around the compose rule.
     */
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    // Effects resume on the test's main thread, as rememberCoroutineScope does on a device (the print ends in a Toast).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Test
    fun job83_voucherPrintsOnTheReceiptPrinter() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // install() runs before the graph is constructed.
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
        val tenant = "tenant-voucher-print"
        val receipt = StockVoucher("GRN-P-1", "Receipt", "2026-12-16", "مسودة", "purchase", "",
            lines = listOf(StockVoucherLine("P-1", "أرز", "كيس", 6.0, 20.0)), createdBy = "tester", approvedBy = "tester")
        // runBlocking yields the snapshot that postVoucher returns, its last expression.
        val snapshot = runBlocking {
            graph.nativeSyncRepository.saveProduct(tenant, Product("P-1", "أرز", "Rice", "كيس", "", "", 10.0, 15.0, 14.0, 4.0, "", false))
            // The standard TPL-GRN template, copied under a new number with POS80 paper and marked
            // as default.
            val grn = DocumentTemplate.standardDefaults().first { it.templateNo == "TPL-GRN" }
            graph.nativeSyncRepository.saveDocumentTemplate(tenant, grn.copy(templateNo = "TPL-GRN-80", paperSize = "POS80", isDefault = true))
            saveVoucher(graph, tenant, receipt)
            postVoucher(graph, tenant, receipt)
        }
        // A network printer at the printer's own address and port, width 80, listed for one
        // document group.
        PrinterStore.save(context, PrinterDef("P1", "المخزن", PrinterKind.Network, printer.address, printer.port, 80, listOf("فواتير البيع")))
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            // The pane gets the posted snapshot and the Receipt kind, and "GRN-P-2" as the next
            // number; the other callbacks do nothing.
            StockVouchersPane(snapshot, "Receipt", true, true, "tester", { "GRN-P-2" }, {}, {}, { _, _ -> }, {}, {})
        }
        // The voucher number can appear in more than one node; the first opens the voucher view.
        compose.onAllNodesWithText("GRN-P-1", substring = true).onFirst().performClick()
        compose.onNodeWithContentDescription("طباعة").performClick()
        // The Toast names both the voucher and the printer, so its text confirms where the job
        // went.
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "طُبع «GRN-P-1» على «المخزن»." }
        val job = printer.nextJob()
        assertTrue(job.isNotEmpty() && job.size % 72 == 0) // raster rows 576 dots (72 bytes) wide on 80 mm paper
    }
}
