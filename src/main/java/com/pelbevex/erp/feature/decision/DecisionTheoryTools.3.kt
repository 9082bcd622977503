/*
 * Renders a Bayes decision analysis as Compose UI: one card per signal showing its probability,
 * the posterior probability of each payoff-grid column, and the chosen row with its value, then a
 * block of study-value figures. Column labels and row names come from the DecisionGrid, and every
 * number comes from the BayesResult.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.BayesResult
import com.pelbevex.erp.data.model.DecisionGrid

/* ─── Bayes: posterior probabilities per signal and value of the study ─── */

@Composable
private fun ColumnScope.BayesToolContent(r: BayesResult, pay: DecisionGrid) {
    DecTitle("بعد الدراسة (الاحتمالات البعدية)")
    r.signals.forEach { s ->
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = DecSand) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Kv(s.name, "احتمالها ${dp(s.probability)}", highlight = true)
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
