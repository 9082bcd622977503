/*
 * Builds a linear program with one variable per supplier-destination route, indexed k = i·n + j.
 * It passes that program to LinearProgram.solve, then turns the solution vector back into an m×n
 * flow grid with cost, unmet demand and unused supply.
 */
package com.pelbevex.erp.data.decision

/**
 * مشكلة النقل: تُحوَّل إلى برنامج خطي بمتغيرات xᵢⱼ، قيود العرض والطلب،
 * وتصغير التكلفة. عند عدم التوازن يُخفَّف قيد الجانب الأكبر إلى ≤.
 */
object Transportation {
    fun solve(supply: List<Double>, demand: List<Double>,
        cost: List<List<Double>>): TransportResult {
        val m = supply.size; val n = demand.size
        val vars = m * n
        val constraints = mutableListOf<LpConstraint>()
        // قيود العرض
        for (i in 0 until m) {
            // This row selects the variables with k / n == i. For example, with n = 3, k = 4 falls
            // in row 1 and column 1. The row is relaxed to ≤ only when total supply exceeds total
            // demand.
            constraints += LpConstraint("supply$i",
                List(vars) { k -> if (k / n == i) 1.0 else 0.0 },
                if (supply.sum() > demand.sum()) Relation.LE else Relation.EQ,
                supply[i])
        }
        // قيود الطلب
        for (j in 0 until n) {
            constraints += LpConstraint("demand$j",
                List(vars) { k -> if (k % n == j) 1.0 else 0.0 },
                if (demand.sum() > supply.sum()) Relation.LE else Relation.EQ,
                demand[j])
        }
        val obj = List(vars) { k -> cost[k / n][k % n] }
        val res = LinearProgram.solve(obj, false, constraints)
        // If res.x is shorter than m·n, missing entries read as zero flow.
        val flow = (0 until m).map { i -> (0 until n).map { j -> res.x.getOrElse(i * n + j) { 0.0 } } }
        // Shortfall and surplus are clamped at zero, so overshoot never shows as negative.
        return TransportResult(res.status, flow, res.objective,
            (0 until n).map { j -> (demand[j] - flow.sumOf { it[j] }).coerceAtLeast(0.0) },
            (0 until m).map { i -> (supply[i] - flow[i].sum()).coerceAtLeast(0.0) })
    }
}
