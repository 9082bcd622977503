/*
 * Solves linear programs over non-negative variables with a dense two-phase simplex, and can force
 * chosen variables to whole numbers by branching on that simplex. `solve` runs `simplex` once on
 * the plain constraints, then repeatedly on copies that carry extra single-variable bound rows.
 * `simplex` builds one tableau and basis that `runSimplex` and `pivot` mutate in place through
 * both phases. The phase-1 basis is the starting point for phase 2, so the phases must run in that
 * order on the same arrays.
 */
package com.pelbevex.erp.data.decision

import kotlin.math.abs

/* ── Linear programming (bounded two-phase simplex) ───────────────────────────
 *
 * The optimization core, written without a third-party solver. Given an
 * objective and linear constraints (≤ ≥ =) over non-negative decision
 * variables it returns:
 *
 *   • the optimal solution (or an INFEASIBLE / UNBOUNDED verdict),
 *   • SHADOW PRICES — the marginal value of one more unit of each resource,
 *     read straight off the optimal tableau, and
 *   • RANGING — which constraints are binding and the exact slack on the rest.
 *
 * Algorithm: the textbook TWO-PHASE SIMPLEX on a dense tableau (a tolerance of
 * 1e-9 and Bland-style index tie-breaking guard degeneracy).
 *   Phase 1 — add artificial variables for ≥ / = rows and minimize their sum;
 *             a non-zero optimum proves the feasible set EMPTY.
 *   Phase 2 — from the feasible basis, optimize the real objective.
 *
 * The shadow price of constraint i is the i-th optimal simplex multiplier
 * y_i = c_B · B⁻¹ e_i, read from the tableau's initial identity (slack /
 * artificial) columns.
 */
object LinearProgram {

    /** Solve  objective·x  (MAX or MIN)  subject to the constraints, x ≥ 0.
     *  Variables listed in [integer] are forced whole-number by a depth-bounded
     *  branch-and-bound over the simplex above (the others stay continuous). */
    fun solve(
        objective: List<Double>,
        maximize: Boolean,
        constraints: List<LpConstraint>,
        integer: Set<Int> = emptySet(),
    ): LpResult {
        // The relaxation's shadow prices are the ones returned with any integer optimum, because
        // branch results carry extra rows.
        val base = simplex(objective, maximize, constraints)
        if (integer.isEmpty() || base.status != LpStatus.OPTIMAL) return base
        var best: LpResult? = null
        var nodes = 0
        fun branch(extra: List<LpConstraint>, depth: Int) {
            // The counter rises on every call, pruned ones included, so at most about 400 calls
            // run, each at most 40 bounds deep; past either limit a branch returns without being
            // explored.
            if (nodes++ > 400 || depth > 40) return
            val r = simplex(objective, maximize, constraints + extra)
            if (r.status != LpStatus.OPTIMAL) return
            val b = best
            if (b != null) {
                // Extra rows can only make a node's relaxation worse, so a node not strictly
                // better than the incumbent can't hold a better integer point.
                val isBetter = if (maximize) r.objective > b.objective + 1e-9
                               else r.objective < b.objective - 1e-9
                if (!isBetter) return                         // bound: cannot improve
            }
            // The first listed integer variable more than 1e-6 from a whole number is chosen; for
            // example, x[2] = 2.4 leads to the branches x3 ≤ 2 and x3 ≥ 3.
            val frac = integer.firstOrNull { kotlin.math.abs(r.x[it] - kotlin.math.round(r.x[it])) > 1e-6 }
            if (frac == null) { best = r; return }            // integral — candidate
            val v = r.x[frac]
            // A unit row that bounds only variable `frac`.
            val row = List(objective.size) { if (it == frac) 1.0 else 0.0 }
            // Depth-first: the rounded-down side is fully explored before the rounded-up side.
            branch(extra + LpConstraint("x${frac + 1}${'\u2264'}", row, Relation.LE, kotlin.math.floor(v)), depth + 1)
            branch(extra + LpConstraint("x${frac + 1}${'\u2265'}", row, Relation.GE, kotlin.math.ceil(v)), depth + 1)
        }
        branch(emptyList(), 0)
        // If no integral point was reached within the limits, the result is reported as
        // INFEASIBLE, keeping the relaxation's other fields.
        val b = best ?: return base.copy(status = LpStatus.INFEASIBLE, nodes = nodes)
        // Slacks are recomputed against the input constraints only, so the list has one entry per
        // input row and leaves out the branch bounds.
        val slacks = constraints.map { c ->
            val lhs = c.coefficients.indices.sumOf { c.coefficients[it] * b.x[it] }
            if (c.relation == Relation.GE) lhs - c.rhs else c.rhs - lhs
        }
        return LpResult(LpStatus.OPTIMAL, b.x, b.objective,
            base.shadowPrices, slacks,
            slacks.map { kotlin.math.abs(it) < 1e-7 }, nodes)
    }

