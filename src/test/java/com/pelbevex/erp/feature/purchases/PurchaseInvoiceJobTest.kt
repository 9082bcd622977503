/*
 * Covers purchase-invoice work, each test on its own tenant. It posts an invoice through
 * postPurchaseInvoice and keeps an invoice line in PurchaseEntryScreen while the user leaves to
 * create a new item. It adds and edits import shipments on ProcurementScreen and reads a supplier
 * invoice QR from a gallery photo. Data is seeded with nativeSyncRepository before any screen is
 * shown, and every activity built goes into activities so it is torn down after the test.
 */
package com.pelbevex.erp.feature.purchases

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.pelbevex.erp.data.model.AuthUser
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Posting a purchase invoice, reading a supplier invoice photo, keeping the invoice in progress, import shipments. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PurchaseInvoiceJobTest {
    @get:Rule(order = 0) val applyState = com.pelbevex.erp.ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Collects every activity a test builds; each is closed in the order pause, stop, destroy.
     */
    private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<ComponentActivity>>()
    @org.junit.After fun closeActivities() = activities.forEach { it.pause().stop().destroy() }
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-purchases"
    private val supplier = Supplier("S-1", "مورد الشرق", "East Supply", "0500000001", "300000000000003", 0.0)
    private val sugar = Product("G-1", "سكر", "Sugar", "كيس", "", "", 0.0, 30.0, 28.0, 0.0, "6281000000059", false)
    /**
     * An Owner-role user whose tenantId is the given tenant, so each test reads and writes its own
     * data.
     */
    private fun owner(tenant: String) = AuthUser("u1", "مالك", "شركة", "o@acme.example", "active", listOf("Owner"), emptyList(), tenant, false, true)

    @Test
    fun postedInvoiceAddsStockLeavesTheRestOwedAndClearsTheCart() = runBlocking {
        graph.nativeSyncRepository.saveSupplier(tenant, supplier)
        graph.nativeSyncRepository.saveProduct(tenant, sugar)
        var snapshot: NativeErpSnapshot? = null
        var message = ""
        // The cart quantities, which a successful post must empty.
        val quantities = mutableStateMapOf("G-1" to 5.0)
        val invoiceNo = mutableStateOf("INV-77")
        // Set true as during a post. The call must set it back to false.
        val posting = mutableStateOf(true)
        // One line of 5 sugar at 20 with 100 paid: the 100 subtotal plus 15% VAT gives 115,
        // leaving 15 owed. The state holders after the callbacks are the form state the post is
        // expected to clear or reset.
        postPurchaseInvoice(graph, tenant, supplier, listOf(PurchaseDraftLine(sugar, 5.0, 20.0)), 0.0, 100.0, null,
            invoiceNo, mutableStateOf("2026-12-15"), { snapshot = it }, { message = it }, quantities,
            mutableStateMapOf(), mutableStateMapOf(), mutableStateMapOf(), mutableStateMapOf(), mutableStateOf(supplier),
            mutableStateOf(""), mutableStateOf("100"), mutableStateOf(null), mutableStateOf(true), posting)
        val invoice = snapshot!!.purchaseInvoices.single { it.supplierInvoiceNo == "INV-77" }
        assertEquals(115.0, invoice.total, 1e-9)
        assertEquals(15.0, invoice.remainingAmount, 1e-9)
        // The message must name the invoice number the post assigned. Passing message as the
        // assertion text shows it on failure.
        assertTrue(message, message.contains(invoice.invoiceNo))
        // The product's stock must equal the 5 units bought.
        assertEquals(5.0, snapshot!!.products.single { it.code == "G-1" }.quantity, 1e-9)
        assertTrue(quantities.isEmpty())
        assertFalse(posting.value)
    }

    @Test
    fun job58_invoiceInProgressIsKeptWhileANewItemIsAdded() {
        val user = owner("tenant-draft")
        runBlocking { graph.nativeSyncRepository.saveSupplier(user.tenantId!!, supplier); graph.nativeSyncRepository.saveProduct(user.tenantId!!, sugar) }
        val onEntry = mutableStateOf(true)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent {
            // The last callback, used when a new item is requested, swaps in a plain "الأصناف"
            // text, so the entry screen leaves composition entirely.
            if (onEntry.value) PurchaseEntryScreen(graph, user, {}, {}, {}, { onEntry.value = false }) else Text("الأصناف")
        }
        // Entering code G-1 and adding the line puts sugar on the invoice being built.
        compose.onNodeWithText("كود أو باركود").performTextInput("G-1")
        compose.onNodeWithText("إضافة السطر").performClick()
        compose.onNodeWithText("صنف جديد").performClick()
        compose.onNodeWithText("الأصناف").assertExists()
        onEntry.value = true
        // After returning, the sugar line must still show, so the draft has to be held somewhere
        // that outlives the entry screen's composition.
        compose.onNodeWithText("سكر").assertExists()
    }

    @Test
    fun job59_importShipmentsAreAddedAndEditedAndTheCardFollowsTheFigures() {
        val user = owner("tenant-imports")
        runBlocking { graph.nativeSyncRepository.saveSupplier(user.tenantId!!, supplier) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().setContent { ProcurementScreen(graph, user, "Imports") {} }
        // Waits until the shipment form, recognised by its "رقم الشحنة" field, is open or closed
        // as asked, idling the main looper 10 ms per poll.
        fun formOpen(open: Boolean) = compose.waitUntil(10_000) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            compose.onAllNodesWithText("رقم الشحنة").fetchSemanticsNodes().isNotEmpty() == open
        }
        // Replaces the rate, goods value and freight in the open form, saves, and waits for the
        // form to close.
        fun save(rate: String, goods: String, freight: String) {
            formOpen(true)
            compose.onNodeWithText("سعر الصرف").performTextReplacement(rate)
            compose.onNodeWithText("قيمة البضاعة").performTextReplacement(goods)
            compose.onNodeWithText("الشحن").performTextReplacement(freight)
            compose.onNodeWithText("حفظ الشحنة").performScrollTo().performClick()
            formOpen(false)
        }
        compose.onNodeWithText("شحنة استيراد", useUnmergedTree = true).performClick()
        // Landed cost is the goods value at the exchange rate plus freight: 1000 × 3.75 + 500 =
        // 4250.
        save("3.75", "1000", "500")
        compose.onNodeWithText(pMoney(4250.0)).assertExists()
        compose.onNodeWithText("شحنة استيراد", useUnmergedTree = true).performClick()
        // The second shipment, IMP-0002: 200 × 1 + 50 = 250.
        save("1", "200", "50")
        compose.onNodeWithText(pMoney(250.0)).assertExists()
        // Reopens IMP-0001 from its list row. Raising freight to 800 gives 3750 + 800 = 4550.
        compose.onNodeWithText("IMP-0001 •", substring = true).performClick()
        save("3.75", "1000", "800")
        compose.onNodeWithText(pMoney(4550.0)).assertExists()
        val rows = graph.nativeSyncRepository.peekSnapshot(user.tenantId!!)!!.importShipments
        // Editing must replace IMP-0001's figures rather than add a third shipment.
        assertEquals(listOf("IMP-0001" to 4550.0, "IMP-0002" to 250.0), rows.map { it.shipmentNo to it.landedCost }.sortedBy { it.first })
    }

    /**
     * Native graphics mode lets the PNG be decoded into real pixels, so the QR can be found in the
     * picked image.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun job56_supplierInvoicePhotoFromTheGalleryIsRead() {
        val user = owner("tenant-scan")
        runBlocking { graph.nativeSyncRepository.saveSupplier(user.tenantId!!, supplier) }
        // The tag and the length each take one byte, followed by the value's bytes.
        fun tlv(tag: Int, value: String) = value.toByteArray().let { byteArrayOf(tag.toByte(), it.size.toByte()) + it }
        // Tags 1 to 5 carry seller, VAT number, timestamp, total and VAT, and the joined bytes are
        // Base64-encoded into the QR text.
        val payload = Base64.getEncoder().encodeToString(tlv(1, "East Supply") + tlv(2, supplier.taxNumber) + tlv(3, "2026-12-15T10:00:00Z") + tlv(4, "115.00") + tlv(5, "15.00"))
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 600, 600)
        val photo = File.createTempFile("invoice", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB).apply {
            // Set modules are drawn black and all other pixels white.
            for (x in 0 until 600) for (y in 0 until 600) setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }, "png", photo)
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }
        controller.get().setContent { PurchaseEntryScreen(graph, user, {}, {}, {}, {}) }
        compose.onNodeWithText("مسح فاتورة المورد").performClick()
        val uri = Uri.parse("content://gallery/invoice.png")
        // Registers the photo's bytes for this content URI, so the screen can open it once the
        // result arrives.
        shadowOf(controller.get().contentResolver).registerInputStream(uri, photo.inputStream())
        // The scan click started the picker; its intent is answered with RESULT_OK and the photo's
        // URI.
        val picker = shadowOf(controller.get()).nextStartedActivityForResult.intent
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        // The QR is read (without it the missing OCR model would end the scan), then the text parser
        // runs on the first commit's empty patterns and its error is shown.
        compose.waitUntil(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("No group", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
