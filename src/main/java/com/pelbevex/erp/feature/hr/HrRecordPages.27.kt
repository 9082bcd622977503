/*
 * Validates payroll form fields held in Compose states, builds the record, passes its save to the
 * HR context, then closes the editor.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

// Validates the payroll line form, then saves the line and closes the editor.
private fun savePayrollRecord(
    s: NativeErpSnapshot,
    source: HrPayrollRecord?,
    hr: HrContext,
    net: Double,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    basic: MutableState<String>,
    linePeriod: MutableState<String>,
    allowances: MutableState<String>,
    deductions: MutableState<String>,
    status: MutableState<String>,
) {
    val e = employeeOf(s, employeeNo.value)
    if (e == null) {
        error.value = "اختر الموظف."
        return
    }
    // Blank or non-numeric text becomes -1.0, so one check rejects it along with negatives; "0"
    // passes.
    val basicAmount = basic.value.toDoubleOrNull() ?: -1.0
    if (basicAmount < 0) {
        error.value = "أدخل الراتب الأساسي."
        return
    }
    // An existing non-blank number is kept; otherwise a new code is drawn from the current payroll
    // list.
    val number = source?.payrollNo?.takeIf { it.isNotBlank() }
        ?: hr.graph.nativeSyncRepository.nextHrPayrollCode(s.hrPayroll)
    // Unparsable allowances or deductions become 0.0; net is used as passed, not recomputed.
    val record = HrPayrollRecord(
        number,
        e.employeeNo,
        e.fullName,
        linePeriod.value,
        basic.value.toDouble(),
        allowances.value.toDoubleOrNull() ?: 0.0,
        deductions.value.toDoubleOrNull() ?: 0.0,
        net,
        status.value,
    )
    hr.run(
        { hr.graph.nativeSyncRepository.saveHrPayroll(record) },
        "حُفظ سطر الراتب.",
    )
    close()
}
