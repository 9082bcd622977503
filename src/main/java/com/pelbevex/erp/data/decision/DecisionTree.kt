/*
 * Rolls a decision tree back from its leaves: the tree is checked for one root, chance nodes whose
 * branch probabilities miss 1 and decisions without alternatives, then a cached recursion values
 * every node and stores the best child of each decision. Those picks drive the optimal path and
 * the profit distribution, so rollBack must run first.
 */
package com.pelbevex.erp.data.decision

import java.util.Locale
import kotlin.math.abs

/**
 * حلّ شجرة القرار بالتقليب من الأوراق إلى الجذر: كل حدث احتمالي يأخذ متوسطه المرجّح
 * بالاحتمالات، وكل قرار يختار البديل ذا القيمة الأعلى. تُعاد القيمة المتوقعة لكل عقدة،
 * والبديل المختار تحت كل قرار، وطريق القرار الأمثل، وتوزيع الأرباح، ومشكلات الشجرة.
 */
object DecisionTree {

    fun solve(nodes: List<TreeNode>): TreeResult {
        // Nodes with a null parent fall under the null key, which is how the root is found.
        val children = nodes.groupBy { it.parent }
        val problems = mutableListOf<String>()

        // --- فحص صحة الشجرة ---
        val roots = children[null].orEmpty()
        if (roots.size != 1) problems += "يجب أن تكون للشجرة عقدة بداية واحدة."

        nodes.forEach { node ->
            if (node.kind == TreeKind.CHANCE) {
                val branchKids = children[node.id].orEmpty()
                val mass = branchKids.sumOf { it.probability }
                when {
                    branchKids.isEmpty() ->
                        problems += "«${node.label}» بلا فروع."
                    // Sums within 0.001 of 1 pass, so 0.333, 0.333 and 0.334 are accepted; solving
                    // still goes on after any problem.
                    abs(mass - 1.0) > 0.001 ->
                        problems += "احتمالات فروع «${node.label}» مجموعها " +
                                "${"%.2f".format(Locale.US, mass)} وليس 1."
                }
            }
        }
        nodes.forEach { node ->
            if (node.kind == TreeKind.DECISION && children[node.id].isNullOrEmpty()) {
                problems += "القرار «${node.label}» بلا بدائل."
            }
        }

        // --- التقليب ---
        val value = HashMap<String, Double>()   // قيمة العقدة المتوقعة
        val pick = HashMap<String, String>()    // البديل الأمثل تحت كل قرار

        // A node's value is its own cash plus the value below it, cached in value; onPath is never
        // emptied, so it only flags a node met again before its value is stored.
        fun rollBack(n: TreeNode, onPath: HashSet<String>): Double {
            value[n.id]?.let { return it }
            if (!onPath.add(n.id)) {           // حلقة لا شجرة
                problems += "حلقة عند «${n.label}»."
                return 0.0
            }
            val branchKids = children[n.id].orEmpty()
            val cash = n.cash
            val here = when (n.kind) {
                TreeKind.END -> 0.0
                TreeKind.CHANCE -> {
                    // Weights are divided by their sum, so branches of 0.3 and 0.3 count as 0.5
                    // each; a zero sum becomes 1. For 0.6 to 100 and 0.4 to -50, the result is 40.
                    val mass = branchKids.sumOf { it.probability }.let { if (it > 0) it else 1.0 }
                    branchKids.sumOf { rollBack(it, onPath) * it.probability / mass }
                }
                TreeKind.DECISION -> {
                    // Every alternative is rolled back while comparing, and the repeat call on
                    // best returns the cached value; ties keep the first child.
                    val best = branchKids.maxByOrNull { rollBack(it, onPath) }
                    if (best != null) {
                        pick[n.id] = best.id
                        rollBack(best, onPath)
                    } else 0.0
                }
            }
            val total = cash + here
            value[n.id] = total
            return total
        }

        // With several roots, only the first is solved.
        val root = roots.firstOrNull()
        if (root == null) {
            return TreeResult(emptyMap(), emptyMap(), emptyList(), emptyList(), problems)
        }
        rollBack(root, HashSet())

        // --- طريق القرار الأمثل ---
        val path = mutableListOf<String>()
        var cursor: TreeNode? = root
        while (cursor != null) {
            path += cursor.label
            // Only decisions have picks, so the path ends at the first chance or end node.
            cursor = pick[cursor.id]?.let { id -> nodes.find { it.id == id } }
        }

        // --- توزيع الأرباح ---
        // كل ربح نهائي مُجمَّع باحتماله الكلي على طريق القرارات المختارة.
        val profile = HashMap<Double, Double>()

        // Carries probability and running cash down the tree; an end node, or a decision with no
        // pick, records its total, and return exits once the picked branch is followed.
        fun spread(n: TreeNode, acc: Double, prob: Double) {
            val branchKids = children[n.id].orEmpty()
            val total = acc + n.cash
            when (n.kind) {
                TreeKind.END -> profile[total] = (profile[total] ?: 0.0) + prob
                TreeKind.CHANCE -> {
                    val mass = branchKids.sumOf { it.probability }.let { if (it > 0) it else 1.0 }
                    branchKids.forEach { spread(it, total, prob * it.probability / mass) }
                }
                TreeKind.DECISION -> {
                    pick[n.id]?.let { id ->
                        nodes.find { it.id == id }?.let { spread(it, total, prob); return }
                    }
                    profile[total] = (profile[total] ?: 0.0) + prob
                }
            }
        }
        spread(root, 0.0, 1.0)

        return TreeResult(
            value,
            pick,
            path,
            profile.entries.map { it.key to it.value }.sortedBy { it.first },
            problems.distinct(),
        )
    }
}
