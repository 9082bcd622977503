/*
 * Renders the decision-matrix tool, where every edit builds an updated DecisionCase through with()
 * and hands it out through onCase instead of changing state here. The runner result is recomputed
 * from whichever case comes back in, and it feeds the header, the column highlights and the result
 * cards.
 */
package com.pelbevex.erp.feature.decision

import android.os.Parcelable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.Ahp
import com.pelbevex.erp.data.decision.AhpResult
import com.pelbevex.erp.data.decision.BayesResult
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.decision.DecisionVerdict
import com.pelbevex.erp.data.decision.GameResult
import com.pelbevex.erp.data.decision.TopsisResult
import com.pelbevex.erp.data.decision.TreeKind
import com.pelbevex.erp.data.decision.UncertaintyResult
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.DecisionGrid
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.RawValue

// Saaty's scale: wording for each pairwise-comparison value 1..9.
private val saatyWords = mapOf(
    1 to "متساويان",
    2 to "أهم قليلًا جدًا",
    3 to "أهم قليلًا",
    4 to "أهم بوضوح نسبيًا",
    5 to "أهم بوضوح",
    6 to "أهم كثيرًا نسبيًا",
    7 to "أهم كثيرًا",
    8 to "أهم جدًا",
    9 to "أهمية قصوى"
)

/**
 * Shows the problem list before the verdict, and skips the verdict when it is null.
 */
@Composable
fun RunHeader(verdict: DecisionVerdict?, problems: List<String>) {
    Problems(problems)
    verdict?.let { Verdict(it.headline, it.reasons) }
}

// =====================================================================
//  1) مصفوفة القرار
// =====================================================================
@Composable
fun MatrixTool(case: DecisionCase, onCase: (DecisionCase) -> Unit) {
    // Keyed on case, so the matrix is recomputed only when a different case arrives.
    val run = remember(case) { DecisionRunner.matrix(case) }
    val g = case.g("payoff")
    RunHeader(run.verdict, run.problems)
    DecCard {
        // The selected chip index is stored directly as the cost value, so choosing the second
        // chip writes 1.0.
        DecChips(listOf("أرباح (الأكبر أفضل)", "تكاليف (الأقل أفضل)"),
            if (case.flag("cost")) 1 else 0, { onCase(case.with("cost", it.toDouble())) })
        DecSwitch("لدي احتمالات للحالات (قرار تحت المخاطرة)", case.flag("useProb"), { onCase(case.with("useProb", if (it) 1.0 else 0.0)) })
        Text("درجة التفاؤل (هورويز): ${(case.p("alpha", 0.5) * 100).roundToInt()}%",
            fontSize = 12.5.sp, color = DecMuted)
        // Drags snap to steps of 0.05, so 0.537 becomes 11/20 = 0.55, and the label above shows
        // 55%.
        Slider(value = case.p("alpha", 0.5).toFloat(),
            onValueChange = { onCase(case.with("alpha", ((it * 20).roundToInt() / 20.0))) })
    }
    // Changing the payoff grid keeps the probability line aligned to its columns.
    GridEditor("العوائد", g, { onCase(case.with("payoff", it).with("prob", case.g("prob").alignedTo(it.cols, "0"))) },
        "بديل", "حالة",
        highlightRow = run.result?.consensus)
    if (case.flag("useProb")) {
        val pr = case.g("prob").alignedTo(g.cols, "0")
        LineEditor("احتمال كل حالة", g.cols, pr, { onCase(case.with("prob", it)) },
            "مجموعها 1 (مثلًا 0.3 و0.5 و0.2).")
        DecCard {
            matrixToolAttitudeSection(case, onCase)
        }
    }
    // The result cards depend on a result, but the header above still shows problems when there is
    // none.
    val r = run.result ?: return
    DecCard {
        matrixToolPicksSection(r, g)
    }
    // The expected-value card appears only when the result carries an expected value.
    r.expected?.let { ev ->
        DecCard {
            matrixToolExpectedSection(case, g, r, ev)
        }
    }
    DecCard {
        matrixToolRegretSection(g, r)
    }
}

/*
 * Builds a Bayes decision editor that recomputes the analysis whenever the case changes and, if a
 * result exists, shows its tree and information values. Edits never change the case in place. Each
 * editor builds a new case through chained with calls and passes it to onCase, so the caller owns
 * the state. Prior and likelihood are always shown aligned to the payoff columns, with missing
 * cells padded with "0".
 */
