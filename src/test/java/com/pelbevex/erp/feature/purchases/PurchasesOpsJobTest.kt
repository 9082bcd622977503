/*
 * Calls the purchasing functions directly, without screens, for one tenant. It covers the ZATCA QR
 * parser, the printed purchase document, saves made while buying, import shipments, and the
 * ProcurementInventoryProjection analyses. Most tests start from bought, which saves the supplier
 * and tea and posts one invoice of 5 at 20. They then check the snapshot it returns.
 */
package com.pelbevex.erp.feature.purchases

import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ProcurementInventoryProjection
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.purchaseCosts
import com.pelbevex.erp.data.smartRecommendations
import com.pelbevex.erp.data.suppliers
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.templates.documentHtml
import com.pelbevex.erp.feature.templates.templateFor
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Invoice QR, buying-time saves, import shipments and the purchase analyses. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PurchasesOpsJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val nsr get() = graph.nativeSyncRepository
    private val tenant = "tenant-purchases-ops"
    private val supplier = Supplier("S-1", "مورد الشرق", "East", "", "300000000000003", 0.0)
    /**
     * Tea is tied to S-1 with a reorder level of 10, which job61 relies on for tea to appear among
     * the recommendations.
     */
    private val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 0.0, 30.0, 28.0, 0.0, "", false, supplier = "S-1", reorderLevel = 10.0)

    /**
     * Returns the snapshot half of createPurchaseInvoice's pair. Expenses go onto the invoice,
     * while the paid amount stays at 0.
     */
    private suspend fun bought(expenses: Double = 0.0): NativeErpSnapshot {
        nsr.saveSupplier(tenant, supplier); nsr.saveProduct(tenant, tea)
        return nsr.createPurchaseInvoice(tenant, supplier, listOf(PurchaseDraftLine(tea, 5.0, 20.0)), expenses, 0.0, "INV-1", "2026-12-15", "manual", 0, emptyList()).second
    }

    @Test
    fun job56_invoiceQrDecodesToSellerVatNumberAndAmounts() {
        val tlv = ByteArrayOutputStream()
        // Values get tags 1 to 5 in order, each written with a one-byte length before its UTF-8
        // bytes.
        listOf("مورد الشرق", "300000000000003", "2026-12-15T10:00:00Z", "115.00", "15.00").forEachIndexed { i, v ->
            val b = v.toByteArray(); tlv.write(i + 1); tlv.write(b.size); tlv.write(b)
        }
        // NO_WRAP keeps the Base64 text on one line.
        val qr = ZatcaInvoiceQrReader.parse(Base64.encodeToString(tlv.toByteArray(), Base64.NO_WRAP))!!
        assertEquals(listOf("مورد الشرق", "300000000000003"), listOf(qr.sellerName, qr.vatNumber))
        assertEquals(115.0 to 15.0, qr.total to qr.vat)
        // Text that is not such a code must parse to null rather than throw.
        assertNull(ZatcaInvoiceQrReader.parse("not a zatca code"))
    }

    @Test
    fun job57_printedInvoiceCarriesItsNumberLinesAndTheSupplierVatNumber() = runBlocking {
        val snapshot = bought()
        val invoice = snapshot.purchaseInvoices.single()
        val info = purchaseDocumentInfo("شركتنا", "الرياض", mutableStateOf(snapshot), invoice)
        // Falls back to templateFor(null, "فاتورة شراء") when the document info carries no
        // template.
        val html = documentHtml(ApplicationProvider.getApplicationContext(), info.template ?: templateFor(null, "فاتورة شراء"), info.toPrintDoc(invoice))
        assertTrue(html.contains(invoice.invoiceNo) && html.contains("شاي") && html.contains("300000000000003"))
    }

    @Test
    fun job58_supplierAndProductAddedWhileBuyingReachTheSnapshot() = runBlocking {
        var snapshot: NativeErpSnapshot? = null
        // Starts non-null, so the assertNull below proves the error callback ran and was given
        // null.
        var error: String? = "unset"
        saveSupplier(graph, tenant, supplier, { snapshot = it }, { error = it })
        saveProduct(graph, tenant, tea, { snapshot = it }, { error = it })
        assertNull(error)
        assertTrue(snapshot!!.suppliers.any { it.code == "S-1" } && snapshot!!.products.any { it.code == "T-1" })
    }

    @Test
    fun job59_importShipmentIsSavedAndDeleted() = runBlocking {
        val shipment = ImportShipment("IMP-1", "2026-12-01", "S-1", "مورد الشرق", "", "CN", "جدة", "2027-01-10", "USD",
            1000.0, 200.0, 50.0, 100.0, 30.0, 20.0, "في الطريق", "", exchangeRate = 3.75)
        assertEquals(3.75, saveImportShipment(graph, tenant, shipment).importShipments.single().exchangeRate, 1e-9)
        assertTrue(deleteImportShipment(graph, tenant, shipment).importShipments.isEmpty())
    }

    @Test
    fun job60_invoiceExpensesAreLoadedOntoTheUnitCost() = runBlocking {
        // 5 units at 20 plus 30 of expenses gives 130, and 130 / 5 = 26 landed per unit.
        val row = ProcurementInventoryProjection.purchaseCosts(bought(expenses = 30.0)).single()
        assertEquals(30.0, row.allocatedExpenses, 1e-9)
        assertEquals(26.0, row.landedUnitCost, 1e-9)
    }

    @Test
    fun job61_recommendationsBecomeOneDraftRequisitionPerSupplier() = runBlocking {
        nsr.saveSupplier(tenant, supplier); nsr.saveProduct(tenant, tea)
        val rows = ProcurementInventoryProjection.smartRecommendations(nsr.snapshot(tenant, false))
        assertTrue(rows.any { it.productCode == "T-1" })
        // With 1L, 16 December 2026 and a single supplier group, one request comes back, numbered
        // PR-AI-1-1 and in draft status.
        val saved = saveSmartRequisitions(rows.groupBy { it.supplierName }, graph, tenant, 1L, LocalDate.of(2026, 12, 16), null)
        val request = saved.purchaseRequisitions.single()
        assertEquals("PR-AI-1-1" to "مسودة", request.requestNo to request.status)
        assertTrue(request.lines.single().quantity > 0.0)
    }

    @Test
    fun job62_quantitiesAndSupplierScorecardCountThePurchase() = runBlocking {
        val snapshot = bought()
        assertEquals(5.0, ProcurementInventoryProjection.quantities(snapshot).single { it.productCode == "T-1" }.purchasedQuantity, 1e-9)
        val card = ProcurementInventoryProjection.suppliers(snapshot).single()
        // 100 plus 15% VAT makes 115, and the only supplier holds the whole share, 1.0.
        assertEquals(115.0 to 1.0, card.purchasedValue to card.share)
    }
}
