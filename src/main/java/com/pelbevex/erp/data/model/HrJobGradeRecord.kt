/*
 * Holds a job grade with its salary band and converts it to and from org.json fields keyed by the
 * property names.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrJobGradeRecord(
    val gradeCode: String,
    val arabicName: String,
    val englishName: String,
    val minSalary: Double,
    val maxSalary: Double,
    val isActive: Boolean = true
) {
    fun toFields(): JSONObject = JSONObject()
        .put("gradeCode", gradeCode)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("minSalary", minSalary)
        .put("maxSalary", maxSalary)
        .put("isActive", isActive)

    companion object {
        // Missing names read as empty strings and missing salary bounds read as 0.0. isActive
        // comes from activeFlag instead of a direct lookup of the isActive key.
        fun fromFields(j: JSONObject): HrJobGradeRecord = HrJobGradeRecord(
            gradeCode = j.optString("gradeCode"),
            arabicName = j.optString("arabicName"),
            englishName = j.optString("englishName"),
            minSalary = j.optDouble("minSalary", 0.0),
            maxSalary = j.optDouble("maxSalary", 0.0),
            isActive = j.activeFlag()
        )
    }
}