// Bayes tool: runs the Bayes calculation and shows its payoff, prior, likelihood and cost editors.
@Composable
fun BayesTool(case: DecisionCase, onCase: (DecisionCase) -> Unit) {
    // Keying remember on case reruns DecisionRunner.bayes only when a different case arrives, not
    // on every recomposition.
    val run = remember(case) { DecisionRunner.bayes(case) }
    val pay = case.g("payoff")
    RunHeader(run.verdict, run.problems)
    // Changing the payoff states realigns the prior and likelihood grids to the new columns.
    GridEditor("عوائد البدائل", pay, { onCase(case.with("payoff", it).with("prior", case.g("prior").alignedTo(it.cols, "0")).with("lik", case.g("lik").alignedTo(it.cols, "0"))) }, "بديل", "حالة", minRows = 2, minCols = 2)
    LineEditor("الاحتمال القبلي لكل حالة", pay.cols, case.g("prior").alignedTo(pay.cols, "0"), { onCase(case.with("prior", it)) }, "تقديرك قبل أي دراسة أو بيانات جديدة.")
    GridEditor("دقة الدراسة: احتمال كل نتيجة في كل حالة", case.g("lik").alignedTo(pay.cols, "0"), { onCase(case.with("lik", it)) }, "نتيجة الدراسة", "حالة", fixedRows = true, minRows = 2)
    DecCard {
        DecNumber("تكلفة الدراسة أو المعلومة", case.p("cost"), { onCase(case.with("cost", it)) }, Modifier.fillMaxWidth())
    }
    // With no result, the function returns here, so the verdict header and all editors still show
    // while the result card is skipped.
    val r = run.result as BayesResult? ?: return
    DecCard {
        BayesToolContent(r, pay)
    }
}

/*
 * Renders a Bayes decision analysis as Compose UI: one card per signal showing its probability,
 * the posterior probability of each payoff-grid column, and the chosen row with its value, then a
 * block of study-value figures. Column labels and row names come from the DecisionGrid, and every
 * number comes from the BayesResult.
 */
/* ─── Bayes: posterior probabilities per signal and value of the study ─── */

@Composable
private fun ColumnScope.BayesToolContent(r: BayesResult, pay: DecisionGrid) {
    DecTitle("بعد الدراسة (الاحتمالات البعدية)")
    r.signals.forEach { s ->
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = DecSand) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Kv(s.name, "احتمالها ${dp(s.probability)}", strong = true)
                // Each column label is paired with the posterior at the same index, so s.posterior
                // needs at least as many entries as pay.cols or indexing throws; any extra entries
                // are not shown.
                Text(
                    pay.cols.indices.joinToString("، ") { c ->
                        "${pay.cols[c]} ${dp(s.posterior[c])}"
                    },
                    color = DecMuted, fontSize = 12.sp
                )
                // getOrNull makes an out-of-range s.best print as "null" instead of throwing.
                Kv("القرار", "${pay.rows.getOrNull(s.best)} (${dn(s.bestValue)})")
            }
        }
    }
    Figures(
        listOf(
            "قيمة الدراسة EVSI" to dn(r.evsi),
            "قيمة المعلومات الكاملة" to dn(r.evpi),
            "كفاءة الدراسة" to dp(r.efficiency),
            "الصافي بعد التكلفة" to dn(r.netGain),
        )
    )
}

/*
 * Edits a decision tree stored as the "nodes" grid of a DecisionCase, where each row holds a
 * parent row index, a kind (0 decision, 1 event, 2 end), a probability and a cash amount. Every
 * edit builds a new grid and passes a new case up through onCase. The view changes only when the
 * caller feeds that updated case back in, since all rows are read from dc. The tree is solved by
 * DecisionRunner.tree once per case, and its per-node values and chosen branches are drawn beside
 * rows listed depth-first with indentation. Deleting a node removes its whole subtree and
 * renumbers the parent links of the rows that stay.
 */
/**
 * أدوات النظرية: شجرة القرار.
 * حذف عقدة يحمل معه ذريّتها.
 */

