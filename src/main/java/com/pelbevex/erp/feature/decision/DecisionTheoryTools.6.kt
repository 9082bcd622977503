/*
 * Builds the AHP pairwise-comparison screen and snaps stored comparison ratios to Saaty steps by
 * log distance. AhpTool runs the AHP calculation on the case, shows criteria as chips with an add
 * button, then one card per criterion pair and, when present, a result card. Edits never change
 * the case in place; each builds a new DecisionCase and hands it to onCase, so the caller owns the
 * state and triggers recomposition.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.decision.Ahp
import com.pelbevex.erp.data.decision.AhpResult
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid
import kotlin.math.abs
import kotlin.math.ln

/** Removes row i from the tree grid. */
private fun treeToolRemoveAt(i: Int, g: DecisionGrid, onCase: (DecisionCase) -> Unit, dc: DecisionCase) =
    treeToolRemove(g, onCase, dc, i)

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
                    color = decSand
                ) {
                    ahpToolItemContent(s, onCase, dc, g, i, names)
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
            ahpToolStepCell(step, names, i1, j, onCase, dc, g, this)
        }
    }
    // With no result the screen stops after the comparison cards.
    val r = run.result as AhpResult? ?: return
    DecCard {
        ahpToolResultCell(names, r, ctx, onCase, dc, g, this)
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
