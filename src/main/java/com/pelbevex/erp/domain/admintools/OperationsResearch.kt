/*
 * Solves three operations-research problems with double arithmetic: linear programs by a two-phase
 * tableau simplex, transportation problems by min-cost flow with Vogel and northwest-corner
 * starting plans for comparison, and rectangular assignment problems by the Hungarian method with
 * row and column potentials. solveLinear normalizes the constraints, builds one tableau, and then
 * drives setObjective, simplex and pivot. These helpers all change that tableau and its basis
 * array in place. solveTransportation balances the totals and calls initialTransportation twice.
 * It then pushes flow through a graph of paired Arc objects. Every public entry range-checks its
 * inputs through check before doing any work.
 */
package com.pelbevex.erp.domain.admintools

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * محرك بحوث العمليات: البرمجة الخطية، النقل، التخصيص، بأرقام حقيقية.
 */
object OperationsResearch {

    /**
     * Tolerance below which a value counts as zero in pivot choice, ratio ties and balance tests;
     * final feasibility checks use a looser 1e-6 instead.
     */
    private const val EPS = 1e-8

    // ─────────────────────────────────────────────────────────────────────
    // 1) البرمجة الخطية بالطريقة المبسطة (Two-Phase Simplex)
    // ─────────────────────────────────────────────────────────────────────

    data class Constraint(
        val coefficients: DoubleArray,
        /** "<=", ">=", "=" */
        val relation: String,
        val rhs: Double
    )

    /**
     * variables is empty for every status except optimal; iterations counts pivots across both
     * phases, while pivotSteps holds at most 80 messages.
     */
    data class LinearResult(
        val status: String, // optimal, infeasible, unbounded, numerical_failure
        val objective: Double,
        val variables: DoubleArray,
        val pivotSteps: List<String>,
        val iterations: Int,
        val explanation: String
    )

    /**
     * Rejects NaN, infinities and magnitudes above 1e12, so later pivots only ever divide by
     * finite numbers of bounded size.
     */
    private fun check(number: Double, field: String) {
        if (number.isNaN() || number.isInfinite() || abs(number) > 1e12) {
            fail("القيمة في $field غير صالحة (أدخل رقمًا محدودًا). ")
        }
    }

