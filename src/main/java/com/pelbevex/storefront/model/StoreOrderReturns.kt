/*
 * Parses the return state of one order from JSON: whether a new return may be requested, the
 * allowed reasons, each line's returnable quantity, and earlier return requests with their own
 * lines. fromJson first reads the three top-level arrays, then maps each entry by index into the
 * nested model objects. Missing scalars fall back to empty strings, false, zero or a thirty-day
 * window, so partial payloads still parse.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

data class StoreOrderReturns(
    val orderNo: String,
    val canRequest: Boolean,
    val message: String,
    val windowDays: Int,
    val reasons: List<String>,
    val lines: List<StoreReturnableLine>,
    val requests: List<StoreReturnRequest>,
) {
    companion object {
        fun fromJson(json: JSONObject): StoreOrderReturns {
            // optJSONArray yields null for a missing or non-array key, so an empty JSONArray is
            // used instead and the mapped list comes out empty.
            val reasonsArr = json.optJSONArray("reasons") ?: JSONArray()
            val linesArr = json.optJSONArray("lines") ?: JSONArray()
            val requestsArr = json.optJSONArray("requests") ?: JSONArray()
            return StoreOrderReturns(
                orderNo = json.optString("orderNo"),
                canRequest = json.optBoolean("canRequest", false),
                message = json.optString("message"),
                windowDays = json.optInt("windowDays", 30),
                reasons = (0 until reasonsArr.length()).map { reasonsArr.optString(it) }.filter { it.isNotBlank() },
                lines = (0 until linesArr.length()).map { i ->
                    val obj = linesArr.getJSONObject(i)
                    // Each entry must be a JSON object, because getJSONObject throws JSONException
                    // otherwise and that aborts the whole parse. Reason entries instead go through
                    // optString, and blank ones are filtered out.
                    StoreReturnableLine(
                        productCode = obj.optString("productCode"),
                        variantId = obj.optString("variantId"),
                        productName = obj.optString("productName"),
                        ordered = obj.optDouble("ordered", 0.0),
                        returnable = obj.optDouble("returnable", 0.0),
                        unitPrice = obj.optDouble("unitPrice", 0.0),
                    )
                },
                requests = (0 until requestsArr.length()).map { i ->
                    val obj = requestsArr.getJSONObject(i)
                    // Each request's own line array gets the same null-to-empty handling, so a
                    // request without lines parses with an empty list.
                    val ls = obj.optJSONArray("lines") ?: JSONArray()
                    StoreReturnRequest(
                        returnId = obj.optString("returnId"),
                        status = obj.optString("status"),
                        statusText = obj.optString("statusText"),
                        reason = obj.optString("reason"),
                        note = obj.optString("note"),
                        lines = (0 until ls.length()).map { j ->
                            val l = ls.getJSONObject(j)
                            StoreReturnLine(
                                productCode = l.optString("productCode"),
                                variantId = l.optString("variantId"),
                                productName = l.optString("productName"),
                                quantity = l.optDouble("quantity", 0.0),
                                unitPrice = l.optDouble("unitPrice", 0.0),
                            )
                        },
                        refundAmount = obj.optDouble("refundAmount", 0.0),
                        decisionNote = obj.optString("decisionNote"),
                        createdAt = obj.optString("createdAt"),
                    )
                },
            )
        }
    }
}
