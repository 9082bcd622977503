/*
 * Lets a user link each cost operation to an active cost center and save those links. LinksEditor
 * copies the stored rules into local state, edits that copy through one dropdown and one remove
 * button per operation, and compares the copy with the stored rules to decide whether saving is
 * allowed. Saving runs CostCenters.setRules in a coroutine and then shows either the returned
 * error text or a saved label.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.CostOperation
import kotlinx.coroutines.launch

/**
 * Takes graph and tenant only to pass them to setRules; everything displayed comes from
 * CostCenters.
 */
@Composable
private fun LinksEditor(graph: AppGraph, tenant: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // operation -> costCenterId being edited; reset whenever the stored rules change
    var links by remember(CostCenters.rules) {
        mutableStateOf(CostCenters.rules)
    }
    // Holds the last error string returned by setRules; while it is null, no error item is added
    // to the list.
    var problem by remember { mutableStateOf<String?>(null) }
    // Set only after a successful save; the button label reads it together with dirty.
    var saved by remember { mutableStateOf(false) }
    // Compares the maps by content, so undoing an edit turns saving off again. For example, with
    // rules {A→c1}, picking c2 for A and then c1 again makes links equal rules, so dirty is false
    // and the button is disabled.
    val dirty = links != CostCenters.rules

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "head") {
            Text(
                "اختر مركز تكلفة لكل عملية لإظهار التحليل بالمركز في تقارير الأرباح والخسائر. يمكن ترك عملية بلا مركز.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.5.sp,
            )
        }
        // The operations are still listed below when there are no active centers, but their
        // dropdowns are disabled by the enabled check.
        if (CostCenters.active.isEmpty()) {
            item(key = "none") {
                Text(
                    "أضف مراكز أولاً من تبويب «المراكز».",
                    color = outColor,
                    fontSize = 12.5.sp,
                )
            }
        }
        // Keying rows by the enum name ties each row to its operation across recompositions.
        items(CostOperation.entries, key = { it.name }) { op ->
            val centers = CostCenters.active
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    op.labelAr,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Selecting adds or replaces the entry for op, because adding a pair to a map
                // overwrites an existing key.
                ArabicDropdownField(
                    options = centers,
                    selected = centers.firstOrNull { it.id == links[op] },
                    label = { it.name },
                    onSelect = { links = links + (op to it.id) },
                    placeholder = "بدون مركز",
                    enabled = CostCenters.canEdit && centers.isNotEmpty(),
                )
                // Only linked operations get a remove button, and pressing it deletes the key from
                // the local copy.
                if (links[op] != null) {
                    TextButton(
                        onClick = { saved = false; links = links - op },
                        enabled = CostCenters.canEdit,
                    ) { Text("إزالة الربط") }
                }
            }
        }
        problem?.let {
            item(key = "p") {
                Text(
                    it,
                    color = outColor,
                    fontSize = 12.5.sp,
                )
            }
        }
        // Only editors get a save button; other users still see the rows, with their fields
        // disabled.
        if (CostCenters.canEdit) {
            item(key = "save") {
                Button(
                    onClick = {
                        scope.launch {
                            // Sends the whole edited map. A non-null return is treated as an error
                            // message and shown, while null counts as success and clears any
                            // earlier error.
                            val err = CostCenters.setRules(context, graph, tenant, links)
                            if (err != null) problem = err else {
                                saved = true
                                problem = null
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = dirty,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // Shows the saved text only while saved is set and no edit has made links
                    // differ from the stored rules.
                    Text(
                        if (saved && !dirty) "تم الحفظ" else "حفظ الربط",
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}
