package com.pelbevex.erp.feature.supply

import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 38: open a cashier shift, then close it short, as the Shifts tab's open and close dialogs do. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ShiftJobTest {
    private val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
    private val tenant = "tenant-shift"

    @Test
    fun closingAShortShiftPostsTheDifference() = runBlocking {
        val no = graph.nativeSyncRepository.nextShiftNo(emptyList())
        val opened = saveShift(graph, tenant, PosShift(no, "cashier", "main", "2026-12-16T08:00:00", 100.0, expectedCash = 100.0))
        assertTrue(opened.posShifts.single { it.shiftNo == no }.isOpen)
        val closed = closeShift(graph, tenant, opened.posShifts.single { it.shiftNo == no }.copy(countedCash = 90.0))
        val shift = closed.posShifts.single { it.shiftNo == no }
        assertFalse(shift.isOpen)
        assertEquals(-10.0, shift.difference, 1e-9)
        assertEquals("JRN-SHF-$no", shift.journalNo)
        assertTrue(closed.journalEntries.any { it.entryNo == shift.journalNo })
    }
}