@Composable
fun TreeTool(dc: DecisionCase, onCase: (DecisionCase) -> Unit) {
    // Recomputed only when dc changes, so every edit that goes through onCase leads to a fresh
    // solve.
    val run = remember(dc) { DecisionRunner.tree(dc) }
    // Columns are read by position from here on: 0 parent, 1 kind, 2 probability, 3 cash.
    val g = dc.g("nodes").alignedTo(listOf("parent", "kind", "p", "cash"), "0")


    RunHeader(run.verdict, run.problems)

    // رتّب العقد كشجرة عمق-أولاً: كل عقدة مع عمقها
    val order = remember(g) {
        val out = mutableListOf<Pair<Int, Int>>()
        fun walk(parent: Int, depth: Int) {
            // Skipping a row that names itself as parent stops walk from recursing on that row
            // forever.
            g.rows.indices.filter { g.num(it, 0).toInt() == parent && it != parent }
                .forEach { child -> out.add(child to depth); walk(child, depth + 1) }
        }
        walk(-1, 0)
        // العقد اليتيمة (لا تُربطُ بجذر) تُعرَض آخراً لكي لا تختفي من الشجرة
        g.rows.indices.filter { i -> out.none { it.first == i } }.forEach { out.add(it to 0) }
        out
    }
    val res = run.result
    val values = res?.value.orEmpty()
    val choices = res?.choice.orEmpty()

    order.forEach { (i, depth) ->
        val kind = g.num(i, 1).toInt().coerceIn(0, 2)  // 0 قرار، 1 حدث، 2 نهاية
        // عقدة الأب ونوعها (-1 إن لم تكن في الجدول)
        val parent = g.num(i, 0).toInt()
        // The probability input depends on this: only children of an event row get the field.
        val parentKind = if (parent in g.rows.indices) g.num(parent, 1).toInt() else -1
        // اختيار الأمثل معلّم عند عقدة الأب: الفرع الذي اختارته
        val chosen = parent in g.rows.indices && choices[parent.toString()] == i.toString()
        Surface(
            modifier = Modifier.fillMaxWidth().padding(start = (depth * 14).coerceAtMost(70).dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            TreeNode(g, dc, onCase, i, kind, chosen, values, parent, parentKind)
        }
    }

    res?.let { r ->
        if (r.profile.isNotEmpty()) {
            DecCard {
                DecTitle("ملف المخاطرة للمسار الأفضل")
                // Each profile entry pairs an outcome value with a probability; the label is built
                // from the value and the bar data is the probability.
                Bars(
                    items = r.profile.map { (v, p) -> dn(v) to p },
                    format = { dp(it) },
                )
            }
        }
    }

    DecNote("◼ قرار تختار فيه، ● حدث بالاحتمالات (مجموعها 1)، ◀ نتيجة. النقد سالب للتكلفة وموجب للعائد ويُجمع على طول المسار.")
}

/** Stores the edited tree grid in the case. */
private fun treeToolUpdate(onCase: (DecisionCase) -> Unit, dc: DecisionCase, grid: DecisionGrid) = onCase(dc.with("nodes", grid))

/** Removes node [i] with all its descendants and renumbers the parents of the rows that stay. */
private fun treeToolRemove(i: Int, g: DecisionGrid, onCase: (DecisionCase) -> Unit, dc: DecisionCase) {
    // حذف ذريّة العقدة مع العقدة نفسها
    val dead = mutableSetOf(i); var grew = true
    // Repeats full passes until one adds nothing, so descendants are found however deep and in
    // any row order; e.g. rows with parents -1, 0, 1, 0 and i = 1 give dead = {1, 2}, and the
    // second pass adds nothing.
    while (grew) {
        grew = false
        g.rows.indices.forEach { j ->
            if (j !in dead && g.num(j, 0).toInt() in dead) { dead.add(j); grew = true }
        }
    }
    // إعادة ترقيم الآباء بعد إزالة الصفوف تحافظ على الارتباط
    val keep = g.rows.indices.filter { it !in dead }
    // Maps each old row index to its new position; in the example above keep is [0, 3], so the
    // map is {0→0, 3→1} and row 3 keeps parent 0.
    val map = keep.withIndex().associate { (n, old) -> old to n }
    val ng = DecisionGrid(
        rows = keep.map { g.rows[it] },
        cols = g.cols,
        cells = keep.map { old ->
            val newParent = map[g.num(old, 0).toInt()] ?: -1
            // Only the four known columns are rebuilt for each kept row.
            listOf(DecisionGrid.numText(newParent), g.text(old, 1), g.text(old, 2), g.text(old, 3))
        },
    )
    treeToolUpdate(onCase, dc, ng)
}

/**
 * Maps -1 to the root label and 0, 1 and 2 to the decision, event and end labels; any other value
 * gives an empty string. It is called with a parent row index.
 */
private fun treeLabel(i: Int): String = when (i) {
    -1 -> "الجذر"; 0 -> "قرار"; 1 -> "حدث"; 2 -> "نهاية"; else -> ""
}

/*
 * Renders one editable node row of a decision tree stored in a DecisionGrid. The row index
 * identifies the node, column 1 holds its kind, column 2 its branch probability and column 3 its
 * branch cash. Every edit builds a new grid through renameRow or set and passes it to
 * treeToolUpdate together with the case and callback. Removing and adding nodes go through
 * treeToolRemove and treeToolAdd instead.
 */
// One tree row of the decision tool: the node's symbol, its name and value, a remove
// control for nodes with a parent, the kind chips, and the branch fields and add button.
// Kinds: 0 = decision, 1 = chance, 2 = outcome.
@Composable
private fun TreeNode(
    grid: DecisionGrid, decisionCase: DecisionCase, onCase: (DecisionCase) -> Unit,
    index: Int, kind: Int, chosen: Boolean, values: Map<String, Double>, parent: Int, parentKind: Int,
) {
    // The probability field appears only when the parent is a chance node (kind 1), because
    // branches under decision nodes carry no probability.
    val isChanceChild = parentKind == 1

    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val symbol = when (kind) {
                0 -> "\u25fc"
                1 -> "\u25cf"
                else -> "\u25c0"
            }
            // When the node is chosen, both its symbol and its value are drawn in DecGood.
            Text(symbol, color = if (chosen) DecGood else DecMuted, fontSize = 14.sp)
            Spacer(Modifier.width(6.dp))
            NameField(
                grid.rows[index],
                { treeToolUpdate(onCase, decisionCase, grid.renameRow(index, it)) },
                "اسم", Modifier.weight(1f),
            )
            // Computed values are keyed by the row index as a string, so a node with no entry in
            // the map shows no value.
            values[index.toString()]
                ?.let { Text(dn(it), color = if (chosen) DecGood else DecInk, fontSize = 12.5.sp, fontWeight = FontWeight.Bold) }
            // A negative parent marks the root, and the root's row gets no remove control.
            if (parent >= 0) {
                SmallIcon(Icons.Default.Close, "حذف") { treeToolRemove(index, grid, onCase, decisionCase) }
            }
        }

        // The selected chip position is stored as the kind number, so the order of
        // TreeKind.entries must match 0, 1 and 2.
        DecChips(TreeKind.entries.map { it.title }, kind) {
            treeToolUpdate(onCase, decisionCase, grid.set(index, 1, it.toString()))
        }
        // Branch fields: probability (only under a chance node) and cash at the branch (+/−)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            if (isChanceChild) {
                DecField("الاحتمال", grid.text(index, 2),
                    { treeToolUpdate(onCase, decisionCase, grid.set(index, 2, it)) }, Modifier.weight(1f))
            }
            DecField("نقد عند الفرع (+/−)", grid.text(index, 3),
                { treeToolUpdate(onCase, decisionCase, grid.set(index, 3, it)) }, Modifier.weight(1f))
        }

        // Outcome nodes (kind 2) are leaves and get no add button. Decision and chance nodes get
        // differently labelled buttons.
        if (kind != 2) {
            AddButton(if (kind == 0) "بديل" else "نتيجة محتملة") {
                treeToolAddRow(grid, kind, index, onCase, decisionCase)
            }
        }
    }
}

