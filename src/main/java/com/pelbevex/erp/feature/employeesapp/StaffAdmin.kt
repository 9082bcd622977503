/*
 * The employees app's staff admin tabs (EmpTab) that HR's employees-app page hosts: tasks,
 * violations, loans, evaluations, letters, custody, training and the face-match setting. Each tab
 * lists what the server keeps under /api/v1/employees-app/<tab> and runs that tab's actions
 * (submitTaskComment, createViolation, cancelViolation, submitLoan, closeLoan, submitEvaluation,
 * LetterCard's revoke, addCustody, returnCustody, addTrainingRequest, deleteTraining,
 * saveFaceThreshold); the actions bump the reload counter, which fetches the list again. The
 * employees to choose from are those of the HR snapshot.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import java.time.YearMonth
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The admin tabs that have a page here, in EmpTab order. */
internal val StaffAdminTabs = listOf(EmpTab.Staff, EmpTab.Tasks, EmpTab.Violations, EmpTab.Loans, EmpTab.Evaluations, EmpTab.Letters, EmpTab.Custody, EmpTab.Training, EmpTab.Rules)

/** The add form's fields of a tab, in the order its action takes them. */
private fun formFields(tab: EmpTab): List<String> = when (tab) {
    // These five values reach createViolation in this order as f[0]..f[4].
    EmpTab.Violations -> listOf("نوع المخالفة", "الوصف", "الجزاء", "المبلغ", "أيام الخصم")
    // The start-month label begins with "شهر", so its field is pre-filled with the current month.
    EmpTab.Loans -> listOf("المبلغ", "عدد الأقساط", "شهر البداية yyyy-MM", "ملاحظة")
    // Only the text fields are listed here; the 1–5 scores come from the sliders and go to
    // submitEvaluation between the period and the strengths.
    EmpTab.Evaluations -> listOf("الفترة", "نقاط القوة", "مجالات التحسين")
    // These four values are passed to addCustody in this order.
    EmpTab.Custody -> listOf("العهدة", "الرقم التسلسلي", "القيمة", "ملاحظات")
    // These five values are passed to addTrainingRequest together with every chosen employee.
    EmpTab.Training -> listOf("العنوان", "الوصف", "الرابط", "المدة بالدقائق", "آخر موعد yyyy-MM-dd")
    else -> emptyList()
}

/**
 * Routes a tab to its page: Rules gets the threshold form and Staff the employee list. Every other
 * tab shares StaffAdminList.
 */
@Composable
internal fun StaffAdmin(graph: AppGraph, tab: EmpTab, employees: List<HrEmployee>) {
    // key(tab) drops all remembered state when the tab changes. Without it, f would keep the field
    // count of the first tab, and a tab with more fields would index past its end.
    if (tab == EmpTab.Rules) FaceThresholdAdmin(graph) else if (tab == EmpTab.Staff) StaffList(graph, employees) else key(tab) { StaffAdminList(graph, tab, employees) }
}