    /**
     * All variables are taken as nonnegative. Example: maximize 3x1+2x2 subject to x1+x2<=4 and
     * x1<=2. Slack columns 2 and 3 are added and there are no artificials, so phase one is
     * skipped. x1 enters and row 2 leaves with ratio 2. Then x2 enters with ratio 2. The result is
     * x1=2, x2=2 and an objective of 10.
     */
    fun solveLinear(
        objective: DoubleArray,
        constraints: List<Constraint>,
        maximize: Boolean = true
    ): LinearResult {
        val n = objective.size
        val m = constraints.size
        if (n !in 1..12 || m !in 1..30) {
            fail("يدعم هذا الإصدار من 1 إلى 12 متغيرًا ومن 1 إلى 30 قيدًا.")
        }
        objective.forEachIndexed { j, it -> check(it, "معامل الهدف ${j + 1}") }
        // Each constraint is copied. When its right side is negative, the copy is negated and its
        // relation flipped, so every tableau row starts with rhs >= 0; for example -x1 <= -3
        // becomes x1 >= 3. The caller's arrays are not modified.
        val normalized = constraints.map { raw ->
            if (raw.coefficients.size != n) {
                fail("عدد معاملات أحد القيود لا يساوي عدد متغيرات الهدف.")
            }
            val coefficients = raw.coefficients.copyOf()
            coefficients.forEach { check(it, "معامل القيد") }
            var rhs = raw.rhs
            check(rhs, "الطرف الأيمن للقيد")
            var relation = raw.relation.trim()
            if (relation !in setOf("<=", ">=", "=")) {
                fail("نوع القيد يجب أن يكون <= أو >= أو =.")
            }
            if (rhs < -EPS) {
                rhs = -rhs
                for (i in coefficients.indices) coefficients[i] = -coefficients[i]
                relation = when (relation) { "<=" -> ">="; ">=" -> "<="; else -> "=" }
            }
            // Clamping turns right sides within EPS below zero into exact zero.
            Constraint(coefficients, relation, max(0.0, rhs))
        }

        // Columns after the n decision variables are handed out in constraint order: a <= row gets
        // a slack, a >= row gets a surplus then an artificial, and an = row gets only an
        // artificial. With n=2 and relations <=, >=, =, this gives slack 2, surplus 3, artificials
        // 4 and 5, so columns is 6. Each row starts with its artificial or slack as the basic
        // identity column.
        val basis = IntArray(m)
        val surplus = IntArray(m) { -1 }
        val slack = IntArray(m) { -1 }
        val artificial = IntArray(m) { -1 }
        var columns = n
        normalized.forEachIndexed { i, constraint ->
            if (constraint.relation == "<=") slack[i] = columns++
            if (constraint.relation == ">=") surplus[i] = columns++
            if (constraint.relation == ">=" || constraint.relation == "=") artificial[i] = columns++
            basis[i] = if (artificial[i] >= 0) artificial[i] else slack[i]
        }

        // Row 0 holds the reduced costs and row i+1 holds constraint i. The last column, at index
        // columns, is the right side; in row 0 it is the current objective value.
        val tab = Array(m + 1) { DoubleArray(columns + 1) }
        for (i in 0 until m) {
            for (j in 0 until n) tab[i + 1][j] = normalized[i].coefficients[j]
            if (slack[i] >= 0) tab[i + 1][slack[i]] = 1.0
            if (surplus[i] >= 0) tab[i + 1][surplus[i]] = -1.0
            if (artificial[i] >= 0) tab[i + 1][artificial[i]] = 1.0
            tab[i + 1][columns] = normalized[i].rhs
        }
        val steps = mutableListOf<String>()
        // Marks which columns may enter the basis; artificials are switched off after phase one.
        val eligible = BooleanArray(columns) { true }
        // A one-element array lets both simplex calls raise the same pivot counter.
        val iterations = intArrayOf(0)
        val artificialSet = artificial.filter { it >= 0 }.toSet()

        // Phase one maximizes minus the sum of the artificials. Its optimum is zero exactly when a
        // feasible point exists, so a final value below -1e-6 means the constraints conflict.
        if (artificialSet.isNotEmpty()) {
            val phaseOne = DoubleArray(columns)
            artificialSet.forEach { phaseOne[it] = -1.0 }
            setObjective(tab, basis, phaseOne)
            if (!simplex(tab, basis, eligible, steps, "المرحلة الأولى", iterations)) {
                return LinearResult("numerical_failure", 0.0, doubleArrayOf(), steps, iterations[0],
                    "تعذر إيجاد أساس أولي صالح؛ راجع القيود وحجم الأرقام.")
            }
            if (tab[0][columns] < -1e-6) {
                return LinearResult("infeasible", 0.0, doubleArrayOf(), steps, iterations[0],
                    "لا توجد نقطة تحقق جميع القيود في الوقت نفسه.")
            }
            // Artificials still basic at zero level are pivoted out on any nonzero entry of a
            // nonbasic real column, so phase two starts mostly on real, slack and surplus columns.
            // Rows with no such entry keep their artificial.
            for (i in 0 until m) {
                if (artificialSet.contains(basis[i])) {
                    var candidate = -1
                    for (j in 0 until columns) {
                        if (!artificialSet.contains(j) && !basis.contains(j) && abs(tab[i + 1][j]) > EPS) { candidate = j; break }
                    }
                    if (candidate >= 0) {
                        pivot(tab, basis, i + 1, candidate)
                    }
                }
            }
            artificialSet.forEach { eligible[it] = false }
        }

        // Minimization negates the costs so the same maximizing simplex applies; the sign is
        // restored when score is read.
        val realCosts = DoubleArray(columns)
        for (j in 0 until n) realCosts[j] = if (maximize) objective[j] else -objective[j]
        setObjective(tab, basis, realCosts)
        if (!simplex(tab, basis, eligible, steps, "التحسين", iterations)) {
            return LinearResult("unbounded", 0.0, doubleArrayOf(), steps, iterations[0],
                "دالة الهدف غير محدودة ضمن القيود، أو يتطلب النموذج قيودًا إضافية.")
        }
        // Only basic decision columns receive values; every nonbasic variable stays zero.
        val result = DoubleArray(n)
        for (i in 0 until m) if (basis[i] < n) result[basis[i]] = max(0.0, tab[i + 1][columns])
        val score = if (maximize) tab[0][columns] else -tab[0][columns]
        // التحقق المستقل بعد الإيجاد.
        constraints.forEach { constraint ->
            var lhs = 0.0
            // The check runs against the caller's original constraints, not the sign-flipped
            // copies, so it measures the model as it was entered.
            constraint.coefficients.indices.forEach { lhs += constraint.coefficients[it] * result[it] }
            // The tolerance scales with the right side: rhs 500 allows 5e-4, while any rhs of
            // magnitude at most 1 allows 1e-6.
            val tol = 1e-6 * max(1.0, abs(constraint.rhs))
            when (constraint.relation) {
                "<=" -> if (lhs > constraint.rhs + tol) return LinearResult("numerical_failure", 0.0, doubleArrayOf(), steps, iterations[0], "لم تجتز النتيجة فحص القيود العددي؛ قلّل حجم المعاملات أو غيّر صياغة النموذج.")
                ">=" -> if (lhs < constraint.rhs - tol) return LinearResult("numerical_failure", 0.0, doubleArrayOf(), steps, iterations[0], "لم تجتز النتيجة فحص القيود العددي؛ قلّل حجم المعاملات أو غيّر صياغة النموذج.")
                "=" -> if (abs(lhs - constraint.rhs) > tol) return LinearResult("numerical_failure", 0.0, doubleArrayOf(), steps, iterations[0], "لم تجتز النتيجة فحص القيود العددي؛ قلّل حجم المعاملات أو غيّر صياغة النموذج.")
            }
        }
        // Scores within EPS of zero are reported as exactly 0.0.
        return LinearResult("optimal", if (abs(score) < EPS) 0.0 else score, result, steps, iterations[0],
            "حل أمثل للبرمجة الخطية المستمرة، مع افتراض أن جميع المتغيرات غير سالبة.")
    }

