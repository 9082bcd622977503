/*
 * Checks that the company-data fill for the TOPSIS tool builds its case from the suppliers found
 * in purchase invoices. A product and two suppliers are saved, and one invoice is created per
 * supplier. The snapshot returned by the last invoice is handed to `DecisionCompanyData.fills`,
 * and the resulting case must list both suppliers and solve to a verdict. A null snapshot must
 * give no fills at all.
 */
package com.pelbevex.erp.feature.decision

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

/** "from the company" fills TOPSIS with the suppliers the company bought from, and the tool solves it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CompanyFillJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }

    @Test
    fun topsisIsFilledFromThePurchases() = runBlocking {
        val repo = graph.nativeSyncRepository
        val t = "tenant-dec"
        val sugar = Product("P-1", "سكر", "Sugar", "كيس", "", "", 10.0, 15.0, 14.0, 0.0, "", false)
        repo.saveProduct(t, sugar)
        // This keeps only the newest snapshot. Each `createPurchaseInvoice` returns a pair whose
        // second item is the snapshot, so after the loop it holds both suppliers' invoices.
        var s: NativeErpSnapshot? = null
        listOf(Supplier("S-1", "مورد الشرق", "East", "", "", 0.0), Supplier("S-2", "مورد الغرب", "West", "", "", 0.0)).forEachIndexed { i, sup ->
            repo.saveSupplier(t, sup)
            // Each supplier gets a distinct unit price (20.0 for index 0, 21.0 for index 1), so
            // the two rows of the filled grid differ.
            s = repo.createPurchaseInvoice(t, sup, listOf(PurchaseDraftLine(sugar, 5.0, 20.0 + i)), 0.0, 0.0, "INV-$i",
                LocalDate.now().toString(), "manual", 100, emptyList()).second
        }
        // `single()` requires exactly one TOPSIS fill. Its `second` is called to build the case,
        // and `!!` fails the test if the builder returns null.
        val case = DecisionCompanyData.fills("Topsis", s).single().second()!!
        // The rows of grid "x" must be exactly the two suppliers' Arabic names, in any order.
        assertEquals(setOf("مورد الشرق", "مورد الغرب"), case.g("x").rows.toSet())
        assertTrue(solve(case).first.isNotEmpty())
        // Without a snapshot there is nothing to offer.
        assertTrue(DecisionCompanyData.fills("Topsis", null).isEmpty())
    }
}
