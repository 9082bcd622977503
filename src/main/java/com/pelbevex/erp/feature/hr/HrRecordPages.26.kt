/*
 * Renders the create-or-edit form for one payroll line inside an accounting-style window. The
 * caller owns every editable field as MutableState and supplies the net amount, so this composable
 * only reads and writes those states. Saving passes the same states, the source record and the
 * snapshot to hrPayrollPageSave.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.accounting.AmountField
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Body of the payroll line window: employee and period, amounts with the net total, and status.
@Composable
private fun HrPayrollPageWindow(
    source: HrPayrollRecord?,
    close: () -> Unit,
    snapshot: NativeErpSnapshot,
    employeeNo: MutableState<String>,
    basic: MutableState<String>,
    hr: HrContext,
    linePeriod: MutableState<String>,
    allowances: MutableState<String>,
    deductions: MutableState<String>,
    net: Double,
    status: MutableState<String>,
    error: MutableState<String>,
) {
    // The new-line title shows when source is null or its payrollNo is blank; otherwise the edit
    // title is used. The save lambda captures the state holders rather than their values, so
    // hrPayrollPageSave reads whatever the fields hold at click time.
    AccountingWindow(
        if (source?.payrollNo.isNullOrBlank()) "سطر راتب" else "تعديل سطر الراتب",
        close,
        "حفظ الراتب",
        onSave = {
            hrPayrollPageSave(
                snapshot,
                source,
                hr,
                net,
                close,
                employeeNo,
                error,
                basic,
                linePeriod,
                allowances,
                deductions,
                status,
            )
        },
    ) {
        AccountingSection("الموظف والفترة") {
            // Picking an employee always overwrites employeeNo, and the choices come from
            // snapshot.employees.
            HrEmployeeField(snapshot.employees, employeeNo.value) { e ->
                employeeNo.value = e.employeeNo
                // Prefill the basic salary from the employee only when it is still empty.
                if (basic.value.isBlank()) {
                    // A basic salary the user already typed survives a later change of employee.
                    basic.value = hrNum(e.basicSalary)
                }
            }
            HrMonthField("الفترة", linePeriod.value) { linePeriod.value = it }
        }
        AccountingSection("المبالغ") {
            AmountField("الراتب الأساسي", basic.value, { basic.value = it }, Modifier.fillMaxWidth())
            AmountField("البدلات والمكافآت", allowances.value, { allowances.value = it }, Modifier.fillMaxWidth())
            AmountField("الاستقطاعات والأقساط", deductions.value, { deductions.value = it }, Modifier.fillMaxWidth())
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("الصافي", Modifier.weight(1f), color = purchaseMuted, fontSize = 13.sp)
                // Net is a parameter and is not computed from the three amount fields here, so
                // this figure changes only when the caller recomposes with a new value.
                Text(pMoney(net), color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        AccountingSection("الحالة") {
            // Status is stored as the chosen label text itself.
            HrChoice("الحالة", listOf("مسودة", "معتمد", "مصروف"), status.value) { status.value = it }
            // The same error state is handed to hrPayrollPageSave.
            HrError(error.value)
        }
    }
}
