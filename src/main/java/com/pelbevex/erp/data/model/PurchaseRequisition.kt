/*
 * Models a purchase requisition and maps it to a flat field object, with its lines written as a
 * string under LinesJson next to a computed cost estimate.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class PurchaseRequisition(
    val requestNo: String,
    val requestDate: String,
    val requestedBy: String,
    val department: String,
    val requiredDate: String,
    val status: String,
    val notes: String,
    val lines: List<CommercialLine>
) {
    /**
     * Sums quantity times unit price without VAT: lines of 2 × 10.0 and 1 × 5.0 give 25.0, and an
     * empty list gives 0.0.
     */
    val estimatedTotal: Double get() = lines.sumOf { it.quantity * it.unitPrice }

    fun toFields(): JSONObject = JSONObject()
        .put("RequestNo", requestNo)
        .put("RequestedBy", requestedBy)
        .put("Department", department)
        .put("RequiredDate", requiredDate)
        .put("RequestDate", requestDate)
        .put("Status", status)
        .put("Notes", notes)
        .put("EstimatedTotal", estimatedTotal)
        .put("LinesJson", linesToString(lines))

    companion object {
        // EstimatedTotal is not read back, because the getter recomputes it from the lines. A
        // missing Department or Status gets a fixed default string.
        fun fromFields(f: JSONObject): PurchaseRequisition = PurchaseRequisition(
            requestNo = f.optString("RequestNo"),
            requestDate = f.optString("RequestDate"),
            requestedBy = f.optString("RequestedBy"),
            department = f.optString("Department", "المشتريات"),
            requiredDate = f.optString("RequiredDate"),
            status = f.optString("Status", "مسودة"),
            notes = f.optString("Notes"),
            lines = linesFromFields(f)
        )
    }
}
