/*
 * Shows a form window for adding a new attendance record or editing an existing one. Each field
 * lives in its own state holder, seeded from `source` or from defaults when `source` is null.
 * These same holders are given to the time and status sections and to `saveAttendance`, so edits
 * made anywhere reach the save.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.feature.accounting.AccountingSection
import com.pelbevex.erp.feature.accounting.AccountingWindow
import com.pelbevex.erp.feature.purchases.PurchaseDateField

@Composable
fun AttendanceWindow(hr: HrContext, today: String, source: HrAttendanceRecord?, close: () -> Unit) {
    // Keyed on `source`, so opening a different record rebuilds every field from that record
    // instead of keeping old edits.
    val employeeNo = remember(source) { mutableStateOf(source?.employeeNo ?: "") }
    val date = remember(source) { mutableStateOf(source?.attendanceDate ?: today) }
    val checkIn = remember(source) { mutableStateOf(source?.checkIn ?: "08:00") }
    val checkOut = remember(source) { mutableStateOf(source?.checkOut ?: "") }
    // A blank stored value falls back to the default. `employeeNo` and `notes` keep an empty
    // string as it is.
    val origin = remember(source) { mutableStateOf(source?.source?.takeIf(String::isNotBlank) ?: "يدوي") }
    val device = remember(source) { mutableStateOf(source?.deviceNo ?: "") }
    val status = remember(source) { mutableStateOf(source?.status?.takeIf(String::isNotBlank) ?: "حاضر") }
    val notes = remember(source) { mutableStateOf(source?.notes ?: "") }
    // Not keyed on `source`, so an error message stays shown after switching to another record.
    val error = remember { mutableStateOf<String?>(null) }
    // An edited record keeps its number. A new one takes the next code from the snapshot's
    // attendance list, worked out again on each recomposition.
    val attendanceNo = source?.attendanceNo ?: hr.graph.nativeSyncRepository.nextHrAttendanceCode(hr.snapshot.hrAttendance)
    val title = if (source == null) "حركة حضور" else "تعديل الحركة"
    // The keys are the holder objects, not their values, so the lambda survives typing and
    // `saveAttendance` gets the holders themselves.
    val save = remember(hr, employeeNo, date, attendanceNo, checkIn, checkOut, origin, device, status, notes, close) {
        {
            saveAttendance(
                hr,
                attendanceNo,
                close,
                employeeNo,
                error,
                date,
                checkIn,
                checkOut,
                origin,
                device,
                status,
                notes
            )
        }
    }
    AccountingWindow(
        title,
        close,
        "حفظ الحركة",
        onSave = save
    ) {
        AccountingSection("الموظف واليوم") {
            val employees = hr.snapshot.employees
            HrEmployeeField(employees, employeeNo.value) { item -> employeeNo.value = item.employeeNo }
            val setDate = remember(date) { { value: String -> date.value = value } }
            PurchaseDateField("التاريخ", date.value, setDate)
        }
        AccountingSection("الوقت") {
            TimeSection(
                origin = origin,
                hr = hr,
                device = device,
                checkIn = checkIn,
                checkOut = checkOut
            )
        }
        AccountingSection("الحالة") {
            // Gets `error`, `close` and `source`, so it can show the save error and close the
            // window.
            StatusSection(
                status = status,
                notes = notes,
                source = source,
                hr = hr,
                close = close,
                error = error
            )
        }
    }
}