    /**
     * Writes row 0 as the negated costs, then adds cb times each basic row. This leaves every
     * basic column with zero reduced cost and puts c_B·b in the right-side cell. The constraint
     * rows must already be in canonical form for the given basis.
     */
    private fun setObjective(table: Array<DoubleArray>, basis: IntArray, costs: DoubleArray) {
        val rhs = table[0].size - 1
        for (j in 0..rhs) table[0][j] = if (j == rhs) 0.0 else -costs[j]
        for (i in basis.indices) {
            val cb = costs[basis[i]]
            if (abs(cb) < EPS) continue
            for (j in 0..rhs) table[0][j] += table[i + 1][j] * cb
        }
    }

    /**
     * Scales the pivot row so the pivot becomes 1, then clears the pivot column from every other
     * row, including the objective row, writing exact zeros to limit drift. It records the new
     * basic column, whose basis index is pivotRow minus one. The pivot entry must be nonzero; both
     * callers only pick entries whose magnitude exceeds EPS.
     */
    private fun pivot(table: Array<DoubleArray>, basis: IntArray, pivotRow: Int, pivotCol: Int) {
        val p = table[pivotRow][pivotCol]
        val cols = table[0].size
        for (j in 0 until cols) table[pivotRow][j] /= p
        for (i in table.indices) {
            if (i == pivotRow) continue
            val factor = table[i][pivotCol]
            if (abs(factor) < EPS) {
                table[i][pivotCol] = 0.0
                continue
            }
            for (j in 0 until cols) table[i][j] -= factor * table[pivotRow][j]
            table[i][pivotCol] = 0.0
        }
        basis[pivotRow - 1] = pivotCol
    }