/*
 * Builds the AHP pairwise-comparison screen and snaps stored comparison ratios to Saaty steps by
 * log distance. AhpTool runs the AHP calculation on the case, shows criteria as chips with an add
 * button, then one card per criterion pair and, when present, a result card. Edits never change
 * the case in place; each builds a new DecisionCase and hands it to onCase, so the caller owns the
 * state and triggers recomposition.
 */
/** Removes row i from the tree grid. */
private fun treeToolRemoveAt(i: Int, g: DecisionGrid, onCase: (DecisionCase) -> Unit, dc: DecisionCase) =
    treeToolRemove(i, g, onCase, dc)

/** Appends a row of the given kind, linked to row i. */
private fun treeToolAddRow(g: DecisionGrid, kind: Int, i: Int, onCase: (DecisionCase) -> Unit, dc: DecisionCase) =
    (if (kind == 0) "بديل" else "حدث").let { default ->   // default label per kind
        g.addRow(default, "0").let { grid ->
            treeToolUpdate(
                onCase,
                dc,
                grid.set(grid.rows.size - 1, 0, i.toString()).set(grid.rows.size - 1, 1, "2")
            )
        }
    }

/** Nearest step on the Saaty (log) scale. */
private fun saatyStep(v: Double): Int {
    var best: Int? = null
    var bestDiff = 0.0
    for (i in Ahp.saaty.indices) {
        // Log distance treats a ratio and its reciprocal symmetrically; non-positive input is
        // measured as 1 because ln of zero or a negative is undefined.
        val diff = abs(ln(Ahp.saaty[i]) - ln(if (v > 0) v else 1.0))
        // Strict comparison keeps the first index on ties.
        if (best == null || bestDiff > diff) {
            best = i
            bestDiff = diff
        }
    }
    // Index is shifted so the middle index 8 maps to step 0; an empty table leaves best null and
    // yields step 0.
    return (best ?: 8) - 8
}

/** Value for step `s∈[-8..8]`. */
private fun saatyValue(step: Int): Double = Ahp.saaty[(step + 8).coerceIn(0, 16)]

/** AHP pairwise-comparison tool. */
@Composable
fun AhpTool(dc: DecisionCase, onCase: (DecisionCase) -> Unit, ctx: ToolContext) {
    // The AHP run is recomputed only when the case object changes, not on every recomposition.
    val run = remember(dc) { DecisionRunner.ahp(dc) }
    val g = dc.g("pair")
    val names = g.rows
    RunHeader(run.verdict, run.problems)
    DecCard {
        DecTitle("المعايير")
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            names.forEachIndexed { i, s ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = DecSand
                ) {
                    CriterionRow(s, onCase, dc, g, i, names)
                }
            }
            // A new criterion is numbered one past the current count, so with three criteria its
            // label ends in 4.
            AddButton("معيار", remember(onCase, dc, g, names) {
                {
                    ahpToolSetNames(
                        onCase,
                        dc,
                        g,
                        names + ("معيار " + (names.size + 1))
                    )
                }   // new criterion
            })
        }
    }
    // Only the upper triangle is shown, so each unordered pair gets exactly one card.
    for (i1 in names.indices) for (j in i1 + 1 until names.size) {
        val step = saatyStep(g.num(i1, j))
        DecCard {
            PairRow(step, names, i1, j, onCase, dc, g)
        }
    }
    // With no result the screen stops after the comparison cards.
    val r = run.result as AhpResult? ?: return
    DecCard {
        ahpToolContent(names, r, ctx, onCase, dc, g)
    }
}

