/*
 * Draws the Compose editor for a TOPSIS decision case and a small saved state of what-if grids.
 * TopsisTool runs DecisionRunner.topsis on the case, shows the verdict, then offers editors whose
 * callbacks build a new case and pass it out through onCase. ToolContext supplies the other method
 * cases, which CompanyFill and the AHP weight button read to copy data into this case. DecideState
 * is Parcelable and keeps per-matrix grid overrides by name.
 */
package com.pelbevex.erp.feature.decision

import android.os.Parcelable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.decision.AhpResult
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.decision.TopsisResult
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid
import kotlin.math.roundToInt
import kotlinx.parcelize.Parcelize

/** Context passed to every tool composable. */
data class ToolContext(
    val all: List<DecisionCase>,
    val cash: Double,
    val notify: (String) -> Unit,
    /** Another method's case by name (e.g. "Ahp"), for cross-tool references. */
    val other: (String) -> DecisionCase?
)

/** A method-specific composable that edits one [DecisionCase]. */
typealias DecisionToolFn = @Composable (DecisionCase, (DecisionCase) -> Unit, ToolContext) -> Unit

@Composable
fun CompanyFill(ctx: ToolContext, method: String, onCase: (DecisionCase) -> Unit) {
    // Draws nothing when the context has no case for this method.
    val dc = ctx.other(method) ?: return
    // Keyed on dc, so the company grid is rebuilt only when that case changes; a null grid also
    // hides the button.
    val grid = remember(dc) { DecisionRunner.fromCompany(dc, ctx.all, ctx.cash) } ?: return
    OutlinedButton(
        onClick = {
            onCase(dc.withGrid(grid))
            ctx.notify("طُبّقت بيانات الشركة الحقيقية.")
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp)
    ) { outlinedButtonLabel() }
    // Reached only when the button is drawn, because both early returns come before it.
    decRule()
}

/** Read-only run header: the routing verdict plus validation problems. */
@Composable
fun RunHeader(verdict: DecisionVerdict, problems: List<String>) {
    DecCard {
        Text(
            verdict.headline, color = decVerdictColor(verdict.headline), fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Spacer(Modifier.height(5.dp))
        Text(verdict.advice, color = decInk, fontSize = 12.sp)
        if (problems.isNotEmpty()) {
            decRule()
            problems.forEach { p ->
                Text("•  $p", color = decRed, fontSize = 12.sp, modifier = Modifier.padding(top = 3.dp))
            }
        }
        if (verdict.remarks.isNotEmpty()) {
            decRule()
            verdict.remarks.forEach { r ->
                Text("•  $r", color = decMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp))
            }
        }
    }
}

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
            ) { outlinedButtonLabel() }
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
        decimals = 2,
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
                Text(c, color = decInk, fontSize = 13.sp, modifier = Modifier.weight(1f))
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
        TopsisResults(
            result,
            grid
        )
    }
}

// ─── Tool: Hybrid (AHP weights → TOPSIS) ───────────────────────────────
@Parcelize
internal class DecideState(val whatIf: Map<String, DecisionGrid> = emptyMap(), val cheated: Boolean = false) :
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