    /**
     * Returns true when no eligible column has a negative reduced cost. Returns false when the
     * entering column has no positive entry, which is an unbounded direction. Throws once the
     * shared counter reaches 10,000.
     */
    private fun simplex(
        table: Array<DoubleArray>,
        basis: IntArray,
        eligible: BooleanArray,
        steps: MutableList<String>,
        phase: String,
        iterations: IntArray
    ): Boolean {
        val rhs = table[0].size - 1
        while (iterations[0] < 10_000) {
            var entering = -1
            for (j in 0 until rhs) {
                if (eligible[j] && table[0][j] < -EPS) { entering = j; break } // Bland: first improving
            }
            if (entering < 0) return true
            var leaving = -1
            var bestRatio = Double.POSITIVE_INFINITY
            for (i in 1 until table.size) {
                val coefficient = table[i][entering]
                if (coefficient <= EPS) continue
                // Right sides pushed slightly negative by round-off count as zero in the ratio
                // test.
                val ratio = max(0.0, table[i][rhs]) / coefficient
                // Ratios within EPS of each other go to the row whose basic column index is
                // smallest, which completes the anti-cycling tie rule.
                if (ratio < bestRatio - EPS || (abs(ratio - bestRatio) < EPS && (leaving < 0 || basis[i - 1] < basis[leaving - 1]))) {
                    leaving = i; bestRatio = ratio
                }
            }
            if (leaving < 0) return false
            val old = basis[leaving - 1]
            pivot(table, basis, leaving, entering)
            iterations[0]++
            if (steps.size < 80) {
                steps += "$phase | تكرار ${iterations[0]}: يدخل x${entering + 1}، يخرج المتغير ${old + 1}، قيمة الهدف = ${fmt4(table[0][rhs])}"
            }
        }
        throw IllegalStateException("تجاوز الحل الحد الأقصى للتكرارات؛ راجع النموذج.")
    }

    // ─────────────────────────────────────────────────────────────────────
    // 2) مشكلة النقل (Transportation) — Northwest, Vogel, Min-Cost Flow
    // ─────────────────────────────────────────────────────────────────────

    data class TransportResult(
        val shipments: Array<DoubleArray>,
        val cost: Double,
        val vogel: Array<DoubleArray>,
        val vogelCost: Double,
        val northWest: Array<DoubleArray>,
        val northWestCost: Double,
        val sourceNames: List<String>,
        val destinationNames: List<String>
    )

