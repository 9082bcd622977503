/*
 * Builds the cost-center editor as rows of a lazy list and saves centers in the background. The
 * rows read the shared CostCenters state (centers, canEdit) each time the content runs. Save
 * failures come back through the problem state, which the list shows as its first row. A
 * suggestion chip or the add button puts a new CostCenter with the next code into the editing
 * state. Small accessors read and write the edit dialog's field states.
 */
package com.pelbevex.erp.feature.accounting

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.CostCenter
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saves the centers with the current rules; clears [problem] on success or
 * stores the failure message in it.
 */
private fun saveCenters(
    scope: CoroutineScope,
    ctx: Context,
    graph: AppGraph,
    tenant: String,
    problem: MutableState<String?>,
    list: List<CostCenter>,
) {
    // The save runs in a coroutine on the given scope, so this returns at once and problem changes
    // only when the result arrives.
    scope.launch {
        CostCenters.save(ctx, graph, tenant, list, CostCenters.rules).fold(
            onSuccess = { problem.value = null },
            onFailure = { problem.value = it.message ?: "تعذر الحفظ." },
        )
    }
}

/**
 * The editor's list: the save problem, the header, suggested names, the
 * centers sorted active first, and the add button.
 */
private fun LazyListScope.CentersLazyContent(
    suggested: List<String>,
    problem: MutableState<String?>,
    editing: MutableState<CostCenter?>,
) {
    // The problem is read once here, outside any item, so the message row appears or disappears
    // when the next save result is stored.
    val s = problem.value
    if (s != null) {
        // Fixed keys stay distinct from center rows, which are keyed with an "m-" prefix so no
        // code can collide with them.
        item(key = "p") {
            Text(s, color = OutColor, fontSize = 12.5.sp)
        }
    }
    item(key = "head") { CenterHeader() }

    // Suggested names with no center yet; one tap starts a new center with
    // that name.
    if (CostCenters.canEdit && suggested.isNotEmpty()) {
        item(key = "suggest") {
            PurchaseCard {
                Text(
                    "من القيود: أسماء لم تُضف مراكز بعد", color = PurchaseInk, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    suggested.forEach { name ->
                        val onClick = remember(name) {
                            {
                                setEditing(editing, CostCenter(CostCenters.nextCode(), name, "قسم بيع"))
                            }
                        }
                        AssistChip(onClick = onClick, label = { Text("+ $name") })
                    }
                }
            }
        }
    }

    // The empty message is added alongside the header and suggestions, and the add button still
    // follows it when editing is allowed.
    if (CostCenters.centers.isEmpty()) {
        item(key = "empty") {
            CenterEmptyText()
        }
    }

    // Active centers sort first because false orders before true, then by code within each group,
    // so an inactive center never precedes an active one even with a lower code.
    val list = CostCenters.centers.sortedWith(compareBy({ !it.active }, { it.code }))
    items(
        list,
        key = { "m-${it.code}" },
    ) { center ->
        CenterItem(center, editing)
    }

    if (CostCenters.canEdit) {
        item(key = "add") {
            // Unlike the suggestion chips, this starts the new center with an empty name and a
            // different default kind.
            val onClick = remember {
                { setEditing(editing, CostCenter(CostCenters.nextCode(), "", "إدارة")) }
            }
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                CenterAddLabel()
            }
        }
    }
}

// Accessors for the edit dialog's field state.
private fun readName(name: MutableState<String>): String = name.value

private fun writeName(name: MutableState<String>, s: String) {
    // Assigning the value notifies every composable that read this state, so the dialog field
    // redraws.
    name.value = s
}

private fun readKind(kind: MutableState<String>): String = kind.value

private fun writeKind(kind: MutableState<String>, s: String) {
    kind.value = s
}

private fun readParent(parent: MutableState<String>): String = parent.value

private fun writeParent(parent: MutableState<String>, s: String) {
    parent.value = s
}

private fun readActive(active: MutableState<Boolean>): Boolean = active.value

/**
 * The active flag is a Boolean state, unlike the three text fields above.
 */
private fun writeActive(active: MutableState<Boolean>, v: Boolean) {
    active.value = v
}
