/*
 * Holds one job position tied to a department and a job grade, and maps it to and from a flat JSON
 * object keyed by property names.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrPositionRecord(
    val positionCode: String,
    val arabicName: String,
    val englishName: String,
    val departmentCode: String,
    val departmentName: String,
    val jobGradeCode: String,
    val isActive: Boolean = true,
) {
    /**
     * Writes isActive as a JSON boolean next to the string fields, under the same keys fromFields
     * reads back.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("positionCode", positionCode)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("departmentCode", departmentCode)
        .put("departmentName", departmentName)
        .put("jobGradeCode", jobGradeCode)
        .put("isActive", isActive)

    companion object {
        // Absent string keys read as empty strings, and isActive comes from activeFlag instead of
        // a direct key lookup.
        fun fromFields(j: JSONObject): HrPositionRecord = HrPositionRecord(
            positionCode = j.optString("positionCode"),
            arabicName = j.optString("arabicName"),
            englishName = j.optString("englishName"),
            departmentCode = j.optString("departmentCode"),
            departmentName = j.optString("departmentName"),
            jobGradeCode = j.optString("jobGradeCode"),
            isActive = j.activeFlag(),
        )
    }
}