@Composable
private fun StaffAdminList(graph: AppGraph, tab: EmpTab, employees: List<HrEmployee>) {
    // Cancelled with the composition, which also cancels any list action still running.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Every action that is handed this counter can bump it, and rememberList then fetches the
    // tab's rows again.
    val reload = remember { mutableIntStateOf(0) }
    // True while the add form is open. The save actions receive it.
    val creating = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // The task being commented on, or the violation being cancelled, with the text and status typed for it.
    val acting = remember { mutableStateOf<JSONObject?>(null) }
    // Text typed for the row in acting: the comment of a task or the reason for cancelling a
    // violation.
    val text = remember { mutableStateOf("") }
    // Pre-filled with the task's current status when commenting starts.
    val status = remember { mutableStateOf("") }
    // The employee numbers picked in the form. Training can hold several; the other tabs clear the
    // list on each pick, so it holds at most one.
    val chosen = remember { mutableStateListOf<String>() }
    // Holds only the criteria whose slider was moved; the others show 3 and are absent from the
    // map passed to submitEvaluation.
    val scores = remember { mutableStateMapOf<String, Int>() }
    val fields = formFields(tab)
    // Created once and not keyed on fields, which is why the caller wraps this list in key(tab).
    val f = remember { fields.map { mutableStateOf(if (it.startsWith("شهر")) YearMonth.now().toString() else "") } }
    // The path comes from the enum name, e.g. EmpTab.Violations reads
    // /api/v1/employees-app/violations.
    val (rows, loadError) = rememberList(graph, "/api/v1/employees-app/" + tab.name.lowercase(), reload.intValue)
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item("form") {
            PurchaseCard {
                Text(tab.title, color = purchaseInk, fontWeight = FontWeight.Bold)
                // Tabs whose formFields list is empty, such as Tasks and Letters, get no add
                // button.
                if (fields.isNotEmpty() && !creating.value) OutlinedButton(onClick = { creating.value = true }) { Text("إضافة") }
                if (creating.value) {
                    // Training goes to several employees; the other records to one.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per employee of the HR snapshot, labelled by name or, when the
                        // name is blank, by number.
                        items(employees) { e ->
                            FilterChip(selected = e.employeeNo in chosen, onClick = {
                                if (e.employeeNo in chosen) chosen.remove(e.employeeNo) else { if (tab != EmpTab.Training) chosen.clear(); chosen += e.employeeNo }
                            }, label = { Text(e.fullName.ifBlank { e.employeeNo }) })
                        }
                    }
                    // Field i edits f[i], so labels and values stay paired by position.
                    fields.forEachIndexed { i, label -> OutlinedTextField(f[i].value, { f[i].value = it }, Modifier.fillMaxWidth(), label = { Text(label) }) }
                    // Sliders appear only on the evaluation form, one per criterion.
                    if (tab == EmpTab.Evaluations) Criteria.forEach { c ->
                        Text("$c: ${scores[c] ?: 3}", fontSize = 12.sp)
                        // steps = 3 puts three stops between the ends of 1..5, giving 1, 2, 3, 4
                        // and 5; roundToInt snaps a drag to one of them.
                        Slider((scores[c] ?: 3).toFloat(), { scores[c] = it.roundToInt() }, valueRange = 1f..5f, steps = 3)
                    }
                    // The first chosen number picks the employee; save stays disabled until one is
                    // chosen.
                    val employee = employees.firstOrNull { it.employeeNo == chosen.firstOrNull() }
                    Button(enabled = employee != null, onClick = {
                        scope.launch {
                            // employee has a nullable type, so this unwraps it inside the
                            // coroutine.
                            val e = employee ?: return@launch
                            // Save shows only on tabs with form fields, so the else branch below
                            // is reached only by Training.
                            when (tab) {
                                // Violations and Training report to problem, while loans,
                                // evaluations and custody report to message.
                                EmpTab.Violations -> createViolation(graph, e, f[0], f[1], f[2], f[3], f[4], creating, reload, problem)
                                EmpTab.Loans -> submitLoan(graph, e, f[0], f[1], f[2], f[3], creating, reload, message)
                                EmpTab.Evaluations -> submitEvaluation(graph, e, f[0], scores, f[1], f[2], creating, reload, message)
                                EmpTab.Custody -> addCustody(graph, e, f[0], f[1], f[2], f[3], creating, reload, message)
                                else -> addTrainingRequest(graph, chosen, f[0], f[1], f[2], f[3], f[4], creating, reload, problem)
                            }
                        }
                    }) { Text("حفظ") }
                }
                (message.value ?: problem.value.ifBlank { null } ?: loadError)?.let { Text(it, color = Bad, fontSize = 12.sp) }
            }
        }
        // Rows are keyed by the server's id. A null list, before the first answer, shows no rows.
        items(rows.orEmpty(), key = { it.optString("id") }) { r ->
            PurchaseCard {
                // Letters have their own card, which is handed problem and reload.
                if (tab == EmpTab.Letters) LetterCard(r, scope, graph, context, problem, reload) else {
                    // Uses the row's name, falling back to its employee number.
                    val who = r.optString("name").ifBlank { r.optString("employeeNo") }
                    // Letters are handled above, and Staff and Rules never reach this list, so the
                    // else branch is Training.
                    val (head, detail) = when (tab) {
                        EmpTab.Tasks -> r.optString("title") to who
                        // A missing amount shows as zero riyals rather than NaN.
                        EmpTab.Violations -> "${r.optString("type")} • $who" to "${r.optString("penalty")} • ${money(r.optDouble("amount", 0.0))} • ${r.optInt("days")} يوم • ${r.optString("date")}"
                        EmpTab.Loans -> "$who • ${money(r.optDouble("amount", 0.0))}" to "${r.optInt("installments")} قسط من ${r.optString("startMonth")}"
                        EmpTab.Evaluations -> "$who • ${r.optString("period")}" to r.optString("strengths")
                        EmpTab.Custody -> "${r.optString("item")} • $who" to "${r.optString("serial")} • ${money(r.optDouble("value", 0.0))}"
                        else -> r.optString("title") to "${r.optInt("minutes")} د • ${r.optString("due")} • ${r.optJSONArray("employees")?.length() ?: 0} موظف"
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(head, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                            Text(detail, color = purchaseMuted, fontSize = 12.sp)
                        }
                        // The pill shows only when the row has a non-blank status.
                        r.optString("status").takeIf { it.isNotBlank() }?.let { Pill(it, purchaseMuted) }
                    }
                    when (tab) {
                        // Only the row whose id matches acting shows the input. acting holds a
                        // single row, so opening another row closes this one.
                        EmpTab.Tasks, EmpTab.Violations -> if (acting.value?.optString("id") == r.optString("id")) {
                            OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), label = { Text(if (tab == EmpTab.Tasks) "التعليق" else "سبب الإلغاء") })
                            if (tab == EmpTab.Tasks) OutlinedTextField(status.value, { status.value = it }, Modifier.fillMaxWidth(), label = { Text("الحالة") })
                            // Tasks send the comment with the status, and violations send the
                            // cancel reason.
                            Button(onClick = {
                                scope.launch { if (tab == EmpTab.Tasks) submitTaskComment(graph, r, text, status, acting, reload) else cancelViolation(graph, r, text, acting, reload) }
                            }) { Text("إرسال") }
                        } else TextButton(onClick = { acting.value = r; text.value = ""; status.value = r.optString("status") }) {
                            // Opening the input clears any earlier text and loads the row's
                            // status.
                            Text(if (tab == EmpTab.Tasks) "تعليق" else "إلغاء المخالفة")
                        }
                        // Closes the loan at once, with no confirmation step.
                        EmpTab.Loans -> TextButton(onClick = { scope.launch { closeLoan(graph, r, reload) } }) { Text("إغلاق السلفة") }
                        // The return is reported through message, so its outcome shows in the form
                        // card.
                        EmpTab.Custody -> TextButton(onClick = { scope.launch { returnCustody(graph, r, message, reload) } }) { Text("تسجيل الاستلام") }
                        // Deletes the training request at once.
                        EmpTab.Training -> TextButton(onClick = { scope.launch { deleteTraining(graph, r, reload) } }) { Text("حذف", color = Bad) }
                        else -> Unit
                    }
                }
            }
        }
    }
}