    /**
     * This is the threshold for an improving reduced cost and for a usable pivot entry when
     * artificials are driven out.
     */
    private const val EPS = 1e-9

    // ─────────────────────────────────────────────────────────────────────────
    // Two-phase simplex
    // ─────────────────────────────────────────────────────────────────────────

    private fun simplex(objSrc: List<Double>, maxSrc: Boolean, constr: List<LpConstraint>): LpResult {
        val n = objSrc.size
        val m = constr.size

        // 1. Normalize every row to a non-negative RHS (multiply by -1, flipping
        //    the relation and the dual's sign so shadow prices stay exact).
        //    flip[i] is true when row i was negated.
        val flip = constr.map { it.rhs < 0.0 }
        // For example, -x ≤ -3 is stored as x ≥ 3.
        val rel = constr.mapIndexed { i, c ->
            if (!flip[i]) c.relation
            else when (c.relation) {
                Relation.LE -> Relation.GE
                Relation.GE -> Relation.LE
                Relation.EQ -> Relation.EQ
            }
        }
        // Missing coefficients count as zero.
        val coef = constr.mapIndexed { i, c ->
            List(n) { j -> c.coefficients.getOrElse(j) { 0.0 } * (if (flip[i]) -1.0 else 1.0) }
        }
        val rhs = constr.mapIndexed { i, c -> if (flip[i]) -c.rhs else c.rhs }

        // 2. Column layout: [0..n) originals | slacks (LE +s, GE -e) | artificials (GE,EQ)
        val slackCount = rel.count { it != Relation.EQ }
        // GE and EQ rows each need an artificial column, because their slack or surplus can't
        // start as a non-negative basic variable.
        val artCount   = rel.count { it != Relation.LE }
        val totalVars  = n + slackCount + artCount
        // The tableau has no objective row; reduced costs are recomputed from a cost vector on
        // every iteration.
        val t = Array(m) { DoubleArray(totalVars + 1) }   // tableau; last col = RHS
        val basis = IntArray(m)
        val isArtificial = HashSet<Int>()
        // The initial basis column of each row is an identity column whose dual
        // is the shadow price; its sign is -1 when the row was negated at input.
        val idCol = IntArray(m)
        val idSign = DoubleArray(m) { 1.0 }

        // sCol and aCol are running cursors into the slack block and the artificial block.
        var sCol = n
        var aCol = n + slackCount
        for (i in 0 until m) {
            for (j in 0 until n) t[i][j] = coef[i][j]
            t[i][totalVars] = rhs[i]
            when (rel[i]) {
                Relation.LE -> {            // + slack, basic
                    t[i][sCol] = 1.0; basis[i] = sCol
                    idCol[i] = sCol; sCol++
                }
                Relation.GE -> {            // - surplus, + artificial (basic)
                    t[i][sCol] = -1.0; sCol++
                    t[i][aCol] = 1.0; basis[i] = aCol; isArtificial += aCol
                    idCol[i] = aCol; aCol++
                }
                Relation.EQ -> {            // + artificial (basic)
                    t[i][aCol] = 1.0; basis[i] = aCol; isArtificial += aCol
                    idCol[i] = aCol; aCol++
                }
            }
            if (flip[i]) idSign[i] = -1.0   // this row was negated at input
        }

        // 3. PHASE 1 — minimize Σ artificials.
        if (isArtificial.isNotEmpty()) {
            // `runSimplex` always maximizes, so the sum of artificials is minimized by maximizing
            // its negative.
            val phase1 = DoubleArray(totalVars) { if (isArtificial.contains(it)) -1.0 else 0.0 }
            runSimplex(totalVars, m, t, basis, phase1) { _ -> true }
            // Non-basic artificials are zero, so only the basic ones add to the sum.
            val artSum = (0 until m).sumOf { if (basis[it] in isArtificial) t[it][totalVars] else 0.0 }
            if (artSum > 1e-7) {
                return LpResult(LpStatus.INFEASIBLE, List(n) { 0.0 }, 0.0,
                    List(m) { 0.0 }, List(m) { 0.0 }, List(m) { false })
            }
            // Drive any residual (zero-valued) artificial out of the basis so the
            // shadow-price read-off from the artificial columns stays valid.
            for (i in 0 until m) {
                if (basis[i] in isArtificial) {
                    // A pivot on a negative entry is acceptable here because this row's right-hand
                    // side is essentially zero.
                    val enter = (0 until totalVars).firstOrNull { it !in isArtificial && kotlin.math.abs(t[i][it]) > EPS }
                    if (enter != null) pivot(t, totalVars, m, basis, i, enter)
                    // else: redundant row — its artificial stays at zero.
                }
            }
        }

        // 4. PHASE 2 — optimize the real objective (sign for MIN). Artificials
        //    may never re-enter the basis.
        val sgn = if (maxSrc) 1.0 else -1.0
        // A minimization is maximized on the negated costs; slack, surplus and artificial columns
        // cost nothing.
        val phase2 = DoubleArray(totalVars) { j -> if (j < n) objSrc[j] * sgn else 0.0 }
        // Phase 2 continues from the feasible basis left by phase 1.
        val bounded = runSimplex(totalVars, m, t, basis, phase2) { it !in isArtificial }
        if (!bounded) {
            return LpResult(LpStatus.UNBOUNDED, List(n) { 0.0 }, 0.0,
                List(m) { 0.0 }, List(m) { 0.0 }, List(m) { false })
        }

        // 5. Read the solution.
        val x = DoubleArray(n)
        // Non-basic variables are zero; basic slack and artificial columns are not part of x.
        for (i in 0 until m) if (basis[i] < n) x[basis[i]] = t[i][totalVars]
        // This uses the unsigned input objective, so the value is in the caller's MAX/MIN frame.
        val objVal = objSrc.indices.sumOf { objSrc[it] * x[it] }

        // Shadow price = the dual multiplier of each row. It is read from the
        // identity column that started row i's basis:  y_i = idSign · (c_B · B⁻¹).
        // Multiplying by `sgn` re-expresses the dual in the user's MAX/MIN
        // convention (a minimization is solved internally as the negated MAX).
        // The dual belongs to the row as INPUT, so it is negated when the row
        // was flipped to normalize its RHS — that is `idSign[i]`.
        val shadow = (0 until m).map { i ->
            idSign[i] * sgn * (0 until m).sumOf { r -> phase2[basis[r]] * t[r][idCol[i]] }
        }

        // Ranging / slack, evaluated on the solution in the user's frame.
        val slacks = constr.map { c ->
            val lhs = c.coefficients.indices.sumOf { j -> c.coefficients[j] * x[j] }
            // Input coefficients are used, not flipped ones, so a satisfied inequality has a
            // non-negative slack; an EQ row is measured as rhs − lhs.
            if (c.relation == Relation.GE) lhs - c.rhs else c.rhs - lhs
        }

        val cleanX = x.map { if (kotlin.math.abs(it) < 1e-10) 0.0 else it }
        val cleanShadow = shadow.map { if (kotlin.math.abs(it) < 1e-10) 0.0 else it }
        val binding = slacks.map { kotlin.math.abs(it) < 1e-7 }
        return LpResult(LpStatus.OPTIMAL, cleanX, objVal, cleanShadow, slacks, binding)
    }

