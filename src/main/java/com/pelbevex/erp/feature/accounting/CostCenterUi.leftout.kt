// Left out of CostCenterUi.kt: a second version of the page and editor written against names no file declares (AccPageSkeleton, AppCard, FilterGroup, FilterChipPicker, FlagToggle, LedgerSchema, CostCenters.upsert/KINDS/displayName, ArabicDropdownField ids), and CenterCard reading fields CenterResult does not have; the page uses the file's own report, filter-sheet, list and editor helpers instead. Kept verbatim, commented out.
/*
package com.pelbevex.erp.feature.accounting

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 276-293, verbatim:
    AccFilterSheet(
        activeCount = filterCount,
        onClear = { period = FinPeriod.ThisYear; kind = "الكل"; idle = false },
    ) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FilterGroup("الفترة") {
            FilterChipPicker(options = FinPeriod.entries, selected = period, label = { it.label },
                icon = { it.icon }, onSelect = { period = it })
        }
        FilterGroup("النوع") {
            FilterChipPicker(options = listOf("الكل", "إنتاج", "إدارة"), selected = kind,
                label = { it }, onSelect = { kind = it })
        }
        FilterGroup {
            FlagToggle(label = "إظهار المراكز غير المستخدمة", icon = "📂", checked = idle,
                onToggle = { idle = it })
        }
    }

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 391-434, verbatim:
    sink.build = {
        AccPageSkeleton(
            filters = null,   // الفلاتر في الورقة أعلى الصفحة
            actions = emptyList(),
            stats = listOf(
                "إجمالي إيرادات المراكز (بعد المرتجع)" to money(totRev),
                "إجمالي التكاليف والمصروفات" to money(totCost),
                "صافي ربحية المراكز" to money(totRev - totCost),
                "معدّل التحميل" to FinFormat.percent(if (totRev != 0.0) totCost / totRev else 0.0),
                "مراكز مُمثَّلة" to shown.count { it.assigned }.toString(),
                "إبلاغ للإدارة" to "$",
            ),
            detail = shown.map { r ->
                DetailRow(
                    if (r.assigned) r.name else "🔀 ${r.name} (على مستوى الشركة)",
                    listOf(
                        "الإيرادات" to money(r.revenue),
                        "التكلفة المباشرة وغيرها" to money(r.cogs),
                        "مصروفات" to money(r.opex),
                        "صافي الربحية" to money(r.revenue - r.cogs - r.opex),
                        "هامش %" to FinFormat.percent(
                            if (r.revenue != 0.0) (r.revenue - r.cogs - r.opex) / r.revenue else 0.0,
                        ),
                        "أكثر الحسابات إسهاماً" to r.contributors.take(4)
                            .joinToString(" • ") { "${it.first} ${FinFormat.amount(it.second)}" },
                        "أكثر البنود المحرّكة" to r.drivers.take(4)
                            .joinToString(" • ") { "${it.first} ${FinFormat.amount(it.second)}" },
                        "قيود مُرحَّلة" to r.entries.toString(),
                    ),
                )
            },
            unassigned = shown.firstOrNull { !it.assigned }?.let { u ->
                MutedNote(
                    title = "🔀 مصروفات غير موزّعة على مركز — ${money(u.cogs + u.opex)}",
                    body = "أكبر الحسابات: " + u.contributors.take(5)
                        .joinToString("، ") { it.first + " " + FinFormat.amount(it.second) },
                    level = tint(Palette.Amber),
                    cta = "توزيع تلقائي على المراكز النشطة (تجريبي)",
                )
            },
            employees = emptyList(),
            prompt = "حلّل أداء مراكز التكلفة، حدّد الأعلى ربحية/تكلفة، وأخطر حالة خسارة وأسبابها.",
        )
    }

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 454-535, verbatim:
                item { SectionTitle("مراكز التكلفة — ربحيتي لكل مركز") }
                // Shown only when the filters leave no rows. The hint is told whether a search
                // query is active.
                if (shown.isEmpty()) item {
                    Text(
                        FinFormat.emptyHint(shown.isEmpty(), hasFilter = query.isNotBlank()),
                        color = TextSecondary, fontSize = 11.sp, maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Every row is computed from the same shown list used for the sink.
                items(shown) { r ->
                    val profit = r.revenue - r.cogs - r.opex
                    AppCard(padding = 10.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (r.assigned) r.name else "🔀 ${r.name} (على مستوى الشركة)",
                                fontSize = 12.sp, fontWeight = FontWeight.Black, color = TextPrimary,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(0.14f),
                            )
                            Text(
                                money(r.revenue), fontSize = 11.sp, color = TextPrimary,
                                modifier = Modifier.weight(0.12f),
                            )
                            // This column is the combined direct cost plus expenses. The next
                            // column repeats expenses alone.
                            Text(
                                money(r.cogs + r.opex), fontSize = 11.sp,
                                color = tint(CustomerPayment_Amber),
                                modifier = Modifier.weight(0.12f),
                            )
                            Text(
                                money(r.opex), fontSize = 11.sp, color = TextPrimary,
                                modifier = Modifier.weight(0.12f),
                            )
                            // Green covers zero and positive profit, and rose covers losses.
                            Text(
                                money(profit), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                color = tint(if (profit >= 0) Palette.Green else Palette.Rose),
                                modifier = Modifier.weight(0.14f),
                            )
                            // Zero revenue shows 0% instead of dividing.
                            Text(
                                FinFormat.percent(if (r.revenue != 0.0) profit / r.revenue else 0.0),
                                fontSize = 11.sp, color = TextPrimary,
                                modifier = Modifier.weight(0.12f),
                            )
                            // Shows only the single largest contributor, or a dash when the list
                            // is empty.
                            Text(
                                r.contributors.firstOrNull()?.let { "${it.first} ${FinFormat.amount(it.second)}" }
                                    ?: "—",
                                fontSize = 10.sp, color = TextSecondary, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(0.16f),
                            )
                            Text(
                                r.drivers.firstOrNull()?.let { "${it.first} ${FinFormat.amount(it.second)}" }
                                    ?: "—",
                                fontSize = 10.sp, color = AccentDeep, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(0.16f),
                            )
                            // Status priority: the unassigned row is always flagged for review in
                            // amber before profit is checked. Assigned centers are rose when at a
                            // loss and green otherwise.
                            Text(
                                if (r.assigned) "مُتابَع" else "مراجعة",
                                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                color = tint(
                                    when {
                                        !r.assigned -> CustomerPayment_Amber
                                        profit < 0 -> Palette.Rose
                                        else -> Palette.Green
                                    },
                                ),
                                modifier = Modifier.weight(0.10f),
                            )
                        }
                    }
                }

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 744-747, verbatim:
 * Renders an expandable summary card for one cost center. CenterCard shows an icon, name, subtitle
 * and total, and toggles a breakdown when the card is tapped. The breakdown is built from CcRow
 * label/value lines that share one layout. The "kind" string selects the icon and subtitle, and
 * everything else displayed is read straight from a CenterResult.

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 766-805, verbatim:
internal fun CenterCard(r: CenterResult, kind: String) {
    // The expanded flag lives only in this composition, so each card opens independently and
    // starts collapsed.
    var open by remember { mutableStateOf(false) }
    // The whole card is the tap target, and each tap flips open.
    PurchaseCard(onClick = { open = !open }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only the exact string "capacity" gets the factory icon; any other kind, including an
            // unexpected value, falls back to the support icon.
            Icon(if (kind == "capacity") Icons.Outlined.Factory else Icons.Outlined.Support, null, tint = purchasePrimary, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(r.name, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold, color = purchaseInk, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A capacity center's subtitle also appends r.deptsCount; other kinds show a
                // single fixed label with no count.
                Text(if (kind == "capacity") t("production_capacity_cc") + " · " + t("depts_label") + ": " + r.deptsCount else t("operational_cc"), fontSize = 11.sp, color = purchaseMuted, fontWeight = FontWeight.Bold)
            }
            Text(money(r.total), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = purchasePrimary)
        }
        // The breakdown grows and shrinks vertically instead of appearing abruptly, which keeps
        // the cards below from jumping.
        AnimatedVisibility(open, enter = expandVertically(), exit = shrinkVertically()) {
            Column(Modifier.padding(top = 10.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                HorizontalDivider(color = purchaseLine)
                CcRow(t("cc_direct_wages"), r.wages)
                CcRow(t("cc_benefits"), r.benefits)
                CcRow(t("labor_cost"), r.labor, strong = true)
                CcRow(t("raw_material_mfg"), r.raw)
                CcRow(t("mfg_overhead"), r.overhead)
                CcRow(t("total_cost"), r.total, strong = true, tint = purchasePrimary)
                CcRow(t("units_produced"), r.units)
                CcRow(t("cost_per_unit"), r.perUnit, strong = true)
                CcRow(t("depts_label"), r.deptsCount)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The arrow points up while the card is open. Modifier.align with a horizontal alignment
        // compiles only inside a ColumnScope, so PurchaseCard's content lambda is column-scoped.
        Icon(if (open) Icons.Outlined.KeyboardArrowUp else Icons.Outlined.KeyboardArrowDown, null, tint = purchaseMuted, modifier = Modifier.size(18.dp).align(Alignment.CenterHorizontally))
    }

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 917-921, verbatim:
    // A non-null value means the sheet is shown. Every path that closes the sheet sets this back
    // to null.
    var editing by remember { mutableStateOf<CostCenter?>(null) }
    // سبب رفض الحفظ
    var problem by remember { mutableStateOf<String?>(null) }

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 944-957, verbatim:
        // Tapping clears any earlier error before opening the sheet, so a stale message never
        // shows for a different center.
        items(CostCenters.centers) { center ->
            androidx.compose.material3.TextButton(
                onClick = {
                    problem = null
                    editing = center
                },
            ) { Text("${center.name} (${center.code})") }
        }
        // Suggestions are plain text with no click action.
        items(suggested) { code ->
            Text(code, style = MaterialTheme.typography.bodyMedium)
        }

// ---- CostCenterUi.kt as merged from the first commit's pieces, lines 979-1091, verbatim:
            // The center whose code equals LedgerSchema.ACB_TAG_CENTER gets a read-only name with
            // an explanatory suffix and the parent-release button further down.
            val acbLocked = c.code == com.pelbevex.erp.data.LedgerSchema.ACB_TAG_CENTER
            // The name is editable only when the code is absent from the saved list and is not
            // that special code.
            val nameLocked = !codeIsNew || acbLocked
            Text(
                "رمز ${CostCenters.displayName(c.code).ifBlank { c.code }} (${c.code})",
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
            )
            if (nameLocked) {
                // الاسم يُعرض للقراءة فقط
                Text(
                    if (acbLocked) "$name — مُقيَّد: مفتاح ترميم الأصول الافتراضية"
                        else name,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold,
                )
            } else {
                CcField("الاسم", name) { name = it }
            }
            Text("التصنيف", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // There is one chip per entry in CostCenters.KINDS. Selection uses equality, so a
                // saved kind outside that list leaves no chip selected.
                CostCenters.KINDS.forEach { k ->
                    androidx.compose.material3.FilterChip(selected = kind == k, onClick = { kind = k }, label = { Text(k) })
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Checkbox(checked = active, onCheckedChange = { active = it })
                Text("مفعّل (غير المفعّل لا يظهر في الشريط ويبقى محفوظاً)", style = MaterialTheme.typography.bodyMedium)
            }
            // This is recomputed on every recomposition from the trimmed draft name against all
            // other saved centers, so the warning follows typing.
            if (nameTaken) Text(
                "الاسم مكرر على مركز محفوظ — اختر اسماً مغايراً لئلا تلتبس المراكز",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
            )
            // A null or blank parent reads as a root center. The non-blank branch can assert
            // parent non-null because isNullOrBlank returned false.
            Text(
                if (parent.isNullOrBlank()) "المركز الأساسي (يُنشئ مراكز عليه)"
                    else "مركز داعم — فرعي تحت: ${CostCenters.displayName(parent!!).ifBlank { parent.orEmpty() }}",
                style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold,
            )
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This chip is selected only for null, so a blank parent string leaves no chip
                // selected even though the label above treats it as a root.
                androidx.compose.material3.FilterChip(
                    selected = parent == null,
                    onClick = { parent = null },
                    label = { Text("بلا أب (أساسي)") },
                )
                // Candidate parents are active root centers other than the one being edited, so
                // this picker only ever offers a parent with no parent of its own.
                centers
                    .filter { it.active && it.code != c.code && it.parent == null }
                    .forEach { p ->
                        val centerProse = "\u0645\u0631\u0643\u0632"
                        androidx.compose.material3.FilterChip(
                            selected = parent == p.code,
                            onClick = { parent = p.code },
                            label = { Text("$centerProse ${CostCenters.displayName(p.code).ifBlank { p.code }}") },
                        )
                    }
            }
            val parentLocked = c.code == com.pelbevex.erp.data.LedgerSchema.ACB_TAG_CENTER
            // This button is shown only for the special center while it has a parent. It clears
            // the draft only; nothing is stored until the save button is pressed.
            if (parentLocked && parent != null) androidx.compose.material3.Button(
                onClick = { parent = null },
            ) { Text("فك تموضع الأصل الافتراضي (يعود أساسياً)") }
            androidx.compose.material3.Button(
                onClick = {
                    val newName = name.trim()
                    when {
                        // A blank name is checked before the duplicate name. Either check sets
                        // problem and skips the save.
                        newName.isBlank() -> problem = "الاسم مطلوب — لا يُحفظ رمز بلا اسم"
                        nameTaken -> problem = "الاسم مكرر على مركز محفوظ — غيّر الاسم"
                        else -> scope.launch {
                            // sortOrder is carried over from the saved center unchanged; the other
                            // fields come from the drafts.
                            val saved = CostCenters.upsert(graph, tenant, CostCenter(
                                code = c.code, name = newName, kind = kind, parent = parent,
                                sortOrder = c.sortOrder, active = active,
                            ))
                            // A null result from upsert counts as a rejected save, so the sheet
                            // stays open with this message.
                            if (saved == null) problem = "تعذّر الحفظ (جدية/أب غير صالح)"
                            else {
                                problem = null
                                editing = null
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("حفظ") }
            // This message is set by validation, a failed save, or left over from an earlier
            // attempt.
            problem?.let { msg ->
                Text(
                    msg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

*/
