/*
 * Checks the linear-program, transportation, assignment and queueing solvers against small cases
 * whose answers can be worked by hand. Each test calls one solver's static entry point directly
 * and compares the result fields within a tolerance. No state is shared between tests, so they can
 * run in any order.
 */
package com.pelbevex.erp.data.decision

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The decision tools' solvers (jobs-erp row 134) on textbook cases with known answers. */
class DecisionSolversTest {

    @Test
    fun linearProgramFindsTheOptimalProductMix() {
        // max 3x + 5y  s.t.  x ≤ 4, 2y ≤ 12, 3x + 2y ≤ 18  →  x = 2, y = 6, z = 36
        val r = LinearProgram.solve(
            listOf(3.0, 5.0), true,
            listOf(
                LpConstraint("A", listOf(1.0, 0.0), Relation.LE, 4.0),
                LpConstraint("B", listOf(0.0, 2.0), Relation.LE, 12.0),
                LpConstraint("C", listOf(3.0, 2.0), Relation.LE, 18.0),
            ),
        )
        assertEquals(LpStatus.OPTIMAL, r.status)
        assertEquals(36.0, r.objective, 1e-6)
        assertEquals(2.0, r.x[0], 1e-6)
        assertEquals(6.0, r.x[1], 1e-6)
        // binding holds one flag per constraint, in input order. A has x = 2 against a limit of 4,
        // so it keeps slack. B (2·6 = 12) and C (3·2 + 2·6 = 18) are met exactly.
        assertEquals(listOf(false, true, true), r.binding)
    }

    @Test
    fun linearProgramReportsInfeasibleConstraints() {
        // No x can satisfy both x ≤ 2 and x ≥ 5, whatever the objective asks, so only the status
        // is checked.
        val r = LinearProgram.solve(
            listOf(1.0), true,
            listOf(
                LpConstraint("low", listOf(1.0), Relation.LE, 2.0),
                LpConstraint("high", listOf(1.0), Relation.GE, 5.0),
            ),
        )
        assertEquals(LpStatus.INFEASIBLE, r.status)
    }

    @Test
    fun transportationMeetsDemandAtLeastCost() {
        // Two plants (20, 30) and two stores (25, 25); the cheapest plan costs 20·2 + 5·3 + 25·1 = 80.
        val r = Transportation.solve(
            listOf(20.0, 30.0), listOf(25.0, 25.0),
            listOf(listOf(2.0, 4.0), listOf(3.0, 1.0)),
        )
        assertEquals(80.0, r.cost, 1e-6)
        // Supply and demand both total 50, so everything must ship. Plant 0 sends all 20 to store
        // 0, and plant 1 covers store 0's remaining 5 plus all 25 of store 1.
        assertEquals(20.0, r.flow[0][0], 1e-6)
        assertEquals(25.0, r.flow[1][1], 1e-6)
    }

    @Test
    fun assignmentPicksTheCheapestMatching() {
        val r = Assignment.solve(
            listOf(listOf(9.0, 2.0, 7.0), listOf(6.0, 4.0, 3.0), listOf(5.0, 8.0, 1.0)),
            maximize = false,
        )
        // 2 + 6 + 1 = 9: worker 0 → task 1, worker 1 → task 0, worker 2 → task 2
        assertEquals(listOf(1, 0, 2), r.assignment)
        // Other matchings cost more; for example, the diagonal costs 9 + 4 + 1 = 14.
        assertEquals(9.0, r.total, 1e-9)
    }

    @Test
    fun queueMatchesMm1FormulasAndFlagsOverload() {
        // c is the server count, so c = 1 is the single-server case with utilisation λ/μ = 2/3,
        // below 1.
        val r = Queueing.mmc(lambda = 2.0, mu = 3.0, c = 1)
        assertTrue(r.stable)
        assertEquals(4.0 / 3.0, r.lq, 1e-9)   // λ² / (μ(μ−λ))
        assertEquals(2.0 / 3.0, r.wq, 1e-9)   // Lq / λ
        // With one server, λ = 4 exceeds μ = 3 and utilisation becomes 4/3, so the run must be
        // reported as unstable.
        assertFalse(Queueing.mmc(lambda = 4.0, mu = 3.0, c = 1).stable)
    }
}