/** The face-match threshold of the employees app's selfie attendance, read from and saved to settings/face. */
@Composable
private fun FaceThresholdAdmin(graph: AppGraph) {
    // Cancelled with the composition, along with any save still running.
    val scope = rememberCoroutineScope()
    // Stays blank when the settings have no faceThreshold key.
    val threshold = remember { mutableStateOf("") }
    // Holds the error of the load or of a save; null hides the line.
    val message = remember { mutableStateOf<String?>(null) }
    // Runs once each time the page enters the composition, and reads the current setting.
    LaunchedEffect(Unit) {
        runCatching { graph.apiClient.get("/api/v1/employees-app/settings/face").body }
            .onSuccess { if (it.has("faceThreshold")) threshold.value = it.optInt("faceThreshold").toString() }
            .onFailure { message.value = it.serverMessage() }
    }
    Column(Modifier.padding(12.dp)) {
        PurchaseCard {
            Text(EmpTab.Rules.title, color = purchaseInk, fontWeight = FontWeight.Bold)
            OutlinedTextField(threshold.value, { threshold.value = it }, Modifier.fillMaxWidth(), label = { Text("حد مطابقة الوجه") }, singleLine = true)
            // Enabled only while the text parses as an Int, so the toInt() in the click does not
            // fail.
            Button(enabled = threshold.value.toIntOrNull() != null, onClick = {
                scope.launch { message.value = null; saveFaceThreshold(graph, threshold.value.toInt(), message) }
            }) { Text("حفظ") }
            // Shows the last load or save message in the warning colour.
            message.value?.let { Text(it, color = Bad, fontSize = 12.sp) }
        }
    }
}
