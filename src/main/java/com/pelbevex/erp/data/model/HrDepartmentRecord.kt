/*
 * Models one department row as a data class and converts it to and from a JSONObject keyed by
 * property name, so reading toFields output back through fromFields gives equal values. Absent
 * keys read back as empty strings, and isActive is taken from activeFlag.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrDepartmentRecord(
    val departmentCode: String,
    val arabicName: String,
    val englishName: String,
    val parentDepartmentCode: String,
    val branchCode: String,
    val branchName: String,
    val isActive: Boolean = true,
) {
    fun toFields(): JSONObject = JSONObject()
        .put("departmentCode", departmentCode)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("parentDepartmentCode", parentDepartmentCode)
        .put("branchCode", branchCode)
        .put("branchName", branchName)
        .put("isActive", isActive)

    companion object {
        // optString returns an empty string for an absent key, so partial input never throws here.
        fun fromFields(fields: JSONObject) = HrDepartmentRecord(
            departmentCode = fields.optString("departmentCode"),
            arabicName = fields.optString("arabicName"),
            englishName = fields.optString("englishName"),
            parentDepartmentCode = fields.optString("parentDepartmentCode"),
            branchCode = fields.optString("branchCode"),
            branchName = fields.optString("branchName"),
            isActive = fields.activeFlag(),
        )
    }
}
