/*
 * Renders the decision-matrix tool, where every edit builds an updated DecisionCase through with()
 * and hands it out through onCase instead of changing state here. The runner result is recomputed
 * from whichever case comes back in, and it feeds the header, the column highlights and the result
 * cards.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.decision.DecisionVerdict
import com.pelbevex.erp.data.model.DecisionCase
import kotlin.math.roundToInt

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
        decimals = 2, highlightCols = run.result?.consensus)
    if (case.flag("useProb")) {
        val pr = case.g("prob").alignedTo(g.cols, "0")
        LineEditor("احتمال كل حالة", g.cols, pr, { onCase(case.with("prob", it)) },
            "مجموعها 1 (مثلًا 0.3 و0.5 و0.2).")
        DecCard {
            MatrixProbabilityCardContent(case, onCase)
        }
    }
    // The result cards depend on a result, but the header above still shows problems when there is
    // none.
    val r = run.result ?: return
    DecCard {
        MatrixCriteriaCardContent(r, g)
    }
    // The expected-value card appears only when the result carries an expected value.
    r.expected?.let { ev ->
        DecCard {
            MatrixExpectedValueCardContent(case, g, r, ev)
        }
    }
    DecCard {
        MatrixSummaryCardContent(g, r)
    }
}
