// Left out of DecisionTheoryTools.kt: blocks written against names no file declares (TreeCanvas and BayesResult fields, DecSeg/DecNumField/DecPill/DecGhostButton/buildDecText with data.repository.AppTheme, DecisionRunner.fromCompany, verdict.advice/remarks) and the repeated RunHeader/CompanyFill/ToolContext; the tools use the file's own TreeNode, BayesToolContent and the single copies. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.decision

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 166-172, verbatim:
        TreeCanvas(r.tree)
            Text("P(${r.best} | إشارة سلبية) = ${fmt(r.pPositive)}", fontWeight = FontWeight.Bold)
            Text("P(${r.best} | إشارة إيجابية) = ${fmt(r.pNegative)}", fontWeight = FontWeight.Bold)
            Text("فائدة المعلومة المثالية = ${fmt(r.evpi)}")
            Text("قيمة المعلومة المتوقعة = ${fmt(r.evsi)}")
            ValueText("فائدة معلومتك", r.formData - r.bestQuality, r.formData - r.bestQuality)
            if (r.recommendation.isNotEmpty()) Text(r.recommendation, color = Color(0xFF047857))

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 237-266, verbatim:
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

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 301-352, verbatim:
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

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 705-712, verbatim:
/** Context passed to every tool composable. */
data class ToolContext(
    val all: List<DecisionCase>,
    val cash: Double,
    val notify: (String) -> Unit,
    /** Another method's case by name (e.g. "Ahp"), for cross-tool references. */
    val other: (String) -> DecisionCase?
)

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 717-734, verbatim:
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

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 736-759, verbatim:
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

// ---- DecisionTheoryTools.kt as merged from the first commit's pieces, lines 847-850, verbatim:
        TopsisResults(
            result,
            grid
        )

*/
