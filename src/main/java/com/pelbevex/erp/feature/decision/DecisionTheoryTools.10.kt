/*
 * Renders decision-theory results: a private TOPSIS view draws ranked closeness bars, and
 * GamesTool edits a two-player payoff game. GamesTool re-solves the game through DecisionRunner
 * when the case changes, sends every edit back through onCase, and shows optimal mixes only for
 * zero-sum games that have a result.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.decision.GameResult
import com.pelbevex.erp.data.decision.TopsisResult
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid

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
            Text("المنافس", color = decMuted, fontSize = 12.sp)
            Bars(a.cols.mapIndexed { i, n -> n to (r.colMix.getOrNull(i) ?: 0.0) }) { dp(it) }
            Figures(listOf(
                "قيمة اللعبة" to dn(r.value),
                "نقطة سرج" to if (r.saddle != null) "نعم" else "لا"
            ))
        }
    }
}
