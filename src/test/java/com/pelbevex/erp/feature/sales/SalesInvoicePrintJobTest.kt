package com.pelbevex.erp.feature.sales

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.feature.printers.PrinterDef
import com.pelbevex.erp.feature.printers.PrinterKind
import com.pelbevex.erp.feature.printers.PrinterStore
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import com.pelbevex.stubs.host.NetworkPrinterStandIn
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The invoice list's print button sends the invoice on the thermal template to the default receipt printer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SalesInvoicePrintJobTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val printer = NetworkPrinterStandIn()
    private val tenant = "tenant-print"

    @After fun stop() = printer.close()

    @Test
    fun invoicePrintsOnTheDefaultReceiptPrinter() = runBlocking {
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 60.0, 100.0, 90.0, 5.0, "6281000000028", false)
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        // The template is taken from standardDefaults and copied with isDefault = true, so it is
        // the one the print action picks.
        val receipt = DocumentTemplate.standardDefaults().first { it.templateNo == "TPL-SALES-POS" }.copy(isDefault = true)
        graph.nativeSyncRepository.saveDocumentTemplate(tenant, receipt)
        val (invoice, snapshot) = graph.nativeSyncRepository.createSalesInvoice(tenant, null, listOf(tea to 1.0), "نقدي", "cashier", "", emptyMap(), "")
        PrinterStore.save(context, PrinterDef("P1", "الكاشير", PrinterKind.Network, printer.address, printer.port, 80, listOf("فواتير البيع")))

        // coroutineScope returns only when the work the action starts in this scope has finished,
        // so the job is already sent when nextJob is read.
        coroutineScope { PrintSalesInvoiceAction(invoice, context, this, snapshot, null, null).invoke() }
        val job = printer.nextJob()
        assertTrue(job.isNotEmpty() && job.size % 72 == 0) // raster rows 576 dots (72 bytes) wide on 80 mm paper
        // The toast quotes the invoice number and the printer name from the PrinterDef above.
        assertEquals("طُبع «${invoice.invoiceNo}» على «الكاشير».", ShadowToast.getTextOfLatestToast())
    }
}
