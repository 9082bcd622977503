/*
 * Saves and posts a GLOBAL inventory count through saveInventoryCount and
 * postGlobalInventoryCount. Two products are seeded first so that the count lines point at stored
 * products. The posted snapshot is checked line by line: a line marked counted replaces its
 * product's balance, an uncounted line leaves it alone, and a count with no counted line fails to
 * post.
 */
package com.pelbevex.erp.feature.supply

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.InventoryCountLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A whole-stock count saved and posted as the Counts tab and its line editor do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InventoryCountJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-count"
    private val flour = Product("F-1", "دقيق", "Flour", "كيس", "", "", 8.0, 12.0, 11.0, 10.0, "6281000000066", false)
    private val salt = Product("F-2", "ملح", "Salt", "كيس", "", "", 2.0, 3.0, 3.0, 4.0, "6281000000073", false)

    @Test
    fun postedCountSetsCountedBalancesAndLeavesUncountedLinesAlone() = runBlocking {
        graph.nativeSyncRepository.saveProduct(tenant, flour)
        graph.nativeSyncRepository.saveProduct(tenant, salt)
        // F-1's line is marked counted with 7; F-2's line is not counted.
        val count = InventoryCountDocument("CNT-1", "2026-12-16", "GLOBAL", "إجمالي المخزون", "مسودة", "", listOf(
            InventoryCountLine("F-1", "دقيق", "كيس", 10.0, 7.0, 8.0, counted = true),
            InventoryCountLine("F-2", "ملح", "كيس", 4.0, 4.0, 2.0, counted = false),
        ))
        // The saved count appears in the returned snapshot before it is posted.
        assertTrue(saveInventoryCount(graph, tenant, count).inventoryCounts.any { it.countNo == "CNT-1" })
        val posted = postGlobalInventoryCount(graph, tenant, count)
        // The counted line sets F-1 to 7 outright.
        assertEquals(7.0, posted.products.single { it.code == "F-1" }.quantity, 1e-9)
        // F-2 keeps its stored balance of 4, although its line carries 2.
        assertEquals(4.0, posted.products.single { it.code == "F-2" }.quantity, 1e-9)
        // Posting also marks the count itself as posted.
        assertTrue(posted.inventoryCounts.single { it.countNo == "CNT-1" }.isPosted)
        // A count with nothing counted cannot be posted.
        val empty = count.copy(countNo = "CNT-2", lines = count.lines.map { it.copy(counted = false) })
        assertTrue(runCatching { postGlobalInventoryCount(graph, tenant, empty) }.isFailure)
    }
}
