/*
 * Renders a bottom-sheet form for creating or editing one cost center: its name, kind, parent and
 * active flag. Field edits are written into MutableStates owned by the caller, while start
 * supplies the code, which the form never edits. On save, the edited copy is merged into the full
 * CostCenters.centers list, and that list goes to save along with the scope, context, graph,
 * tenant and problem state. Then editing is cleared. The caller computes clash, which both marks
 * the name field as an error and disables saving.
 */
package com.pelbevex.erp.feature.accounting

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.CostCenter
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.costCenterKinds
import com.pelbevex.erp.feature.purchases.purchaseInk
import kotlinx.coroutines.CoroutineScope

// Content of the cost-center editor's bottom sheet; the edited values live in the caller's states.
@Composable
private fun EditorSheet(
    start: CostCenter,
    isNew: Boolean,
    graph: AppGraph,
    tenant: String,
    clash: Boolean,
    nameState: MutableState<String>,
    activeState: MutableState<Boolean>,
    kindState: MutableState<String>,
    parentState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    problem: MutableState<String>,
    editing: MutableState<CostCenter?>,
) {
    // Delegating to the caller's states means every edit is written straight back to the caller,
    // which reads them outside this composable.
    var name by nameState
    var kind by kindState
    var parent by parentState
    var active by activeState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The code shown in the title comes from start in both cases.
        Text(
            text = if (isNew) "مركز جديد ${start.code}" else "المركز ${start.code}",
            color = purchaseInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
        )

        // Input is cut to 60 characters. When both notes could apply, the clash message takes
        // priority over the note for existing centers.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("اسم المركز") },
            supportingText = if (clash) {
                { Text("يوجد مركز بهذا الاسم") }
            } else if (!isNew) {
                { Text("لا يمكن تغيير رمز المركز") }
            } else null,
            isError = clash,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )

        FilterPart("النوع") {
            FilterChoices(costCenterKinds, kind) { kind = it }
        }

        FilterPart("تابع لمركز") {
            var parentChoice = "لا شيء"
            // The center being edited and inactive centers are left out, so a center cannot pick
            // itself as its parent. The first option stands for having no parent.
            var options = listOf("لا شيء") + CostCenters.centers
                .filter { it.code != start.code && it.active }
                .map { it.name }
            // A stored parent code is turned back into a display name so the matching chip shows
            // as selected.
            if (parent.isNotBlank())
                parentChoice = CostCenters.nameOf(parent)
            FilterChoices(options, parentChoice) {
                // The chosen name is mapped back to the code of the first center with that name. A
                // blank code means no parent.
                parent = if (it == "لا شيء") ""
                else CostCenters.centers.first { c -> c.name == it }.code
            }
        }

        // The active switch is only offered for existing centers
        if (!isNew) {
            FilterSwitch("نشط (يظهر في السندات والقيود)", active) { active = it }
        }

        // The name is trimmed only here. For example, "  Sales " is saved as "Sales". A new center
        // is appended to the list, while an existing one replaces the entry whose code matches.
        Button(
            onClick = {
                val updated = start.copy(
                    name = name.trim(), kind = kind, parent = parent, active = active,
                )
                val next = if (isNew) CostCenters.centers + updated
                else CostCenters.centers.map { if (it.code == updated.code) updated else it }
                save(scope, context, graph, tenant, problem, next)
                editing.value = null
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = name.isNotBlank() && !clash,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("حفظ")
        }
    }
}
