/*
 * Renders an editor for cost centers. It lists the saved centers from CostCenters, followed by
 * codes that appear in journal lines but are not saved yet, ranked by how often they occur.
 * Tapping a saved center stores it in editing state, which opens a bottom sheet holding local
 * drafts of its name, kind, parent and active flag. Saving checks the name locally, then calls
 * CostCenters.upsert in a coroutine. A null result keeps the sheet open with an error, while
 * success clears the error and closes the sheet.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.CostCenter
import com.pelbevex.erp.data.CostCenters
import kotlinx.coroutines.launch

/** محرر الرموز (إدارة مالية): عرض + تصنيف + تعديل بالنقر + إضافة + اقتراحات من القيود. */
@Composable
private fun CentersEditor(
    graph: AppGraph,
    tenant: String,
    journals: List<com.pelbevex.erp.data.model.JournalEntry>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value means the sheet is shown. Every path that closes the sheet sets this back
    // to null.
    var editing by remember { mutableStateOf<CostCenter?>(null) }
    // سبب رفض الحفظ
    var problem by remember { mutableStateOf<String?>(null) }
    val centers = CostCenters.centers

    // اقتراحات الإضافة = رموز وردت في القيود وليست ضمن المحفوظة، الأكثر وروداً أولاً
    val suggested = remember(journals, centers) {
        // Codes are trimmed before counting, so " X" and "X" count as one code. Blanks, the
        // general label and already saved codes are dropped. Example: journal codes A, A, B with B
        // saved give [A]. Ties keep their first-seen order because sortedByDescending is stable,
        // and at most 8 codes are kept.
        journals.flatMap { j -> j.lines.map { it.costCenter.trim() } }
            .filter { it.isNotBlank() && it != "عام" && !CostCenters.isCenter(it) }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .take(8)
            .map { it.key }
    }

    // The 96dp bottom padding leaves empty room below the last row.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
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
    }

    // نافذة تعديل الرمز (تصنيف + تفعيل)
    editing?.let { c ->
        val codeIsNew = CostCenters.centers.none { it.code == c.code }
        // These drafts are keyed on c, so opening a different center resets all four to its saved
        // values.
        var name by remember(c) { mutableStateOf(c.name) }
        var kind by remember(c) { mutableStateOf(c.kind) }
        var parent by remember(c) { mutableStateOf(c.parent) }
        var active by remember(c) { mutableStateOf(c.active) }
        // اسم مكرر على مركز محفوظ آخر
        val nameTaken = CostCenters.centers.any { it.code != c.code && it.name == name.trim() }
        // Dismissing only clears editing. The problem message keeps its value until the next list
        // tap or save.
        ModalBottomSheet(
            onDismissRequest = { editing = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
            containerColor = Color.White,
        ) {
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
        }
    }
}