/** Sets the names on the case as a new grid. */
private fun ahpToolSetNames(
    onCase: (DecisionCase) -> Unit,
    dc: DecisionCase,
    g: DecisionGrid,
    list: List<String>
) {
    // The filler returns "1", equal importance on the AHP scale, for whichever cells squareTo asks
    // it to fill.
    onCase(dc.with("pair", g.squareTo(list) { _, _ -> "1" }))
}

/*
 * Composables for the pairwise-comparison (AHP) criteria editor. Neither function changes state
 * itself. Each builds a new DecisionGrid and passes it up through onCase as the "pair" entry of a
 * copied DecisionCase. The grid stays square, with row i and column i naming the same criterion.
 */
// Editable name row for criterion i of the AHP tool, with a delete button while more than two remain.
@Composable
private fun CriterionRow(
    n: String, onCase: (DecisionCase) -> Unit, case: DecisionCase, grid: DecisionGrid,
    i: Int, names: List<String>,
) {
    Row(
        modifier = Modifier.padding(start = 10.dp, end = 2.dp).height(36.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each edit applies the new name to both row i and column i, so the two axes stay
        // identical.
        NameField(
            n,
            { v -> onCase(case.with("pair", grid.renameRow(i, v).renameCol(i, v))) },
            "معيار",
            Modifier.widthIn(40.dp, 140.dp),
            false,
        )
        // Deleting is only offered above two criteria, so at least one pair is always left to
        // compare.
        if (names.size > 2) {
            SmallIcon(Icons.Default.Close, "حذف") {
                // Drop criterion i from both axes of the pairwise grid
                val keep = names.indices.filter { it != i }
                // keep holds original indices, so surviving cells are read from the old grid. For
                // example, with four names and i = 1, keep is [0, 2, 3] and cell (2, 3) becomes
                // new cell (1, 2).
                onCase(
                    case.with(
                        "pair",
                        DecisionGrid(
                            keep.map { names[it] },
                            keep.map { names[it] },
                            keep.map { r -> keep.map { c -> grid.text(r, c) } },
                        ),
                    ),
                )
            }
        }
    }
}

// Pairwise comparison of criteria i and j on the Saaty scale.
@Composable
private fun ColumnScope.PairRow(
    step: Int, names: List<String>, i: Int, j: Int,
    onCase: (DecisionCase) -> Unit, case: DecisionCase, grid: DecisionGrid,
) {
    // The wording is looked up by the scale number |step| + 1, and orEmpty turns a missing entry
    // into an empty phrase. For example, step -3 gives scale 4.
    val words = saatyWords[kotlin.math.abs(step) + 1].orEmpty()
    // The favoured criterion is always named first, so step -3 reads as j over i with "(4)".
    val headline = when {
        step == 0 -> "«${names[i]}» و«${names[j]}» $words"
        step > 0 -> "«${names[i]}» $words من «${names[j]}» (${kotlin.math.abs(step) + 1})"
        else -> "«${names[j]}» $words من «${names[i]}» (${kotlin.math.abs(step) + 1})"
    }
    Text(headline, color = DecInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // A range of -8..8 with 15 inner steps gives 17 stops one unit apart, and roundToInt snaps the
    // thumb to these integers.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Criterion j is labelled on the low end of the slider and criterion i on the high end.
        Text(names[j], color = DecMuted, fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.width(70.dp))
        // Positive steps favour i, negative steps favour j; the reciprocal cell is kept in sync
        Slider(
            value = step.toFloat(),
            onValueChange = {
                val s = it.roundToInt()
                onCase(
                    case.with(
                        "pair", grid.set(i, j, DecisionGrid.numText(saatyValue(s)))
                            .set(j, i, DecisionGrid.numText(1.0 / saatyValue(s))),
                    ),
                )
            },
            valueRange = -8f..8f, steps = 15,
            modifier = Modifier.weight(1f),
        )
        Text(names[i], color = DecMuted, fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.width(70.dp))
    }
}

/*
 * Renders the body of an AHP result card in Compose, including the weights, the consistency
 * figures and two follow-up actions. The correction button hands an edited copy of the current
 * case back through onCase. The Topsis button builds a Topsis case that uses the AHP criteria and
 * weights, then passes it to ctx.open.
 */
/* ========================= نماذج عرض لكل أداة ========================= */

/** محتوى بطاقة AHP: الأوزان ومؤشرات الاتساق وتصحيح أسوأ زوج وفتح Topsis بهذه الأوزان. */
@Composable
private fun ColumnScope.ahpToolContent(
    names: List<String>, result: AhpResult, ctx: ToolContext,
    onCase: (DecisionCase) -> Unit, case: DecisionCase, grid: DecisionGrid,
) {
    DecTitle("الأوزان")
    // The highlighted bar is the index of the largest weight, and it is null when there are no
    // weights.
    Bars(names.mapIndexed { i, n -> n to result.weights[i] }, result.weights.indices.maxByOrNull { result.weights[it] },
        { dp(it) })
    Figures(listOf(
        "λ max" to dn(result.lambdaMax, 3),
        "مؤشر الاتساق CI" to dn(result.ci, 3),
        "نسبة الاتساق CR" to dn(result.cr, 3),
        "الحكم" to if (result.consistent) "متسقة" else "غير متسقة",
    ))
    // This button appears only when the result reports a worst pair. It writes both mirrored cells
    // so the matrix stays reciprocal. For example, v=3 sets (i,j) to 3 and (j,i) to 1/3.
    result.worstPair?.let { (i, j) ->
        OutlinedButton(onClick = {
            val v = result.suggested ?: 1.0
            onCase(case.with("pair",
                grid.set(i, j, DecisionGrid.numText(v)).set(j, i, DecisionGrid.numText(1.0 / v))
            ))
        }, shape = RoundedCornerShape(10.dp)) {
            Text("صحّح «${names[i]}/${names[j]}» إلى ${DecisionRunner.saatyText(result.suggested ?: 1.0)}")
        }
    }
    // The AHP criterion names become the Topsis columns, and blank cells become "0". Weights are
    // rounded to four decimals, so 0.123456 becomes 0.1235. Directions are aligned to the names,
    // with "1" used as the default.
    Button(onClick = {
        val src: DecisionCase = ctx.other("Topsis") ?: DecisionCatalog.of("Topsis")!!.example()
        ctx.open(src.with("x", src.g("x").let { g ->
            DecisionGrid(g.rows, names, g.rows.indices.map { r -> names.indices.map { c -> g.text(r, c).ifBlank { "0" } } })
        }).with("w",
            DecisionGrid.line(names, *result.weights.map { (it * 10000).roundToInt() / 10000.0 }.toTypedArray())
        ).with("dir", src.g("dir").alignedTo(names, "1")))
    }, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
        shape = RoundedCornerShape(10.dp)) { Text("أكمل مسار القرار ← Topsis") }
}

/*
 * Draws the Compose editor for a TOPSIS decision case and a small saved state of what-if grids.
 * TopsisTool runs DecisionRunner.topsis on the case, shows the verdict, then offers editors whose
 * callbacks build a new case and pass it out through onCase. ToolContext supplies the other method
 * cases, which CompanyFill and the AHP weight button read to copy data into this case. DecideState
 * is Parcelable and keeps per-matrix grid overrides by name.
 */

/** A method-specific composable that edits one [DecisionCase]. */
typealias DecisionToolFn = @Composable (DecisionCase, (DecisionCase) -> Unit, ToolContext) -> Unit



// ─── Tool: TOPSIS ──────────────────────────────────────────────────────

@Composable
fun TopsisTool(case: DecisionCase, onCase: (DecisionCase) -> Unit, ctx: ToolContext) {
    // Keyed on case, so TOPSIS reruns only when the edited case changes, not on every
    // recomposition.
    val run = remember(case) { DecisionRunner.topsis(case) }
    val grid = case.g("x")

    RunHeader(run.verdict, run.problems)
    CompanyFill(ctx, "Topsis", onCase)

    // Adopt the criterion weights from a completed AHP case, when one exists
    // and still matches the criterion count.
    ctx.other("Ahp")?.let { ahpCase ->
        val ahp = remember(ahpCase) { DecisionRunner.ahp(ahpCase).result as AhpResult? }
        // The button is offered only when the AHP run has a result and its pair matrix has one row
        // per TOPSIS criterion, so the weights line up with grid.cols.
        if (ahp != null && (ahpCase.g("pair").rows.size == grid.cols.size)) {
            // Each weight is rounded to four decimals before being stored under w: 0.123456 ×
            // 10000 = 1234.56, which rounds to 1235, giving 0.1235.
            OutlinedButton(
                onClick = {
                    onCase(
                        case.with(
                            "w",
                            DecisionGrid.line(grid.cols, *ahp.weights.map {
                                (it * 10000).roundToInt() / 10000.0
                            }.toTypedArray())
                        )
                    )
                    ctx.notify("طُبّقت أوزان AHP.")
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp)
            ) { Text("استخدم أوزان AHP") }
        }
    }

    // Any change to x also realigns w and dir to the new columns, with "1" passed as the fill
    // value, so the weight and direction lines keep matching the criteria.
    GridEditor(
        "البدائل والمعايير", grid,
        { g ->
            onCase(
                case.with("x", g)
                    .with("w", case.g("w").alignedTo(g.cols, "1"))
                    .with("dir", case.g("dir").alignedTo(g.cols, "1"))
            )
        },
        "بديل", "معيار",
        // The best-ranked alternative is highlighted.
        highlightRow = (run.result as TopsisResult?)?.ranking?.firstOrNull()
    )
    // Shows w aligned to the current columns, so a criterion missing from w still gets a value
    // shown.
    LineEditor(
        "أوزان المعايير", grid.cols, case.g("w").alignedTo(grid.cols, "1"),
        { onCase(case.with("w", it)) },
        "تُطبَّع تلقائيًا إلى 100%."
    )

    // Per-criterion direction: more is better, or less (cost).
    DecCard {
        DecTitle("اتجاه كل معيار")
        val dir = case.g("dir").alignedTo(grid.cols, "1")
        grid.cols.forEachIndexed { j, c ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c, color = DecInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Chip 1 is selected only when the stored direction is exactly 0.0, and chip 0
                // otherwise. Picking chip 0 writes "1" and chip 1 writes "0", so a dir of "0"
                // shows the second chip.
                DecChips(
                    listOf("الأكبر أفضل", "الأقل أفضل"),
                    if (dir.num(0, j) == 0.0) 1 else 0,
                    { k -> onCase(case.with("dir", dir.set(0, j, if (k == 0) "1" else "0"))) }
                )
            }
        }
    }

    // With no TOPSIS result the results card is skipped, but the editors above are still shown so
    // the input can be fixed.
    val result = run.result as TopsisResult? ?: return
    DecCard {
        topsisTool(result, grid)
    }
}

