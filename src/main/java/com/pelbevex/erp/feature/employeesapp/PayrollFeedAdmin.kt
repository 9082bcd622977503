/*
 * The month's payroll feed of the employees app (GET /api/v1/employees-app/payroll-feed?month=):
 * each employee's deductions and additions worked out from attendance, violations, loans and
 * expenses, listed for the chosen month. The HR payroll page reads the same feed for its
 * estimated lines.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseMuted
import org.json.JSONObject

/**
 * The month field starts at YearMonth.now(), whose toString is already in the yyyy-MM form the
 * endpoint expects.
 */
@Composable
fun PayrollFeedAdmin(graph: AppGraph) {
    val month = remember { mutableStateOf(java.time.YearMonth.now().toString()) }
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Keyed on the typed text, so each edit cancels any fetch still running and starts a new one.
    LaunchedEffect(month.value) {
        // Half-typed input fails this shape check and sends no request, so the rows and error of
        // the last valid month stay on screen.
        if (!Regex("""\d{4}-\d{2}""").matches(month.value)) return@LaunchedEffect
        // A body without a "rows" array gives an empty list. A failure clears the rows so they are
        // not shown beside the error.
        runCatching { graph.apiClient.get("/api/v1/employees-app/payroll-feed?month=${month.value}").body }
            .onSuccess { b -> rows.value = b.optJSONArray("rows")?.list().orEmpty(); problem.value = null }
            .onFailure { rows.value = emptyList(); problem.value = serverMessage(it) }
    }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item("month") {
            // take(7) caps the input at the length of yyyy-MM.
            OutlinedTextField(month.value, { month.value = it.take(7) }, Modifier.fillMaxWidth(), label = { Text("الشهر yyyy-MM") }, singleLine = true)
            problem.value?.let { Text(it, color = Bad, fontSize = 12.sp) }
            // The empty note shows only when there is no error, so a failed month shows the error
            // alone.
            if (rows.value.isEmpty() && problem.value == null) Text("لا توجد حركات لهذا الشهر.", color = purchaseMuted, fontSize = 12.sp)
        }
        // The attendance object falls back to an empty JSONObject, so the detail content always
        // gets a non-null one.
        items(rows.value, key = { it.optString("employeeNo") }) { r ->
            PurchaseCard { PayrollFeedDetailContent(r, r.optJSONObject("attendance") ?: JSONObject()) }
        }
    }
}
