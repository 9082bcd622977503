/*
 * Converts a sales return and its lines between objects and JSON. toJson writes camelCase keys and
 * nests each line's own JSON under "lines". fromPayload reads camelCase or capitalized keys, with
 * or without a wrapping object, and builds each line through SalesReturnLine.fromJson.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

data class SalesReturn(
    val returnNo: String,
    val originalInvoiceNo: String,
    val returnDate: String,
    val customerCode: String,
    val reason: String,
    val subtotal: Double,
    val vatTotal: Double,
    val total: Double,
    val status: String,
    val lines: List<SalesReturnLine>
) {
    fun toJson(): JSONObject {
        val obj = JSONObject()
            .put("returnNo", returnNo)
            .put("originalInvoiceNo", originalInvoiceNo)
            .put("returnDate", returnDate)
            .put("customerCode", customerCode)
            .put("reason", reason)
            .put("subtotal", subtotal)
            .put("vatTotal", vatTotal)
            .put("total", total)
            .put("status", status)

        val linesArr = JSONArray()
        // Lines keep their list order, and an empty list still writes an empty "lines" array.
        lines.forEach { linesArr.put(it.toJson()) }
        obj.put("lines", linesArr)
        return obj
    }

    companion object {
        fun fromPayload(payload: JSONObject): SalesReturn {
            // The record may be wrapped under "salesReturn" or "SalesReturn"; otherwise the
            // payload itself is read as the record.
            val data = payload.optJSONObject("salesReturn")
                ?: payload.optJSONObject("SalesReturn")
                ?: payload

            // A missing lines array gives an empty list instead of an error.
            val linesArr = data.optJSONArray("lines")
                ?: data.optJSONArray("Lines")
                ?: JSONArray()

            // Each string takes the camelCase value, then the capitalized one, then empty. Each
            // number uses the camelCase key whenever it exists, else the capitalized key with 0.0
            // as default, so {"Total": 9.5} gives total 9.5. getJSONObject throws if a lines
            // element is not an object.
            return SalesReturn(
                returnNo = data.optString("returnNo", data.optString("ReturnNo")),
                originalInvoiceNo = data.optString("originalInvoiceNo", data.optString("OriginalInvoiceNo")),
                returnDate = data.optString("returnDate", data.optString("ReturnDate")),
                customerCode = data.optString("customerCode", data.optString("CustomerCode")),
                reason = data.optString("reason", data.optString("Reason")),
                subtotal = if (data.has("subtotal")) data.optDouble("subtotal") else data.optDouble("Subtotal", 0.0),
                vatTotal = if (data.has("vatTotal")) data.optDouble("vatTotal") else data.optDouble("VatTotal", 0.0),
                total = if (data.has("total")) data.optDouble("total") else data.optDouble("Total", 0.0),
                status = data.optString("status", data.optString("Status")),
                lines = (0 until linesArr.length()).map { SalesReturnLine.fromJson(linesArr.getJSONObject(it)) }
            )
        }
    }
}
