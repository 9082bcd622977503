/*
 * Holds one employee record and converts it to and from an org.json object. The keys match the
 * property names one for one, so reading toPayload output back with fromPayload gives an equal
 * instance.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrEmployee(
    val employeeNo: String,
    val fullName: String,
    val department: String,
    val position: String,
    val branch: String,
    val nationality: String,
    val contractType: String,
    val basicSalary: Double,
    val status: String
) {
    fun toPayload(): JSONObject = JSONObject()
        .put("employeeNo", employeeNo)
        .put("fullName", fullName)
        .put("department", department)
        .put("position", position)
        .put("branch", branch)
        .put("nationality", nationality)
        .put("contractType", contractType)
        .put("basicSalary", basicSalary)
        .put("status", status)

    companion object {
        // Missing text keys read as empty strings and a missing salary reads as 0.0. A missing
        // status falls back to the Arabic default given here, not to an empty string.
        fun fromPayload(json: JSONObject): HrEmployee = HrEmployee(
            employeeNo = json.optString("employeeNo"),
            fullName = json.optString("fullName"),
            department = json.optString("department"),
            position = json.optString("position"),
            branch = json.optString("branch"),
            nationality = json.optString("nationality"),
            contractType = json.optString("contractType"),
            basicSalary = json.optDouble("basicSalary", 0.0),
            status = json.optString("status", "نشط")
        )
    }
}
