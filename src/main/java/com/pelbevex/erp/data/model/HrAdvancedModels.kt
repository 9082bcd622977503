/*
 * Reduces seven HR record lists to one HrAdvancedProjection of counts, sums and an average.
 * Statuses are matched by Arabic or English keywords, ignoring case.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate

fun buildHrAdvancedProjection(
  documents: List<HrDocumentRecord>,
  leaves: List<HrLeaveRequest>,
  loans: List<HrLoanRecord>,
  rewards: List<HrRewardRecord>,
  reviews: List<HrPerformanceReview>,
  attendance: List<HrAttendanceRecord>,
  devices: List<HrBiometricDevice>
): HrAdvancedProjection {
  // This is the local date as zero-padded year-month-day text. Attendance rows count as today's
  // only when attendanceDate is exactly this string, so a row written without zero padding never
  // matches.
  val today = LocalDate.now().toString()

  // A review is complete when its status contains نهائي or معتمد, or equals completed. average()
  // of an empty list is NaN, so with no complete reviews averagePerformance falls back to 0.0.
  val completedReviews = reviews.filter {
    it.status.contains("نهائي", true) ||
      it.status.equals("completed", true) ||
      it.status.contains("معتمد", true)
  }

  return HrAdvancedProjection(
    expiringDocuments = documents.count { it.isExpiringSoon },
    expiredDocuments = documents.count { it.isExpired },
    pendingLeaves = leaves.count {
      it.status.contains("انتظار", true) || it.status.equals("pending", true)
    },
    activeLoans = loans.count {
      // A loan is active while remaining is above zero and its status lacks مغلق. outstandingLoans
      // instead sums remaining over every loan.
      it.remaining > 0 && !it.status.contains("مغلق", true)
    },
    outstandingLoans = loans.sumOf { it.remaining },
    approvedRewards = rewards
      .filter { it.status.contains("معتمد", true) || it.status.equals("approved", true) }
      .sumOf { it.amount },
    averagePerformance = completedReviews
      .takeIf { it.isNotEmpty() }
      ?.map { it.score }
      ?.average()
      ?: 0.0,
    attendanceToday = attendance.count {
      // Only a status containing غائب excludes a row, so any other status, including an empty one,
      // counts as attending today.
      it.attendanceDate == today &&
        !it.status.contains("غائب", true)
    },
    activeDevices = devices.count {
      (it.status.contains("متصل", true) && !it.status.contains("غير", true)) ||
        it.status.equals("active", true)
    }
  )
}
