/*
 * Holds one payroll entry for an employee and period, and converts it to and from a flat JSON
 * object under the same key names.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrPayrollRecord(
    val payrollNo: String,
    val employeeNo: String,
    val employeeName: String,
    val period: String,
    val basicSalary: Double,
    val allowances: Double,
    val deductions: Double,
    val netSalary: Double,
    val status: String
) {
    /**
     * netSalary is written as stored. Nothing here recomputes it from basic salary, allowances and
     * deductions.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("payrollNo", payrollNo)
        .put("employeeNo", employeeNo)
        .put("employeeName", employeeName)
        .put("period", period)
        .put("basicSalary", basicSalary)
        .put("allowances", allowances)
        .put("deductions", deductions)
        .put("netSalary", netSalary)
        .put("status", status)

    companion object {
        // Missing strings become empty, missing amounts become 0.0, and a missing status becomes
        // مسودة. Reading back the output of toFields therefore restores an equal record.
        fun fromFields(j: JSONObject): HrPayrollRecord = HrPayrollRecord(
            payrollNo = j.optString("payrollNo"),
            employeeNo = j.optString("employeeNo"),
            employeeName = j.optString("employeeName"),
            period = j.optString("period"),
            basicSalary = j.optDouble("basicSalary", 0.0),
            allowances = j.optDouble("allowances", 0.0),
            deductions = j.optDouble("deductions", 0.0),
            netSalary = j.optDouble("netSalary", 0.0),
            status = j.optString("status", "مسودة")
        )
    }
}