// ─── Tool: Hybrid (AHP weights → TOPSIS) ───────────────────────────────
@Parcelize
internal class DecideState(val whatIf: @RawValue Map<String, DecisionGrid> = emptyMap(), val cheated: Boolean = false) :
    Parcelable {
    /**
     * Returns the what-if grid stored under matrixName when one exists; otherwise it returns
     * baseGrid unchanged.
     */
    fun decisionGrid(
        matrixName: String,
        baseGrid: DecisionGrid
    ): DecisionGrid {
        return whatIf[matrixName] ?: baseGrid
    }
}

/*
 * Renders decision-theory results: a private TOPSIS view draws ranked closeness bars, and
 * GamesTool edits a two-player payoff game. GamesTool re-solves the game through DecisionRunner
 * when the case changes, sends every edit back through onCase, and shows optimal mixes only for
 * zero-sum games that have a result.
 */
@Composable
private fun ColumnScope.topsisTool(r: TopsisResult, x: DecisionGrid) {
    DecTitle("الترتيب (القرب من الحل المثالي)")
    // Ranking holds row indices in display order. Each bar is labelled with that row's name,
    // prefixed with "✕ " when the index is not in pareto, and shows its closeness to three
    // decimals.
    Bars(r.ranking.map { (if (r.pareto.contains(it)) "" else "✕ ") + x.rows[it] to r.closeness[it] }, 0) { dn(it, 3) }
    DecNote("✕ = يتفوق عليه بديل آخر في كل المعايير (خارج حدود باريتو).")
}

