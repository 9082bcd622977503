package com.pelbevex.erp.feature.hr

import org.junit.Assert.assertEquals
import org.junit.Test

/** The HR route keys the dispatcher hands to the HR screen. */
class HrPageTest {
    @Test
    fun keysMatchWithoutCaseAndUnknownKeysOpenTheDashboard() {
        assertEquals(HrPage.Payroll, HrPage.fromKey("payroll"))
        assertEquals(HrPage.Devices, HrPage.fromKey("Devices"))
        assertEquals(HrPage.Dashboard, HrPage.fromKey("Salary"))
    }
}
