/*
 * Int fields hold record counts. The Double fields hold amount sums or the mean review score.
 */
package com.pelbevex.erp.data.model

data class HrAdvancedProjection(
  val expiringDocuments: Int,
  val expiredDocuments: Int,
  val pendingLeaves: Int,
  val activeLoans: Int,
  val outstandingLoans: Double,
  val approvedRewards: Double,
  val averagePerformance: Double,
  val attendanceToday: Int,
  val activeDevices: Int
)
