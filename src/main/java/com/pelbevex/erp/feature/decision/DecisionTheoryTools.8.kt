/*
 * Renders the body of an AHP result card in Compose, including the weights, the consistency
 * figures and two follow-up actions. The correction button hands an edited copy of the current
 * case back through onCase. The Topsis button builds a Topsis case that uses the AHP criteria and
 * weights, then passes it to ctx.open.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.decision.AhpResult
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionCatalog
import com.pelbevex.erp.data.model.DecisionGrid
import kotlin.math.roundToInt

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
