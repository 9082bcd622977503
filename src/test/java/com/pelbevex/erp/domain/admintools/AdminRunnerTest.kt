/*
 * Runs each catalog tool through AdminRunner, checks several ManagementScience results against
 * hand-worked numbers, and shows that bad input and unknown tools come back as Error reports. It
 * also shows that a seeded simulation repeats, and that shared scenario files round-trip but
 * refuse edits.
 */
package com.pelbevex.erp.domain.admintools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each administrative tool runs on the inputs the workspace seeds it with. */
class AdminRunnerTest {

    @Test
    fun everyToolReportsOnItsDefaultInputs() {
        AdminCatalog.tools.forEach { tool ->
            val report = AdminRunner.run(tool.key, AdminCatalog.defaults(tool.key), AdminOptions())
            // The assertion message carries the tool key and headline, so a failing tool can be
            // identified.
            assertNotEquals(tool.key + ": " + report.headline, AdminTone.Error, report.tone)
            assertTrue(tool.key, report.headline.isNotBlank() && (report.figures.isNotEmpty() || report.tables.isNotEmpty()))
        }
    }

    @Test
    fun breakEvenAndEoqFollowTheirFormulas() {
        // price 100, variable 60, fixed 20 000 → 500 units to break even
        val be = ManagementScience.breakEven(100.0, 60.0, 20_000.0, 0.0, 800.0)
        assertEquals(500.0, be.exactUnits, 1e-9)
        assertEquals(500L, be.wholeUnits)
        // EOQ = √(2·D·S/H) = √(2·1200·50/6) ≈ 141.42
        val eoq = ManagementScience.inventoryEoq(1200.0, 50.0, 6.0, 300.0, 5.0, 0.0)
        assertEquals(141.421, eoq.eoq, 1e-3)
        assertEquals(20.0, eoq.reorderPoint, 1e-9) // 1200/300 a day × 5 days
    }

    @Test
    fun irrIsFoundForALongConventionalSeries() {
        // 1 000 invested, then 100 a period for 99 periods: the IRR is just under 10 %.
        val dcf = ManagementScience.discountedCashFlow(DoubleArray(100) { if (it == 0) -1000.0 else 100.0 }, 0.08)
        // At 10 %, the 99 payments are worth 1 000·(1 − 1.1⁻⁹⁹), just under 1 000, so the IRR sits
        // a little below 0.1. The 0.08 rate is not checked here.
        assertEquals(0.1, dcf.irr!!, 1e-3)
    }

    @Test
    fun badInputBecomesAnErrorReportAndUnknownToolIsRefused() {
        // An unparsable price comes back as a report with Error tone rather than as a thrown
        // exception.
        val bad = AdminRunner.run("break-even", mapOf("price" to "abc"), AdminOptions())
        assertEquals(AdminTone.Error, bad.tone)
        assertTrue(bad.headline.isNotBlank())
        // An unknown tool key also returns an Error report.
        assertEquals(AdminTone.Error, AdminRunner.run("nope", emptyMap(), AdminOptions()).tone)
    }

    @Test
    fun sameSeedGivesTheSameSimulation() {
        val a = ManagementScience.simulateTriangular(10.0, 20.0, 40.0, 2000, 7)
        val b = ManagementScience.simulateTriangular(10.0, 20.0, 40.0, 2000, 7)
        // The zero tolerance requires the same seed, 7, to give a bit-identical mean.
        assertEquals(a.mean, b.mean, 0.0)
        assertTrue(a.mean in 20.0..26.0) // triangular mean (10+20+40)/3 ≈ 23.3
    }

    @Test
    fun sharedLabScenariosCompareAndATamperedFileIsRefused() {
        val defaults = AdminCatalog.defaults("lab")
        val a = AdminScenarios.create("خطة أ", "lab", "enterprise", defaults)
        // The second scenario differs only in its constraints input, which gives the comparison
        // something to contrast.
        val b = AdminScenarios.create("خطة ب", "lab", "enterprise", defaults + ("constraints" to "2,3,<=,90\n4,2,<=,100"))
        val file = AdminScenarios.export(listOf(a, b), "Sara", "Pelbevex Co")
        val shared = AdminScenarios.import(file)
        assertEquals(listOf("خطة أ", "خطة ب"), shared.scenarios.map { it.name })
        val compared = AdminRunner.compareLab(shared.scenarios)
        assertNotEquals(AdminTone.Error, compared.tone)
        assertTrue(compared.bars.isNotEmpty())

        val tampered = file.replace("2,3,<=,90", "2,3,<=,99")
        // Editing one number inside the exported text must make import throw AdminInputException
        // rather than load the altered scenarios.
        assertTrue(runCatching { AdminScenarios.import(tampered) }.exceptionOrNull() is AdminInputException)
    }
}
