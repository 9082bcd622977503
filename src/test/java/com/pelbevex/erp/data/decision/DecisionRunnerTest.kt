package com.pelbevex.erp.data.decision

import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.DecisionLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the decision tools: PERT and Markov math, a refused case, the lesson library. */
class DecisionRunnerTest {

    @Test
    fun projectChanceAndMarkovAbsorptionUseTheNormalAndMatrixMath() {
        val project = DecisionRunner.project(DecisionCatalog.of("Project")!!.example()).result!!
        // The chance to finish by the expected duration is one half; by +1.645 σ it is 95 %.
        assertEquals(0.5, project.chanceBy(project.duration), 1e-6)
        assertEquals(0.95, project.chanceBy(project.durationFor(0.95)), 1e-3)

        val markov = DecisionRunner.markov(DecisionCatalog.of("Markov")!!.example()).result!!
        assertTrue(markov.absorption.isNotEmpty())
        markov.absorption.values.forEach { row -> assertEquals(1.0, row.sum(), 1e-9) }
    }

    @Test
    fun riskAverseUtilityPicksTheSaferOfTwoLargeCosts() {
        // Costs near a million a thousand apart: the steadier alternative 2 is cheaper on average and less risky.
        val res = UncertaintyDecision.solve(
            values = listOf(listOf(1_000_000.0, 1_001_000.0), listOf(1_000_500.0, 1_000_400.0)),
            cost = true, alpha = 0.5, probabilities = listOf(0.5, 0.5), attitude = RiskAttitude.AVERSE,
        )
        assertEquals(1, res.picks.single { it.key == "utility" }.best)
        assertTrue(res.certaintyEquivalent!!.all { it.isFinite() })
    }

    @Test
    fun aBrokenCaseGivesAMessageInsteadOfAVerdict() {
        // A forecast needs at least three periods of history; an empty series is refused with a reason.
        val case = DecisionCatalog.of("Forecast")!!.example().copy(grids = emptyMap())
        val run = DecisionRunner.forecast(case)
        assertNull(run.verdict)
        assertTrue(run.problems.isNotEmpty())
    }

    @Test
    fun everyToolHasALessonAndEveryLibraryGroupIsFilled() {
        // The library opens the lesson of the tool in use; Assign shares the transport lesson.
        assertEquals("TransportTheory", DecisionLibrary.forTool("Assign")?.key)
        DecisionCatalog.methods.forEach { assertNotNull(it.key, DecisionLibrary.forTool(it.key)) }
        assertEquals(DecisionLibrary.lessons.size, DecisionLibrary.lessons.map { it.key }.toSet().size)
        DecisionLibrary.groups.forEach { g -> assertTrue(g, DecisionLibrary.lessons.any { it.group == g }) }
    }
}
