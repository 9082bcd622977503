/*
 * Composable card sections for a decision-matrix tool, showing risk-attitude inputs, each
 * criterion's chosen alternative, expected values and worst regrets. Edits go out as an updated
 * DecisionCase passed to onCase, and results are read from an UncertaintyResult indexed by the
 * grid's rows.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.UncertaintyResult
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid

/** أقسام بطاقات أداة مصفوفة القرار. */

@Composable
fun ColumnScope.matrixToolAttitudeSection(case: DecisionCase, onCase: (DecisionCase) -> Unit) {
    DecTitle("الموقف من المخاطرة")
    // The stored attitude is truncated, then clamped to 0..2 so the chip index stays valid; for
    // example 3.7 becomes 3, then 2.
    DecChips(listOf("محايد", "متجنب", "مقبل"), case.p("attitude").toInt().coerceIn(0, 2)) { onCase(case.with("attitude", it)) }
    // Tolerance is only offered when the attitude is not neutral.
    if (case.p("attitude") != 0.0) DecNumber("قدرة التحمل (0 = تلقائي)", case.p("tolerance"), { onCase(case.with("tolerance", it)) }, modifier = Modifier.fillMaxWidth())
    DecNote("المنفعة الأسية: كلما صغرت قدرة التحمل زاد أثر الخسائر الكبيرة على القرار.")
}

@Composable
fun ColumnScope.matrixToolPicksSection(r: UncertaintyResult, g: DecisionGrid) {
    DecTitle("ما يختاره كل معيار")
    // A criterion is highlighted when its pick matches the consensus; an out-of-range pick shows
    // an empty label.
    r.picks.forEach { p -> Column { Kv(p.title, g.rows.getOrNull(p.best) ?: "", p.best == r.consensus, if (p.best == r.consensus) decGood else null); Text(p.note, color = decMuted, fontSize = 11.5.sp) } }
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
