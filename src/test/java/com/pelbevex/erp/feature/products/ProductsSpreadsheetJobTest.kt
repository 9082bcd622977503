/*
 * Calls the products screen's delete and import-save lambdas and the spreadsheet import, export,
 * template and print functions directly, with state holders in place of the screen's state. Import
 * tests feed exported or template bytes back in through a file Uri, so each test round-trips
 * through the real XLSX writer and reader.
 */
package com.pelbevex.erp.feature.products

import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ProductSpreadsheetImportResult
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Delete a product, import products from XLSX, export them and the template. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProductsSpreadsheetJobTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(context) }
    private val tenant = "tenant-products-xlsx"
    /**
     * Lazy, so the cached snapshot is first read inside a test, after that test's own saves.
     */
    private val snapshot by lazy { mutableStateOf(runBlocking { graph.nativeSyncRepository.cachedSnapshot(tenant) }) }
    private val message = mutableStateOf("")
    private val beans = Product("B-1", "فول", "Beans", "علبة", "معلبات", "", 3.0, 5.0, 4.5, 12.0, "6281000000080", false)

    /**
     * Writes the bytes to a new cache file named by the current nano time, so every call gets its
     * own file, and returns its file Uri.
     */
    private fun xlsx(bytes: ByteArray): Uri = Uri.fromFile(File(context.cacheDir, "p-${System.nanoTime()}.xlsx").apply { writeBytes(bytes) })

    @Test
    fun job46_deletedProductLeavesTheList() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, beans)
        // Deleting must update both the shown state and the repository cache, as the next two
        // asserts check.
        ProductsScreenDeleteProductLambda(graph, tenant, beans, snapshot, message, mutableStateOf(false), mutableIntStateOf(0)).invoke()
        assertTrue(snapshot.value.products.none { it.code == "B-1" })
        assertTrue(graph.nativeSyncRepository.cachedSnapshot(tenant).products.none { it.code == "B-1" })
    }

    @Test
    fun job47_importedSheetSavesItsProductsWithOpeningStock() = runBlocking {
        val preview = importSpreadsheet(context, xlsx(exportProductsBytes(listOf(beans))), graph, tenant).getOrThrow()
        // The tenant has no B-1 yet, so the one row counts as created.
        assertEquals(1, preview.createdCount)
        val shown = mutableStateOf<ProductSpreadsheetImportResult?>(preview)
        val busy = mutableStateOf(false)
        ProductsScreenImportSaveLambda(preview, busy, graph, tenant, snapshot, message, mutableStateOf(false), mutableIntStateOf(0), shown).invoke()
        val saved = snapshot.value.products.single { it.code == "B-1" }
        assertEquals("فول" to "6281000000080", saved.arabicName to saved.barcode)
        // 12 is the beans product's stock value, kept as opening stock.
        assertEquals(12.0, saved.quantity, 1e-9)
        // The preview is cleared and busy is off once the save finishes.
        assertNull(shown.value)
        assertFalse(busy.value)
    }

    @Test
    fun job48_exportedListReimportsAsTheSameProductAndTheTemplateHeadersAreRead() = runBlocking {
        val saved = graph.nativeSyncRepository.saveProduct(tenant, beans).products
        val again = importSpreadsheet(context, xlsx(exportProductsBytes(saved)), graph, tenant).getOrThrow()
        assertEquals(listOf("B-1"), again.products.map { it.code })
        // B-1 was saved first, so importing it again creates nothing.
        assertEquals(0, again.createdCount)
        // The blank template's headers are recognised; with no rows it is refused with that reason.
        assertTrue(importSpreadsheet(context, xlsx(productTemplateBytes()), graph, tenant).exceptionOrNull()!!.message!!.contains("عناوين الأعمدة"))
        // With no products, the print call only reports that there is nothing to print.
        printVisibleProducts(emptyList(), context, message)
        assertEquals("لا توجد أصناف للطباعة.", message.value)
    }

    @Test
    fun aBarcodeWithLeadingZerosIsImportedAsWritten() = runBlocking {
        val canned = beans.copy(code = "B-2", barcode = "0012345678905")
        val preview = importSpreadsheet(context, xlsx(exportProductsBytes(listOf(canned))), graph, tenant).getOrThrow()
        // Read as a number, 0012345678905 would come back as 12345678905; the barcode must keep
        // both leading zeros.
        assertEquals("0012345678905", preview.products.single().barcode)
    }
}
