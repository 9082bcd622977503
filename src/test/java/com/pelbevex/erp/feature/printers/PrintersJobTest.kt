package com.pelbevex.erp.feature.printers

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.stubs.host.NetworkPrinterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Printers are added, made default per use, test-printed over the network, and deleted, as PrintersScreen does. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrintersJobTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val printer = NetworkPrinterStandIn()

    @After fun stop() = printer.close()

    @Test
    fun printerIsAddedTestPrintedAndDeleted() = runBlocking {
        val receipts = PrinterDef(PrinterStore.newId(), "الكاشير", PrinterKind.Network, printer.address, printer.port, 58, listOf("فواتير البيع"))
        val office = PrinterDef(PrinterStore.newId(), "المكتب", PrinterKind.System, "", 9100, 210, emptyList())
        PrinterStore.save(context, receipts)
        PrinterStore.save(context, office)
        // The first printer of a use becomes its default; the screen's chip moves it.
        assertEquals(receipts.id, PrinterStore.defaultFor(context, "فواتير البيع")?.id)
        PrinterStore.setDefault(context, "التقارير والمستندات", office.id)
        assertEquals(listOf(receipts, office), PrinterStore.all(context))

        // The test receipt is a raster 384 dots (48 bytes) wide on 58 mm paper; the printer gets it byte for byte.
        val receipt = PrinterEngine.testReceipt(receipts, "شركة")
        assertTrue(receipt.isNotEmpty() && receipt.size % 48 == 0)
        PrinterEngine.send(context, receipts, receipt)
        assertArrayEquals(receipt, printer.nextJob())
        // An Android-print printer is not sent bytes.
        assertTrue(runCatching { PrinterEngine.send(context, office, byteArrayOf(1)) }.isFailure)

        PrinterStore.remove(context, receipts.id)
        assertNull(PrinterStore.defaultFor(context, "فواتير البيع"))
        assertEquals(listOf(office), PrinterStore.all(context))
    }
}