@Composable
fun GamesTool(case: DecisionCase, onCase: (DecisionCase) -> Unit) {
    // Keyed on case, so the game is solved again only when an edit yields a different case.
    val run = remember(case) { DecisionRunner.games(case) }
    val a = case.g("a")
    RunHeader(run.verdict, run.problems)
    DecCard {
        // Chip 0 is selected when the zeroSum flag is set, and picking a chip stores 1.0 or 0.0.
        DecChips(
            listOf("صفرية (ما أربحه يخسره المنافس)", "غير صفرية (لكل طرف عوائده)"),
            if (case.flag("zeroSum")) 0 else 1
        ) { onCase(case.with("zeroSum", if (it == 0) 1.0 else 0.0)) }
    }
    // Editing my payoffs also reshapes the competitor grid to the same rows and columns, blanks as "0".
    GridEditor("عوائدي (صفوف: استراتيجياتي، أعمدة: المنافس)", a, { grid ->
        val b = case.g("b")
        onCase(case.with("a", grid).with("b", DecisionGrid(grid.rows, grid.cols, grid.rows.indices.map { i -> grid.cols.indices.map { j -> b.text(i, j).ifBlank { "0" } } })))
    },
        "استراتيجيتي", "استراتيجية المنافس", minRows = 2, minCols = 2)
    // غير صفرية: محرر ثانٍ لعوائد المنافس.
    if (!case.flag("zeroSum")) {
        val b = case.g("b")
        // Built from a's rows and columns, so this editor always matches my grid. Its shape is
        // locked and changes only through the first editor.
        val bOut = DecisionGrid(a.rows, a.cols, a.rows.indices.map { i -> a.cols.indices.map { j -> b.text(i, j).ifBlank { "0" } } })
        GridEditor("عوائد المنافس", bOut, { onCase(case.with("b", it)) },
            "استراتيجيتي", "استراتيجية المنافس", fixedRows = true, fixedCols = true)
    }
    // Without a game result, nothing more is drawn.
    val r = run.result as GameResult? ?: return
    if (case.flag("zeroSum")) {
        DecCard {
            DecTitle("المزيج الأمثل")
            // A missing mix entry shows as 0.0 instead of failing.
            Bars(a.rows.mapIndexed { i, n -> n to (r.rowMix.getOrNull(i) ?: 0.0) }) { dp(it) }
            Text("المنافس", color = DecMuted, fontSize = 12.sp)
            Bars(a.cols.mapIndexed { i, n -> n to (r.colMix.getOrNull(i) ?: 0.0) }) { dp(it) }
            Figures(listOf(
                "قيمة اللعبة" to dn(r.value),
                "نقطة سرج" to if (r.saddle != null) "نعم" else "لا"
            ))
        }
    }
}

