/*
 * Checks BudgetPlan's JSON round trip and its derived figures. toJson followed by parse must give
 * an equal plan, while parse returns null for text that is not JSON. periodDays counts both end
 * days and falls to 1 when the end comes before the start. BudgetLine.quantity is floored at zero.
 */
package com.pelbevex.erp.feature.commercial

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Purchase budgets (commercial documents, budgets tab): a saved plan reloads whole, and its period and line rules. */
@RunWith(RobolectricTestRunner::class)
class BudgetPlanTest {
    @Test
    fun aSavedPlanReloadsWithItsLinesScheduleAndCosts() {
        val plan = BudgetPlan(
            "2027-01-01", "2027-03-31",
            lines = listOf(BudgetLine("P1", "أرز", "كيس", 120.0, 30.0, 50.0, 42.5)),
            freightPerUnit = 1.5, customsPercent = 5.0,
            schedule = listOf(BudgetInstallment("2027-01-01", 60.0), BudgetInstallment("2027-02-15", 40.0)),
            cashPercent = 50.0, creditMonths = 2, currency = "USD", rate = 3.75,
        )
        assertEquals(plan, BudgetPlan.parse(plan.toJson()))
        assertNull(BudgetPlan.parse("not json"))
    }

    @Test
    fun periodCountsBothEndsAndPurchaseNeverGoesNegative() {
        // The span runs over three months and yields 90 because both end days are included.
        assertEquals(90L, BudgetPlan("2027-01-01", "2027-03-31").periodDays)
        assertEquals(1L, BudgetPlan("2027-03-31", "2027-01-01").periodDays)
        // These inputs give a quantity of 100, while the smaller set on the next line gives 0
        // rather than a negative amount.
        assertEquals(100.0, BudgetLine("P1", "أرز", "كيس", 120.0, 30.0, 50.0, 1.0).quantity, 0.0)
        assertEquals(0.0, BudgetLine("P1", "أرز", "كيس", 10.0, 3.0, 20.0, 1.0).quantity, 0.0)
    }
}
