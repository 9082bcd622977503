/*
 * Composables for the pairwise-comparison (AHP) criteria editor. Neither function changes state
 * itself. Each builds a new DecisionGrid and passes it up through onCase as the "pair" entry of a
 * copied DecisionCase. The grid stays square, with row i and column i naming the same criterion.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid
import kotlin.math.roundToInt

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
    Text(headline, color = decInk, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // A range of -8..8 with 15 inner steps gives 17 stops one unit apart, and roundToInt snaps the
    // thumb to these integers.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Criterion j is labelled on the low end of the slider and criterion i on the high end.
        Text(names[j], color = decMuted, fontSize = 11.sp, maxLines = 1,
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
        Text(names[i], color = decMuted, fontSize = 11.sp, maxLines = 1,
            modifier = Modifier.width(70.dp))
    }
}
