/*
 * Edits a decision tree stored as the "nodes" grid of a DecisionCase, where each row holds a
 * parent row index, a kind (0 decision, 1 event, 2 end), a probability and a cash amount. Every
 * edit builds a new grid and passes a new case up through onCase. The view changes only when the
 * caller feeds that updated case back in, since all rows are read from dc. The tree is solved by
 * DecisionRunner.tree once per case, and its per-node values and chosen branches are drawn beside
 * rows listed depth-first with indentation. Deleting a node removes its whole subtree and
 * renumbers the parent links of the rows that stay.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.decision.DecisionRunner
import com.pelbevex.erp.data.model.DecisionCase
import com.pelbevex.erp.data.model.DecisionGrid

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

    fun update(gg: DecisionGrid) = onCase(dc.with("nodes", gg))

    fun remove(i: Int) {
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
            texts = keep.map { old ->
                val newParent = map[g.num(old, 0).toInt()] ?: -1
                // Only the four known columns are rebuilt for each kept row.
                listOf(DecisionGrid.numText(newParent), g.text(old, 1), g.text(old, 2), g.text(old, 3))
            },
        )
        update(ng)
    }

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
            // العقدة كصف: اختيار النوع + رمزه + النقد/الاحتمال
            DecCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    DecSeg(listOf("قرار ◻", "حدث ●", "نهاية ◀"), kind, { k ->
                        val delta = if (k == 0) 0.0 else if (k == 1) g.num(i, 3) else 0.0
                        update(g.withCell(i, 1, decCellText(k)).withCell(i, 3, delta.decNum()))
                    }, Modifier.weight(2f))
                    // الاحتمال يظهر فقط حيث يكون له معنى: افرع حدثٍ قائمة
                    if (parentKind == 1) {
                        DecNumField(g.num(i, 2), { v -> update(g.withCell(i, 2, v.decNum())) },
                            label = "ح", modifier = Modifier.weight(1f))
                    } else {
                        Text("—", color = MaterialTheme.colorScheme.outline)
                    }
                    DecNumField(g.num(i, 3), { v -> update(g.withCell(i, 3, v.decNum())) },
                        label = "النقد", modifier = Modifier.weight(1.3f))
                    Text(when (kind) { 0 -> "◻"; 1 -> "●"; else -> "◀" },
                        style = MaterialTheme.typography.bodyLarge, modifier = Modifier.padding(horizontal = 2.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(buildDecText {
                        span("${treeLabel(parent)} ⇠ ", com.pelbevex.erp.data.repository.AppTheme.IceBlue, bold = true)
                        span(when (kind) { 0 -> "قرار ⇜ تختار فيه"; 1 -> "حدث ⇜ بالاحتمالات"; else -> "نتيجة نهائية" })
                    }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.weight(1f))
                    if (chosen) DecPill("الأمثل", good = true)
                    // Values are keyed by the row index as text; a row the solver gave no value
                    // shows nothing here.
                    values[i.toString()]?.let { v ->
                        Text(v.asMoney(), style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 6.dp))
                    }
                    IconButton(onClick = {
                        // الحذف يحمل معه كل الذريّة — لا عقد يتيمة
                        remove(i)
                    }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.Delete, null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.error)
                    }
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(start = 20.dp)) {
                // A new child gets probability 0 under an event row and 1 under any other kind,
                // and its cash starts at 0.
                DecGhostButton("+ ابنة", { update(g.appendRow(listOf(i, 0, if (g.num(i, 1) == 1.0) 0.0 else 1.0, 0.0))) }, compact = true)
                DecGhostButton("+ حدث تحتها", { update(g.appendRow(listOf(i, 1, 1.0, 0.0))) }, compact = true)
                // Same probability rule as the first button, with kind 2 for an end node.
                DecGhostButton("+ فرع بالتكلفة", { update(g.appendRow(listOf(i, 2, if (g.num(i, 1) == 1.0) 0.0 else 1.0, 0.0))) }, compact = true)
            }
        }
    }

    res?.let { r ->
        if (r.profile.isNotEmpty()) {
            DecCard {
                DecTitle("ملف المخاطرة للمسار الأفضل")
                // Each profile entry pairs an outcome value with a probability; the label is built
                // from the value and the bar data is the probability.
                Bars(
                    data = r.profile.map { (v, p) -> v.dn().toString() to p },
                    valueText = { it.dp() },
                )
            }
        }
    }

    DecNote("◼ قرار تختار فيه، ● حدث بالاحتمالات (مجموعها 1)، ◀ نتيجة. النقد سالب للتكلفة وموجب للعائد ويُجمع على طول المسار.")
}

/**
 * Maps -1 to the root label and 0, 1 and 2 to the decision, event and end labels; any other value
 * gives an empty string. It is called with a parent row index.
 */
private fun treeLabel(i: Int): String = when (i) {
    -1 -> "الجذر"; 0 -> "قرار"; 1 -> "حدث"; 2 -> "نهاية"; else -> ""
}