    /** Core tableau loop under the given phase [cost] vector. [allowed] gates
     *  which columns may enter the basis (artificial barring in phase 2).
     *  Returns false when the objective is unbounded above. */
    private fun runSimplex(
        totalVars: Int, m: Int, t: Array<DoubleArray>, basis: IntArray,
        cost: DoubleArray, allowed: (Int) -> Boolean,
    ): Boolean {
        var guard = 0
        // After 5000 pivots the loop stops and the current basis is reported as optimal.
        while (guard++ < 5000) {
            // Reduced cost for entering: rc = c_j − c_B · column_j  (maximizing).
            var enter = -1
            for (j in 0 until totalVars) {
                if (!allowed(j)) continue
                // For example, with cost[j] = 3 and the basic costs weighing column j at 1, rc = 2
                // > EPS, so j enters.
                val rc = cost[j] - (0 until m).sumOf { r -> cost[basis[r]] * t[r][j] }
                // The lowest-index improving column enters, which is the Bland entering rule.
                if (rc > EPS) { enter = j; break }
            }
            if (enter < 0) return true                      // optimal
            // Ratio test (Bland tie-break by basis column index) for the leaving row.
            var leave = -1
            var best = Double.MAX_VALUE
            for (i in 0 until m) {
                val a = t[i][enter]
                // Only positive entries limit how far the entering variable can rise.
                if (a > 1e-12) {
                    val ratio = t[i][totalVars] / a
                    // On a ratio tie within 1e-12, the row whose basic column has the smaller
                    // index leaves.
                    if (ratio < best - 1e-12 || (abs(ratio - best) <= 1e-12 && leave >= 0 && basis[i] < basis[leave])) {
                        best = ratio; leave = i
                    }
                }
            }
            // No row limits the entering column, so the objective grows without bound.
            if (leave < 0) return false                     // unbounded
            pivot(t, totalVars, m, basis, leave, enter)
        }
        return true
    }

    private fun pivot(t: Array<DoubleArray>, totalVars: Int, m: Int, basis: IntArray, r: Int, c: Int) {
        val pv = t[r][c]
        // The pivot row is scaled first, so the elimination below subtracts multiples of the
        // already-normalized row.
        for (j in 0..totalVars) t[r][j] /= pv
        for (i in 0 until m) {
            if (i == r) continue
            val f = t[i][c]
            // Rows with an entry at or below 1e-15 in magnitude in the pivot column are left
            // untouched.
            if (kotlin.math.abs(f) > 1e-15) for (j in 0..totalVars) t[i][j] -= f * t[r][j]
        }
        basis[r] = c
    }
}
