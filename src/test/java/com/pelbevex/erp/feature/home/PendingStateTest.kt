/*
 * Builds a snapshot holding three leave requests with different statuses and checks the counts
 * pendingState derives from them, along with the entity reference of the single pending item.
 */
package com.pelbevex.erp.feature.home

import com.pelbevex.erp.data.model.HrLeaveRequest
import org.junit.Assert.assertEquals
import org.junit.Test

/** Leave requests waiting for a decision come first; decided ones are listed as reviewed. */
class PendingStateTest {
    /**
     * Only the number and the status vary; every other field is fixed.
     */
    private fun leave(no: String, status: String) =
        HrLeaveRequest(no, "E1", "سالم", "سنوية", "2026-12-20", "2026-12-22", 3.0, 21.0, status, "", "")

    @Test
    fun waitingAndDecidedRequestsAreSplit() {
        val state = pendingState(emptySnapshot().copy(hrLeaves = listOf(
            leave("L1", "بانتظار الاعتماد"), leave("L2", "معتمد"), leave("L3", "مسودة"),
        )))
        // L1, waiting for approval, counts as pending; L2, approved, counts as reviewed; L3, a
        // draft, counts as neither.
        assertEquals(PelbevexPendingCounts(pendingRequests = 1, recentlyReviewed = 1), state.counts)
        val waiting = state.items.single { it.kind == PelbevexPendingKind.PENDING_REQUEST }
        assertEquals(PelbevexEntityRef("HrLeaves", "L1"), waiting.entity)
    }
}
