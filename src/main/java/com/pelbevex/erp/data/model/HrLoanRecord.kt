/*
 * Holds one employee loan and converts it to and from a flat JSON object under the same key names.
 * The remaining balance and installment count are derived on each read and are never written to
 * JSON.
 */
package com.pelbevex.erp.data.model

import kotlin.math.ceil
import org.json.JSONObject

data class HrLoanRecord(
    val loanNo: String,
    val employeeNo: String,
    val employeeName: String,
    val loanType: String,
    val amount: Double,
    val installment: Double,
    val paidAmount: Double,
    val startDate: String,
    val status: String,
    val notes: String
) {
    /**
     * Clamped at zero, so overpayment yields 0 rather than a negative balance: amount 1000 with
     * 1200 paid gives 0.
     */
    val remaining get() = (amount - paidAmount).coerceAtLeast(0.0)
    /**
     * Rounds up so a partial last payment counts: 1000 remaining at 300 per installment gives
     * ceil(3.33) = 4. A zero or negative installment returns 0 instead of dividing.
     */
    val installmentsRemaining: Int get() = if (installment <= 0.0 || remaining <= 0.0)
        0
    else
        ceil(remaining / installment).toInt()

    fun toFields(): JSONObject = JSONObject()
        .put("loanNo", loanNo)
        .put("employeeNo", employeeNo)
        .put("employeeName", employeeName)
        .put("loanType", loanType)
        .put("amount", amount)
        .put("installment", installment)
        .put("paidAmount", paidAmount)
        .put("startDate", startDate)
        .put("status", status)
        .put("notes", notes)

    companion object {
        // optDouble without a default returns NaN for a missing number. A missing status falls
        // back to نشط.
        fun fromFields(j: JSONObject): HrLoanRecord = HrLoanRecord(
            loanNo = j.optString("loanNo"),
            employeeNo = j.optString("employeeNo"),
            employeeName = j.optString("employeeName"),
            loanType = j.optString("loanType"),
            amount = j.optDouble("amount"),
            installment = j.optDouble("installment"),
            paidAmount = j.optDouble("paidAmount", 0.0),
            startDate = j.optString("startDate"),
            status = j.optString("status", "نشط"),
            notes = j.optString("notes")
        )
    }
}
