/*
 * Turns each kind of HR record (documents, leave, loans, rewards, reviews, attendance, biometric
 * devices, job grades) into one shared HrRow, picking its title, subtitle, meta line, amount and
 * status text. Blank fields are mostly swapped for fallbacks, such as the employee number for a
 * missing name, a dash for a missing date, or a default status label. Money goes through pMoney,
 * and counts go through hrNum or hrInt. Employee-based rows pass employeeName as meRef, while
 * document, device and grade rows pass a leading icon instead. None of the functions hold state,
 * and a click only calls the given open lambda.
 */
package com.pelbevex.erp.feature.hr

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Stairs
import androidx.compose.runtime.Composable

import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.feature.purchases.pMoney

import java.util.Locale

@Composable
internal fun DocumentRecordRow(d: HrDocumentRecord, open: () -> Unit) {
    // The eyebrow is worked out in order: expired first, then expiring soon, else empty. For an
    // expired document the day count is negated, so a daysUntilExpiry of -5 shows as 5, and a null
    // count counts as 0 there.
    HrRow(
        title       = d.documentType.ifBlank { d.documentNo },
        subtitle    = d.employeeName + " • " + d.documentNumber.ifBlank { d.documentNo },
        meta        = "الإصدار " + d.issueDate.ifBlank { "—" } + " • الانتهاء " + d.expiryDate.ifBlank { "—" },
        amount      = null,
        status      = d.status.ifBlank { "ساري" },
        eyebrow     = if (d.isExpired) "منتهي منذ " + (-(d.daysUntilExpiry ?: 0L)) + " يوم"
                      else if (d.isExpiringSoon) "ينتهي خلال " + d.daysUntilExpiry + " يوم" else "",
        leadingIcon = Icons.Default.Description,
        onClick     = open,
    )
}

@Composable
internal fun LeaveRequestRow(l: HrLeaveRequest, open: () -> Unit) {
    // The approver is added to the meta line only when it is not blank. The day count is formatted
    // with hrNum and shown as the amount.
    HrRow(
        title       = l.employeeName.ifBlank { l.employeeNo },
        subtitle    = l.leaveType + " • " + l.startDate + " ← " + l.endDate,
        meta        = l.leaveNo + " • الرصيد بعد الاعتماد " + hrNum(l.balanceAfter) + (if (l.approver.isBlank()) "" else " • " + l.approver),
        amount      = hrNum(l.days) + " يوم",
        status      = l.status.ifBlank { "بانتظار الاعتماد" },
        meRef       = l.employeeName,
        onClick     = open,
    )
}

@Composable
internal fun LoanRecordRow(l: HrLoanRecord, open: () -> Unit) {
    // The amount column shows the remaining balance, while the original amount and the installment
    // go into the subtitle. The start date is added to the meta line only when present.
    HrRow(
        title       = l.employeeName.ifBlank { l.employeeNo },
        subtitle    = l.loanType + " • الأصل " + pMoney(l.amount) + " • القسط " + pMoney(l.installment),
        meta        = l.loanNo + " • " + hrInt(l.installmentsRemaining) + " قسط متبقٍ" + (if (l.startDate.isBlank()) "" else " • من " + l.startDate),
        amount      = pMoney(l.remaining),
        status      = l.status.ifBlank { "نشط" },
        meRef       = l.employeeName,
        onClick     = open,
    )
}

@Composable
internal fun RewardRecordRow(r: HrRewardRecord, open: () -> Unit) {
    // The KPI reference is appended only when it is non-blank, so rewards without one show just
    // the reward number.
    HrRow(
        title       = r.employeeName.ifBlank { r.employeeNo },
        subtitle    = r.rewardType + " • " + r.period.ifBlank { "—" },
        meta        = r.rewardNo + (if (r.kpiReference.isBlank()) "" else " • KPI " + r.kpiReference),
        amount      = pMoney(r.amount),
        status      = r.status.ifBlank { "مسودة" },
        meRef       = r.employeeName,
        onClick     = open,
    )
}

@Composable
internal fun PerformanceReviewRow(r: HrPerformanceReview, open: () -> Unit) {
    // The score is shown as a whole-number percentage in Locale.US, so 87.6 becomes "88%" whatever
    // the device locale is.
    HrRow(
        title       = r.employeeName.ifBlank { r.employeeNo },
        subtitle    = r.period.ifBlank { "—" } + " • " + r.managerRating.ifBlank { "بدون تقدير" },
        meta        = r.kpiSummary,
        amount      = "%.0f%%".format(Locale.US, r.score),
        status      = r.status.ifBlank { "مسودة" },
        meRef       = r.employeeName,
        onClick     = open,
    )
}

@Composable
internal fun AttendanceRecordRow(a: HrAttendanceRecord, open: () -> Unit) {
    // attendanceHours gets the raw check-in and check-out values, not the dash fallbacks shown in
    // the subtitle. The device number is added to the source label only when it is set.
    HrRow(
        title       = a.employeeName.ifBlank { a.employeeNo },
        subtitle    = a.attendanceDate + " • دخول " + a.checkIn.ifBlank { "—" } + " • خروج " + a.checkOut.ifBlank { "—" },
        meta        = a.source.ifBlank { "يدوي" } + if (a.deviceNo.isBlank()) "" else " • جهاز " + a.deviceNo,
        amount      = attendanceHours(a.checkIn, a.checkOut),
        status      = a.status.ifBlank { "حاضر" },
        meRef       = a.employeeName,
        onClick     = open,
    )
}

@Composable
internal fun BiometricDeviceRow(d: HrBiometricDevice, open: () -> Unit) {
    // The meta line shows the connection details as host:port with the protocol, then the last
    // sync time, or a dash if the device has never synced.
    HrRow(
        title       = d.deviceName.ifBlank { d.deviceNo },
        subtitle    = d.deviceNo + " • " + d.branch.ifBlank { "—" },
        meta        = d.host + ":" + d.port + " • " + d.protocol + " • آخر مزامنة " + d.lastSyncAt.ifBlank { "—" },
        amount      = null,
        status      = d.status.ifBlank { "غير متصل" },
        eyebrow     = null,
        leadingIcon = Icons.Default.Fingerprint,
        onClick     = open,
    )
}

@Composable
internal fun JobGradeRecordRow(g: HrJobGradeRecord, open: () -> Unit) {
    // Takes the first non-blank of the Arabic name, the English name and the grade code.
    val title = g.arabicName.ifBlank { g.englishName.ifBlank { g.gradeCode } }
    // Status comes from the isActive flag, not from a stored string, and the amount shows the
    // salary range as min - max.
    HrRow(
        title       = title,
        subtitle    = g.gradeCode,
        meta        = null,
        amount      = pMoney(g.minSalary) + " - " + pMoney(g.maxSalary),
        status      = if (g.isActive) "نشطة" else "موقوفة",
        eyebrow     = null,
        leadingIcon = Icons.Default.Stairs,
        onClick     = open,
    )
}