/*
 * Lets the user prefill a decision case from company data: ctx.companyFill(method) supplies
 * labelled factories, each of which builds a DecisionCase or returns null. Clicking the button
 * runs the only factory directly, or opens a menu when there are several. A built case goes to
 * onCase; a null result shows a notice through ctx.notify instead.
 */
/**
 * زر تعبئة الحالة من بيانات الشركة. مع خيار واحد يُطبَّق مباشرةً، ومع عدة خيارات
 * تُفتح قائمة للاختيار. إن لم تكفِ البيانات يظهر تنبيه.
 */
@Composable
fun CompanyFill(ctx: ToolContext, method: String, onCase: (DecisionCase) -> Unit) {
    // Keyed on method, so the option list is rebuilt only when method changes; the factories
    // themselves run only when a click happens.
    val fills = remember(method) { ctx.companyFill(method) }
    // With no options, nothing is drawn.
    if (fills.isEmpty()) return
    // This only becomes true when there are at least two options.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        Button(
            onClick = {
                if (fills.size == 1) {
                    val dc = fills.first().second()
                    // onCase never receives null.
                    dc?.let(onCase) ?: ctx.notify("لا تكفي بياناتك لهذا بعد.")
                } else open = true
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DecAccent),
        ) { Text("تعبئة من بيانات شركتك") }
        // The Box anchors this menu to the button.
        DropdownMenu(
            expanded = open, onDismissRequest = { open = false },
            modifier = Modifier.heightIn(max = 380.dp),
        ) {
            // Each pair is a label and a factory; the menu closes before the case is built.
            fills.forEach { (label, make) ->
                DropdownMenuItem(text = { Text(label) }, onClick = {
                    open = false
                    make()?.let(onCase) ?: ctx.notify("لا تكفي بياناتك لهذا بعد.")
                })
            }
        }
    }
}

/*
 * Composable card sections for a decision-matrix tool, showing risk-attitude inputs, each
 * criterion's chosen alternative, expected values and worst regrets. Edits go out as an updated
 * DecisionCase passed to onCase, and results are read from an UncertaintyResult indexed by the
 * grid's rows.
 */
/** أقسام بطاقات أداة مصفوفة القرار. */

@Composable
fun ColumnScope.matrixToolAttitudeSection(case: DecisionCase, onCase: (DecisionCase) -> Unit) {
    DecTitle("الموقف من المخاطرة")
    // The stored attitude is truncated, then clamped to 0..2 so the chip index stays valid; for
    // example 3.7 becomes 3, then 2.
    DecChips(listOf("محايد", "متجنب", "مقبل"), case.p("attitude").toInt().coerceIn(0, 2)) { onCase(case.with("attitude", it.toDouble())) }
    // Tolerance is only offered when the attitude is not neutral.
    if (case.p("attitude") != 0.0) DecNumber("قدرة التحمل (0 = تلقائي)", case.p("tolerance"), { onCase(case.with("tolerance", it)) }, modifier = Modifier.fillMaxWidth())
    DecNote("المنفعة الأسية: كلما صغرت قدرة التحمل زاد أثر الخسائر الكبيرة على القرار.")
}

@Composable
fun ColumnScope.matrixToolPicksSection(r: UncertaintyResult, g: DecisionGrid) {
    DecTitle("ما يختاره كل معيار")
    // A criterion is highlighted when its pick matches the consensus; an out-of-range pick shows
    // an empty label.
    r.picks.forEach { p -> Column { Kv(p.title, g.rows.getOrNull(p.best) ?: "", p.best == r.consensus, if (p.best == r.consensus) DecGood else null); Text(p.note, color = DecMuted, fontSize = 11.5.sp) } }
}

@Composable
private fun ColumnScope.matrixToolExpectedSection(case: DecisionCase, g: DecisionGrid, r: UncertaintyResult, ev: List<Double>) {
    DecTitle(if (case.flag("cost")) "التكلفة المتوقعة" else "القيمة المتوقعة")
    // ev needs an entry for every row index.
    Bars(g.rows.mapIndexed { i, s -> s to ev[i] }, r.consensus)
    r.evpi?.let { Kv("قيمة المعلومات الكاملة (EVPI)", dn(it), true) }
    r.expectedWithPerfectInfo?.let { Kv("القيمة مع معلومات كاملة", dn(it)) }
}

@Composable
fun ColumnScope.matrixToolRegretSection(g: DecisionGrid, r: UncertaintyResult) {
    DecTitle("أكبر ندم لكل بديل")
    // A row with no regret data shows 0.0.
    val worst = g.rows.mapIndexed { i, s -> s to (r.regret.getOrNull(i)?.maxOrNull() ?: 0.0) }
    // Requires a pick keyed "regret", because first throws NoSuchElementException otherwise.
    Bars(worst, r.picks.first { it.key == "regret" }.best)
}
