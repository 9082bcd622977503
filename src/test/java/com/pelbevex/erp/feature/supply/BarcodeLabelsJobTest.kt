/*
 * Checks how scanBarcode matches a read against a product list and fills a voucher. Also checks
 * the label path: BarcodePrintSettings saved and loaded per tenant through BarcodeSettingsStore,
 * the sheet grid from barcodeSheetLayout, and BarcodeLabelPrinter.print. The graph is built after
 * AndroidKeyStoreStandIn.install().
 */
package com.pelbevex.erp.feature.supply

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A scanned code lands in the voucher (the camera itself is ML Kit), and barcode labels print. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BarcodeLabelsJobTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    /**
     * Its barcode is the code that both scans below read, once in each digit set.
     */
    private val rice = Product("R-1", "أرز", "Rice", "كيس", "", "", 10.0, 15.0, 14.0, 20.0, "6281000000011", false)

    @Test
    fun job84_scannedBarcodeAddsOrCountsUpTheVoucherLine() {
        // The voucher starts with no lines; scans add and count them.
        val edit = mutableStateOf(StockVoucher("RCV-9", "Receipt", "2026-12-16", "مسودة", "", ""))
        val status = mutableStateOf("")
        val snapshot = kotlinx.coroutines.runBlocking { graph.nativeSyncRepository.cachedSnapshot("tenant-scan") }
        // Arabic-Indic digits from the scanner read as the same code.
        assertTrue(scanBarcode(listOf(rice), status, snapshot, mutableStateMapOf(), edit, "٦٢٨١٠٠٠٠٠٠٠١١"))
        // A second read of the same code counts the existing line up instead of adding a line,
        // giving quantity 2.
        assertTrue(scanBarcode(listOf(rice), status, snapshot, mutableStateMapOf(), edit, "6281000000011"))
        assertEquals(2.0, edit.value.lines.single().quantity, 1e-9)
        // An unknown code returns false and is named in the status message.
        assertFalse(scanBarcode(listOf(rice), status, snapshot, mutableStateMapOf(), edit, "999"))
        assertTrue(status.value.contains("999"))
    }

    @Test
    fun job87_labelSettingsAreKeptPerTenantSheetsLayOutAndBadCodesAreRefused() {
        val a4 = BarcodeA4Presets.first()
        // A custom label size and margins copied from the first A4 preset.
        val settings = BarcodePrintSettings(labelSize = BarcodeLabelSize.CUSTOM, customWidthMm = a4.widthMm, customHeightMm = a4.heightMm,
            sheet = BarcodeSheet.A4, marginTopMm = a4.marginTopMm, marginSideMm = a4.marginSideMm, gapXMm = a4.gapXMm, gapYMm = a4.gapYMm)
        BarcodeSettingsStore(context, "tenant-a").save(settings)
        assertEquals(settings, BarcodeSettingsStore(context, "tenant-a").load())
        // A tenant with nothing saved loads the defaults, so one tenant's settings don't reach
        // another.
        assertEquals(BarcodePrintSettings(), BarcodeSettingsStore(context, "tenant-b").load())
        val layout = barcodeSheetLayout(settings)
        // The preset's A4 sheet holds 65 labels, counted as columns × rows.
        assertEquals(65, layout.columns * layout.rows)
        // Five digits can't form an EAN-13, so print throws IllegalStateException.
        val ean = rice.copy(barcode = "12345", barcodeType = "EAN_13")
        assertTrue(runCatching { BarcodeLabelPrinter.print(context, ean, settings) }.exceptionOrNull() is IllegalStateException)
        // The product's own barcode prints without throwing.
        BarcodeLabelPrinter.print(context, rice, settings)
    }
}
