/*
 * Converts a project cost entry to and from a JSONObject using the same field keys in both
 * directions, tied to its project through ProjectNo.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class ErpProjectCost(
  val costNo: String,
  val projectNo: String,
  val costType: String,
  val amount: Double,
  val referenceNo: String,
  val status: String,
) {
  fun toFields(): JSONObject =
    JSONObject()
      .put("CostNo", costNo)
      .put("ProjectNo", projectNo)
      .put("CostType", costType)
      .put("Amount", amount)
      .put("ReferenceNo", referenceNo)
      .put("Status", status)

  companion object {
    // Absent keys give empty strings, an Amount of 0.0 and default cost type and status strings;
    // unlike progress elsewhere, Amount is not clamped, so negative values pass through.
    fun fromFields(fields: JSONObject): ErpProjectCost =
      ErpProjectCost(
        costNo = fields.optString("CostNo"),
        projectNo = fields.optString("ProjectNo"),
        costType = fields.optString("CostType", "أخرى"),
        amount = fields.optDouble("Amount", 0.0),
        referenceNo = fields.optString("ReferenceNo"),
        status = fields.optString("Status", "مسجل"),
      )
  }
}
