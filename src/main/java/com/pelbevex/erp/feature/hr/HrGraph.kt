/*
 * Confirms payroll lines for a period: each entered employee gets a saved payroll line built from
 * the employee's basic salary plus the entered allowances and minus the entered deductions, numbered
 * with the repository's next payroll code and saved under the context's tenant. The payroll page
 * sends an estimated (AUTO-) line here when it is tapped.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

object HrGraph {
    /** The amounts entered (or estimated) for one employee's line in the period. */
    data class EnteredPayrollLine(val allowances: Double = 0.0, val deductions: Double = 0.0)
}

/** Active unless the status says otherwise; a blank status counts as active. */
fun HrEmployee.isActiveEmployee(): Boolean =
    status.isBlank() || status == "نشط" || status.equals("active", ignoreCase = true)

/**
 * Saves one confirmed line per entered employee (unknown employee numbers are skipped) and returns
 * the snapshot after the last save.
 */
suspend fun HrContext.confirmPayrollPeriod(
    period: String,
    entered: Map<String, HrGraph.EnteredPayrollLine>,
): NativeErpSnapshot {
    var current = snapshot
    for ((employeeNo, line) in entered) {
        val employee = current.employees.firstOrNull { it.employeeNo == employeeNo } ?: continue
        val record = HrPayrollRecord(
            payrollNo = graph.nativeSyncRepository.nextHrPayrollCode(current.hrPayroll),
            employeeNo = employeeNo,
            employeeName = employee.fullName,
            period = period,
            basicSalary = employee.basicSalary,
            allowances = line.allowances,
            deductions = line.deductions,
            netSalary = employee.basicSalary + line.allowances - line.deductions,
            status = "معتمد",
        )
        current = graph.nativeSyncRepository.saveHrPayroll(tenant, record)
    }
    return current
}
