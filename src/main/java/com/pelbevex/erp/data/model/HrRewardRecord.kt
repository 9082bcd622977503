/*
 * Holds one reward granted to an employee for a period, and maps it to and from a flat JSON object
 * keyed by property names.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class HrRewardRecord(
    val rewardNo: String,
    val employeeNo: String,
    val employeeName: String,
    val rewardType: String,
    val amount: Double,
    val period: String,
    val kpiReference: String,
    val status: String,
    val notes: String,
) {
    /**
     * Unlike the review score, amount is written without clamping, so a finite amount is stored
     * exactly as the instance holds it; a non-finite amount is left out.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("rewardNo", rewardNo)
        .put("employeeNo", employeeNo)
        .put("employeeName", employeeName)
        .put("rewardType", rewardType)
        .put("amount", if (amount.isFinite()) amount else null)
        .put("period", period)
        .put("kpiReference", kpiReference)
        .put("status", status)
        .put("notes", notes)

    companion object {
        // Absent string keys read as empty strings, an absent status as a fixed default, and an
        // absent or non-numeric amount as NaN.
        fun fromFields(j: JSONObject): HrRewardRecord = HrRewardRecord(
            rewardNo = j.optString("rewardNo"),
            employeeNo = j.optString("employeeNo"),
            employeeName = j.optString("employeeName"),
            rewardType = j.optString("rewardType"),
            amount = j.optDouble("amount"),
            period = j.optString("period"),
            kpiReference = j.optString("kpiReference"),
            status = j.optString("status", "\u0645\u0633\u0648\u062f\u0629"),
            notes = j.optString("notes"),
        )
    }
}
