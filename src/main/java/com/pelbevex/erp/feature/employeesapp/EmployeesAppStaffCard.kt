/*
 * Draws one staff entry inside a column: the employee's name and details, a status pill, a
 * last-seen line for paired entries, and then the action buttons. The optional JSON object drives
 * every part that depends on status. If it is null, the entry is not invited. If it is present
 * without a true "paired" flag, the entry is invited. If "paired" is true, the entry is connected.
 * The click handlers are built with remember and only hand work off to shared state. The invite
 * and password actions get their state holders, and the reload action also gets the coroutine
 * scope and app graph.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.ui.theme.toned

import com.pelbevex.erp.feature.purchases.PurchaseCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * An instance draws one staff card inside a column when invoked; all of its inputs are fixed when
 * it is constructed.
 */
private class EmployeesAppStaffCard(
    private val obj: JSONObject?,
    private val employee: HrEmployee,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val inviteState: MutableState<HrEmployee?>,
    private val passwordState: MutableState<HrEmployee?>,
    private val reloadState: MutableIntState,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Falls back to the employee number when the full name is blank, so a name of "  "
                // shows the number instead.
                Text(
                    text = employee.fullName.takeIf { it.isNotBlank() }
                        ?: employee.employeeNo,
                    color = purchaseInk,
                    fontSize = 14.5.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Blank parts are dropped before joining, so an employee with no position shows
                // "number • branch" with no empty gap.
                Text(
                    text = listOf(
                        employee.employeeNo,
                        employee.position,
                        employee.branch,
                    ).filter { it.isNotBlank() }.joinToString(" • "),
                    color = purchaseMuted,
                    fontSize = 12.sp,
                )
            }
            val o = obj
            // "paired" is read with optBoolean, so a missing or non-boolean value counts as false
            // and shows the invited pill.
            when {
                o == null -> Pill("غير مدعو", purchaseMuted)
                o.optBoolean("paired") -> Pill("متصل", 0xFF15803D.toned())
                else -> Pill("مدعو", 0xFFB45309.toned())
            }
        }
        val o = obj
        if (o != null && o.optBoolean("paired")) {
            // This line appears only for paired entries, and the relative time comes from ago
            // applied to the lastSeen text.
            val seen = ago(o.optString("lastSeen"))
            // The device name is appended only when one is known
            Text(
                text = "آخر ظهور " + seen + (o.optString("device")
                    .takeIf { it.isNotBlank() }?.let { " • " + it } ?: ""),
                color = purchaseMuted,
                fontSize = 12.sp,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = remember(employee) {
                    InviteEmployeeAction(
                        employee = employee,
                        inviteState = inviteState,
                    )
                },
                shape = RoundedCornerShape(10.dp),
                content = InviteButtonLabel(obj),
            )
            OutlinedButton(
                onClick = remember(employee) {
                    PasswordResetAction(
                        employee = employee,
                        passwordState = passwordState,
                    )
                },
                shape = RoundedCornerShape(10.dp),
                content = PasswordButtonLabel(obj),
            )
            val o = obj
            // The reload button exists only for paired entries, which matches the connected pill
            // shown above.
            if (o != null && o.optBoolean("paired")) {
                TextButton(
                    onClick = remember(scope, graph, employee) {
                        ReloadStaffAction(
                            scope = scope,
                            graph = graph,
                            employee = employee,
                            reloadState = reloadState,
                        )
                    },
                    content = PairedActionLabel,
                )
            }
        }
    }
}

/** Opens the invite window for the employee. */
private class InviteEmployeeAction(private val employee: HrEmployee, private val inviteState: MutableState<HrEmployee?>) : () -> Unit {
    override fun invoke() { inviteState.value = employee }
}

/** Opens the password window for the employee. */
private class PasswordResetAction(private val employee: HrEmployee, private val passwordState: MutableState<HrEmployee?>) : () -> Unit {
    override fun invoke() { passwordState.value = employee }
}

/** Reloads the staff list, so the employee's pairing and last-seen time are read again. */
private class ReloadStaffAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val employee: HrEmployee,
    private val reloadState: MutableIntState,
) : () -> Unit {
    override fun invoke() { reloadState.intValue++ }
}

/** "دعوة" before the first invite, "إعادة الدعوة" after it. */
private fun InviteButtonLabel(obj: JSONObject?): @Composable RowScope.() -> Unit = { Text(if (obj == null) "دعوة" else "إعادة الدعوة", fontSize = 12.sp) }

private fun PasswordButtonLabel(obj: JSONObject?): @Composable RowScope.() -> Unit = { Text(if (obj?.optBoolean("paired") == true) "كلمة المرور" else "رمز الدخول", fontSize = 12.sp) }

private val PairedActionLabel: @Composable RowScope.() -> Unit = { Text("تحديث", fontSize = 12.sp) }

/**
 * The «الموظفون» tab: every HR employee with its staff card. The card's invite opens the invite
 * window, which posts through inviteEmployee; an invited employee then shows as invited.
 */
@Composable
internal fun StaffList(graph: AppGraph, employees: List<HrEmployee>) {
    val scope = rememberCoroutineScope()
    val invite = remember { mutableStateOf<HrEmployee?>(null) }
    val password = remember { mutableStateOf<HrEmployee?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val invited = remember { mutableStateMapOf<String, JSONObject>() }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        invite.value?.let { e ->
            item("invite") {
                val phone = remember(e) { mutableStateOf("") }
                val email = remember(e) { mutableStateOf("") }
                val whatsapp = remember(e) { mutableStateOf(true) }
                val result = remember(e) { mutableStateOf<JSONObject?>(null) }
                val error = remember(e) { mutableStateOf<String?>(null) }
                val busy = remember(e) { mutableStateOf(false) }
                PurchaseCard {
                    Text("دعوة " + e.fullName.ifBlank { e.employeeNo }, color = purchaseInk, fontWeight = FontWeight.Bold)
                    OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("الجوال") }, singleLine = true)
                    OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("البريد الإلكتروني") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(whatsapp.value, { whatsapp.value = it })
                        Text("إرسال عبر واتساب", fontSize = 13.sp)
                    }
                    Button(enabled = !busy.value, onClick = {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            inviteEmployee(graph, e, phone, email, whatsapp, result, error, busy)
                            result.value?.let { invited[e.employeeNo] = it; invite.value = null }
                        }
                    }) { Text("إرسال الدعوة") }
                    error.value?.let { Text(it, color = Bad, fontSize = 12.sp) }
                }
            }
        }
        if (employees.isEmpty()) item("none") { Text("لا يوجد موظفون في الموارد البشرية بعد.", color = purchaseMuted) }
        items(employees, key = { it.employeeNo }) { e ->
            PurchaseCard { EmployeesAppStaffCard(invited[e.employeeNo], e, scope, graph, invite, password, reload)(this) }
        }
    }
}
