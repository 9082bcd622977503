/*
 * Provides the form sections and actions for creating, editing and deleting an HR attendance
 * entry. The form's values live in MutableState objects that the caller shares across the time
 * section, the status section and the save step. The sections read and write those states. Saving
 * validates the chosen employee and the date, builds an HrAttendanceRecord, persists it through
 * hr.run and then closes the form. Deleting moves the existing record to the trash the same way.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.feature.purchases.purchaseInk
import java.util.Locale

/**
 * Stops at the first failed check by writing a message into error and returning without closing.
 * The form then stays open with the entered values intact.
 */
private fun saveAttendance(
    hr: HrContext,
    code: String,
    close: () -> Unit,
    employeeNo: MutableState<String>,
    error: MutableState<String>,
    date: MutableState<String>,
    checkIn: MutableState<String>,
    checkOut: MutableState<String>,
    origin: MutableState<String>,
    device: MutableState<String>,
    status: MutableState<String>,
    notes: MutableState<String>,
) {
    val emp = employeeOf(hr.snapshot, employeeNo.value)
    if (emp == null) { error.value = "اختر الموظف."; return }
    if (!validDate(date.value)) {
        error.value = "التاريخ غير صالح."; return
    }
    // The record is built from the looked-up employee, so its employee number and name come from
    // the snapshot rather than from the typed text.
    val record = HrAttendanceRecord(
        attendanceNo = code,
        employeeNo = emp.employeeNo,
        employeeName = emp.fullName,
        date = date.value,
        checkIn = checkIn.value,
        checkOut = checkOut.value,
        source = origin.value,
        device = if (origin.value == "جهاز") device.value.trim() else "",
        status = status.value,
        notes = notes.value.trim(),
    )
    // close runs right after hr.run returns, whatever the save outcome.
    hr.run({ hr.repository.saveHrAttendance(record) }, "حُفظت الحركة.")
    close()
}

@Composable
private fun ColumnScope.attendanceTimesSection(
    origin: MutableState<String>,
    hr: HrContext,
    device: MutableState<String>,
    checkIn: MutableState<String>,
    checkOut: MutableState<String>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        HrTimeField(
            "الدخول", checkIn.value,
            { checkIn.value = it }, Modifier.weight(1f),
        )
        HrTimeField(
            "الخروج", checkOut.value,
            { checkOut.value = it }, Modifier.weight(1f),
        )
    }
    // The duration line appears only when both times parse.
    val hours = attendanceHours(checkIn.value, checkOut.value)
    if (hours.isNotBlank()) {
        Text(
            "مدة الدوام $hours", color = purchaseInk,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        )
    }
    HrChoice(
        "المصدر", listOf("يدوي", "جهاز"), origin.value,
        { origin.value = it },
    )
    // The device field is shown only for the device source, with suggestions taken from the
    // snapshot's biometric devices.
    if (origin.value == "جهاز") {
        val deviceNos = hr.snapshot.hrBiometricDevices.map { it.deviceNo }
        HrSuggestField(
            "رقم الجهاز", device.value,
            deviceNos, { device.value = it },
        )
    }
}

@Composable
private fun ColumnScope.attendanceStatusSection(
    status: MutableState<String>,
    notes: MutableState<String>,
    source: HrAttendanceRecord?,
    hr: HrContext,
    close: () -> Unit,
    error: MutableState<String>,
) {
    HrChoice(
        "الحالة",
        listOf("حاضر", "متأخر", "غائب", "إجازة", "مهمة عمل"),
        status.value, { status.value = it },
    )
    HrTextField(
        "ملاحظات", notes.value, { notes.value = it }, singleLine = false,
    )
    HrError(error.value)
    // Delete is offered only for an existing record and only when hr.canManage is true.
    if (source != null && hr.canManage)
        HrDeleteButton { deleteAttendance(hr, close, source) }
}

private fun deleteAttendance(hr: HrContext, close: () -> Unit, source: HrAttendanceRecord) {
    hr.run({ hr.repository.trashHrAttendance(source) }, "نُقلت الحركة إلى سلة المهملات.")
    close()
}

/**
 * Reads the first two colon-separated parts as hours and minutes, so "08:30" gives 510. Input with
 * no colon, such as "8", gives null.
 */
private fun attendanceMinutes(v: String): Int? {
    val parts = v.split(":")
    if (parts.size < 2) return null
    val h = parts[0].trim().toIntOrNull() ?: return null
    val m = parts[1].trim().toIntOrNull() ?: return null
    return h * 60 + m
}

/**
 * Returns blank if either time cannot be parsed. For 22:00 to 06:00, a=1320 and b=360, so
 * diff=-960. Adding 1440 gives 480, which formats as "8:00 س".
 */
private fun attendanceHours(checkIn: String, checkOut: String): String {
    val a = attendanceMinutes(checkIn) ?: return ""
    val b = attendanceMinutes(checkOut) ?: return ""
    var diff = b - a
    if (diff < 0) diff += 24 * 60  // خروج بعد منتصف الليل
    return String.format(Locale.US, "%d:%02d س", diff / 60, diff % 60)
}