    /**
     * Unbalanced totals gain a zero-cost dummy line. For example, supplies 30 and 20 against
     * demands 25 and 10 add a third destination with demand 15. The optimal plan, both starting
     * plans and all three costs use these padded matrices, so dummy cells add nothing to any cost.
     */
    fun solveTransportation(
        supplies: DoubleArray,
        demands: DoubleArray,
        prices: Array<DoubleArray>
    ): TransportResult {
        if (supplies.size !in 1..15 || demands.size !in 1..15 ||
            prices.size != supplies.size || prices.any { it.size != demands.size }) {
            fail("أدخل 1–15 مصدرًا و1–15 وجهة، مع تكلفة لكل مسار.")
        }
        supplies.forEach { check(it, "العرض"); if (it < 0) fail("العرض لا يمكن أن يكون سالبًا.") }
        demands.forEach { check(it, "الطلب"); if (it < 0) fail("الطلب لا يمكن أن يكون سالبًا.") }
        prices.forEach { row -> row.forEach { check(it, "تكلفة المسار") } }
        /**
         * Mutable copies let the dummy supply or demand be appended without touching the caller's
         * arrays.
         */
        val supply = supplies.toMutableList()
        val demand = demands.toMutableList()
        val sumSupply = supply.sum(); val sumDemand = demand.sum()
        if (sumSupply < EPS || sumDemand < EPS) {
            fail("ينبغي أن يكون إجمالي العرض والطلب أكبر من الصفر.")
        }
        val sourceNames = supplies.indices.map { "المصدر ${it + 1}" }.toMutableList()
        val destinationNames = demands.indices.map { "الوجهة ${it + 1}" }.toMutableList()
        if (sumSupply > sumDemand + EPS) {
            demand += sumSupply - sumDemand
            destinationNames += "وجهة افتراضية (فائض)"
        } else if (sumDemand > sumSupply + EPS) {
            supply += sumDemand - sumSupply
            sourceNames += "مصدر افتراضي (عجز)"
        }
        val rows = supply.size
        val cols = demand.size
        val costs = Array(rows) { i ->
            DoubleArray(cols) { j -> if (i < supplies.size && j < demands.size) prices[i][j] else 0.0 }
        }

        val vogel = initialTransportation(supply.toDoubleArray(), demand.toDoubleArray(), costs, true)
        val nw = initialTransportation(supply.toDoubleArray(), demand.toDoubleArray(), costs, false)

        /**
         * Each arc is paired with a zero-capacity reverse arc of negated cost. Each one stores its
         * partner's index in the other endpoint's list, so an augmentation can credit the partner
         * directly.
         */
        fun addArc(graph: Array<MutableList<Arc>>, from: Int, to: Int, capacity: Double, cost: Double): Arc {
            val forward = Arc(to, graph[to].size, capacity, cost)
            val backward = Arc(from, graph[from].size, 0.0, -cost)
            graph[from].add(forward)
            graph[to].add(backward)
            return forward
        }

        /**
         * Vertices 0 to rows-1 are sources and rows to rows+cols-1 are destinations, followed by
         * the super source and the sink. Shipment arcs are capped by their row's supply, the same
         * limit the source arc already imposes.
         */
        val vertices = rows + cols + 2
        val source = vertices - 2
        val sink = vertices - 1
        val graph = Array(vertices) { mutableListOf<Arc>() }
        for (i in 0 until rows) addArc(graph, source, i, supply[i], 0.0)
        for (j in 0 until cols) addArc(graph, rows + j, sink, demand[j], 0.0)
        val shipmentArcs = Array(rows) { i -> Array(cols) { j -> addArc(graph, i, rows + j, supply[i], costs[i][j]) } }

        val total = max(sumSupply, sumDemand)
        var sent = 0.0
        /**
         * The guard bounds the number of augmentations independently of the amounts shipped.
         */
        var guard = rows * cols * 4 + 100
        while (sent < total - EPS && guard-- > 0) {
            // Bellman-Ford is used because reverse arcs carry negative costs. It runs at most
            // vertices-1 relaxation rounds and stops early in a round where nothing changes.
            val dist = DoubleArray(vertices) { Double.POSITIVE_INFINITY }
            val previous = IntArray(vertices) { -1 }
            val previousArc = arrayOfNulls<Arc>(vertices)
            dist[source] = 0.0
            for (round in 0 until vertices - 1) {
                var changed = false
                for (u in 0 until vertices) {
                    if (dist[u].isInfinite()) continue
                    for (arc in graph[u]) {
                        if (arc.capacity > EPS && dist[u] + arc.cost < dist[arc.target] - EPS) {
                            dist[arc.target] = dist[u] + arc.cost
                            previous[arc.target] = u
                            previousArc[arc.target] = arc
                            changed = true
                        }
                    }
                }
                if (!changed) break
            }
            if (previousArc[sink] == null) {
                throw IllegalStateException("تعذر تلبية الطلب ضمن شبكة النقل المدخلة.")
            }
            // Walks back from the sink to find the bottleneck capacity, capped at the flow still
            // needed. The hop limit ends the walk if the predecessor chain loops, and that case is
            // then rejected below.
            var amount = total - sent
            var current = sink
            var hops = 0
            while (current != source) {
                if (hops++ >= vertices) break
                val arc = previousArc[current]!!
                amount = min(amount, arc.capacity)
                current = previous[current]
            }
            if (current != source || amount <= EPS) throw IllegalStateException("تعذر تحديد مسار نقل صالح؛ تحقق من المدخلات.")
            current = sink
            // Augments along the path, reducing each forward residual and raising its partner by
            // the same amount.
            while (current != source) {
                val arc = previousArc[current]!!
                arc.capacity -= amount
                graph[arc.target][arc.reverse].capacity += amount
                current = previous[current]
            }
            sent += amount
        }
        if (sent < total - 1e-6) {
            throw IllegalStateException("لم يكتمل تحسين نموذج النقل ضمن حد التكرارات.")
        }
        /**
         * Flow on a shipment arc is its starting capacity minus what remains; the max drops tiny
         * negative round-off.
         */
        val optimal = Array(rows) { i ->
            DoubleArray(cols) { j -> max(0.0, shipmentArcs[i][j].original - shipmentArcs[i][j].capacity) }
        }

        fun cost(x: Array<DoubleArray>) = x.indices.sumOf { i -> x[i].indices.sumOf { j -> x[i][j] * costs[i][j] } }
        return TransportResult(optimal, cost(optimal), vogel, cost(vogel), nw, cost(nw), sourceNames, destinationNames)
    }

