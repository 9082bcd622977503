/*
 * Holds one leave request and maps it to and from org.json fields keyed by property name. The
 * remaining balance is not stored; it is worked out on each read.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrLeaveRequest(
    val leaveNo: String,
    val employeeNo: String,
    val employeeName: String,
    val leaveType: String,
    val startDate: String,
    val endDate: String,
    val days: Double,
    val balanceBefore: Double,
    val status: String,
    val approver: String,
    val notes: String
) {
    /**
     * Only an approved request uses up days. With balanceBefore 10 and days 3, the result is 7
     * when approved and 10 otherwise; 12 approved days give 0 because the result is floored at
     * zero.
     */
    val balanceAfter: Double
        get() {
            // Counts as approved when status contains the Arabic word anywhere, or equals the
            // English word in any letter case.
            val approved = status.contains("معتمد", ignoreCase = true) || status.equals("approved", ignoreCase = true)
            val consumed = if (approved) days else 0.0
            return (balanceBefore - consumed).coerceAtLeast(0.0)
        }

    fun toFields(): JSONObject = JSONObject()
        .put("leaveNo", leaveNo)
        .put("employeeNo", employeeNo)
        .put("employeeName", employeeName)
        .put("leaveType", leaveType)
        .put("startDate", startDate)
        .put("endDate", endDate)
        .put("days", days)
        .put("balanceBefore", balanceBefore)
        .put("status", status)
        .put("approver", approver)
        .put("notes", notes)

    companion object {
        // A missing status defaults to the Arabic text given here. days and balanceBefore default
        // to zero when their key is missing.
        fun fromFields(j: JSONObject): HrLeaveRequest = HrLeaveRequest(
            leaveNo = j.optString("leaveNo"),
            employeeNo = j.optString("employeeNo"),
            employeeName = j.optString("employeeName"),
            leaveType = j.optString("leaveType"),
            startDate = j.optString("startDate"),
            endDate = j.optString("endDate"),
            days = j.optDouble("days", 0.0),
            balanceBefore = j.optDouble("balanceBefore", 0.0),
            status = j.optString("status", "بانتظار الاعتماد"),
            approver = j.optString("approver"),
            notes = j.optString("notes")
        )
    }
}
