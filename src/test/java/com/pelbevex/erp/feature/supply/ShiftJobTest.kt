/*
 * Takes a cashier shift through saveShift and closeShift and checks the figures that shiftTotals
 * and closeShift produce. The first test closes a shift 10 short and expects a difference journal
 * numbered after the shift. The second makes a cash sale by the shift's cashier and a card sale by
 * another cashier, then expects only the first to count toward the shift. Counting exactly the
 * expected cash then gives a zero difference and no journal.
 */
package com.pelbevex.erp.feature.supply

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.model.Product
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.Instant

/** Open a cashier shift, then close it short, as the Shifts tab's open and close dialogs do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShiftJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-shift"

    @Test
    fun closingAShortShiftPostsTheDifference() = runBlocking {
        // nextShiftNo over an empty list gives the first shift number.
        val no = graph.nativeSyncRepository.nextShiftNo(emptyList())
        // A float of 100, with 100 expected in the drawer.
        val opened = saveShift(graph, tenant, PosShift(no, "cashier", "main", "2026-12-16T08:00:00", 100.0, expectedCash = 100.0))
        assertTrue(opened.posShifts.single { it.shiftNo == no }.isOpen)
        // Counting 90 against the expected 100 gives a difference of 90 − 100 = −10.
        val closed = closeShift(graph, tenant, opened.posShifts.single { it.shiftNo == no }.copy(countedCash = 90.0))
        val shift = closed.posShifts.single { it.shiftNo == no }
        assertFalse(shift.isOpen)
        assertEquals(-10.0, shift.difference, 1e-9)
        // The difference journal is numbered from the shift number.
        assertEquals("JRN-SHF-$no", shift.journalNo)
        assertTrue(closed.journalEntries.any { it.entryNo == shift.journalNo })
    }

    /** The shift's figures come from its own sales: a float of 500 and a 51.75 cash sale expect 551.75 in the drawer. */
    @Test
    fun closingCountsTheShiftsOwnSales() = runBlocking {
        val tea = Product("T-1", "شاي", "Tea", "علبة", "", "", 20.0, 45.0, 40.0, 10.0, "6281000000028", false)
        graph.nativeSyncRepository.saveProduct(tenant, tea)
        val no = graph.nativeSyncRepository.nextShiftNo(emptyList())
        // Opened at the current time, before either sale below is made.
        saveShift(graph, tenant, PosShift(no, "cashier", "main", Instant.now().toString(), 500.0))
        // A 51.75 cash sale made by the shift's own cashier.
        graph.nativeSyncRepository.createPosSale(tenant, null, listOf(PosSaleLineRequest(tea, 1.0, 0.0, tea.unit)), listOf(PosPaymentSplit("نقدي", 51.75)), "cashier", "", null, 0.0)
        // Another cashier's sale is not this shift's.
        val sold = graph.nativeSyncRepository.createPosSale(tenant, null, listOf(PosSaleLineRequest(tea, 1.0, 0.0, tea.unit)), listOf(PosPaymentSplit("بطاقة", 51.75)), "other", "", null, 0.0).second
        // Totals are computed from the snapshot returned by the last sale, which holds both sales.
        val open = shiftTotals(sold, sold.posShifts.single { it.shiftNo == no })
        assertEquals(1, open.invoices)
        assertEquals(51.75, open.cashSales, 1e-9)
        // 500 float + 51.75 cash = 551.75.
        assertEquals(551.75, open.expectedCash, 1e-9)
        val closed = closeShift(graph, tenant, open.copy(countedCash = 551.75)).posShifts.single { it.shiftNo == no }
        // The count matches the expected cash, so the difference is 0 and no journal number is
        // set.
        assertEquals(0.0, closed.difference, 1e-9)
        assertEquals("", closed.journalNo)
    }
}