    /**
     * original captures the capacity given at construction, before any augmentation reduces it.
     */
    private class Arc(val target: Int, val reverse: Int, var capacity: Double, val cost: Double) {
        val original = capacity
    }

    /**
     * Each round ships the smaller of the chosen row's remaining supply and column's remaining
     * demand, which exhausts at least one of them. A balanced problem therefore finishes within
     * rows+cols rounds.
     */
    private fun initialTransportation(
        supplies: DoubleArray,
        demands: DoubleArray,
        costs: Array<DoubleArray>,
        vogel: Boolean
    ): Array<DoubleArray> {
        val rows = supplies.size
        val cols = demands.size
        val output = Array(rows) { DoubleArray(cols) }
        val remainSupply = supplies.copyOf()
        val remainDemand = demands.copyOf()
        var guard = rows * cols + rows + cols + 5
        while (guard-- > 0) {
            val activeRows = (0 until rows).filter { remainSupply[it] > EPS }
            val activeCols = (0 until cols).filter { remainDemand[it] > EPS }
            if (activeRows.isEmpty() || activeCols.isEmpty()) break
            // Without Vogel these defaults stand, giving the northwest rule: the first active row
            // and first active column.
            var selectedRow = activeRows[0]
            var selectedCol = activeCols[0]
            // A line's penalty is the gap between its two cheapest active cells, and a line with a
            // single active cell gets infinite penalty. The largest penalty wins, and ties prefer
            // the cheaper cell. For row costs 4, 6, 9 the penalty is 2 and the chosen cell costs
            // 4.
            if (vogel) {
                var bestPenalty = Double.NEGATIVE_INFINITY
                var bestCost = Double.POSITIVE_INFINITY
                for (i in activeRows) {
                    val ordered = activeCols.sortedWith(compareBy({ costs[i][it] }, { it }))
                    val penalty = if (ordered.size > 1) costs[i][ordered[1]] - costs[i][ordered[0]] else Double.POSITIVE_INFINITY
                    if (penalty > bestPenalty + EPS || (abs(penalty - bestPenalty) <= EPS && costs[i][ordered[0]] < bestCost)) {
                        bestPenalty = penalty; bestCost = costs[i][ordered[0]]
                        selectedRow = i; selectedCol = ordered[0]
                    }
                }
                for (j in activeCols) {
                    val ordered = activeRows.sortedWith(compareBy({ costs[it][j] }, { it }))
                    val penalty = if (ordered.size > 1) costs[ordered[1]][j] - costs[ordered[0]][j] else Double.POSITIVE_INFINITY
                    if (penalty > bestPenalty + EPS || (abs(penalty - bestPenalty) <= EPS && costs[ordered[0]][j] < bestCost)) {
                        bestPenalty = penalty; bestCost = costs[ordered[0]][j]
                        selectedRow = ordered[0]; selectedCol = j
                    }
                }
            }
            val quantity = min(remainSupply[selectedRow], remainDemand[selectedCol])
            output[selectedRow][selectedCol] += quantity
            remainSupply[selectedRow] -= quantity
            remainDemand[selectedCol] -= quantity
        }
        return output
    }

    // ─────────────────────────────────────────────────────────────────────
    // 3) مشكلة التخصيص — خوارزمية Hungarian O(n^3)
    // ─────────────────────────────────────────────────────────────────────

    data class AssignmentResult(
        val columnForRow: IntArray,
        val totalValue: Double
    )

    /**
     * Pads the matrix to an n by n square of zero costs; with 3 rows and 5 columns, two dummy rows
     * absorb the unused columns. Maximization negates the values. Rows left without a real column
     * get -1, and totalValue sums the caller's values with their original sign.
     */
    fun solveAssignment(values: Array<DoubleArray>, maximize: Boolean = false): AssignmentResult {
        val rows = values.size
        val cols = values.firstOrNull()?.size ?: 0
        if (rows !in 1..30 || cols !in 1..30 || values.any { it.size != cols }) {
            fail("يدعم هذا الإصدار من 1 إلى 30 مهمة وعاملًا.")
        }
        val n = max(rows, cols)
        val costs = Array(n + 1) { DoubleArray(n + 1) }
        for (i in 1..rows) for (j in 1..cols) {
            check(values[i - 1][j - 1], "مصفوفة التخصيص")
            costs[i][j] = if (maximize) -values[i - 1][j - 1] else values[i - 1][j - 1]
        }
        /**
         * u and v are row and column potentials, p[j] is the row assigned to column j, and way[j]
         * is the previous column on the augmenting path. Index 0 serves as a virtual column.
         */
        val u = DoubleArray(n + 1)
        val v = DoubleArray(n + 1)
        val p = IntArray(n + 1)
        val way = IntArray(n + 1)
        /**
         * Each pass inserts row i through column 0 and grows a tree of columns using reduced costs
         * costs[i0][j]-u[i0]-v[j]. Each step adds the column with the smallest slack until it
         * reaches a column with no row.
         */
        for (i in 1..n) {
            p[0] = i
            var j0 = 0
            val minv = DoubleArray(n + 1) { Double.POSITIVE_INFINITY }
            val used = BooleanArray(n + 1)
            do {
                used[j0] = true
                val i0 = p[j0]
                var delta = Double.POSITIVE_INFINITY
                var j1 = 0
                for (j in 1..n) if (!used[j]) {
                    val cur = costs[i0][j] - u[i0] - v[j]
                    if (cur < minv[j]) {
                        minv[j] = cur; way[j] = j0
                    }
                    if (minv[j] < delta) {
                        delta = minv[j]; j1 = j
                    }
                }
                // Shifting potentials by delta keeps the tree's edges tight and lowers the
                // remaining slacks, so at least one new column becomes reachable at zero slack.
                for (j in 0..n) {
                    if (used[j]) {
                        u[p[j]] += delta; v[j] -= delta
                    } else minv[j] -= delta
                }
                j0 = j1
            } while (p[j0] != 0)
            // Follows way back to column 0, shifting each row one column along the path to
            // complete the augmentation.
            do {
                val j1 = way[j0]; p[j0] = p[j1]; j0 = j1
            } while (j0 != 0)
        }
        val assigned = IntArray(rows) { -1 }
        /**
         * Skips dummy rows and dummy columns, so only real row-to-column pairs are reported.
         */
        for (j in 1..n) if (p[j] in 1..rows && j <= cols) assigned[p[j] - 1] = j - 1
        val total = (0 until rows).sumOf { if (assigned[it] >= 0) values[it][assigned[it]] else 0.0 }
        return AssignmentResult(assigned, total)
    }

    /**
     * Expands the exact binary value, rounds half-up to four decimals and strips trailing zeros,
     * so 2.5 prints as 2.5.
     */
    private fun fmt4(v: Double): String =
        java.math.BigDecimal(v).setScale(4, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
