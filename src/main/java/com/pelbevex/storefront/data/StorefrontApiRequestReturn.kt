/*
 * Requests a return for chosen lines of an order. It builds a JSON body of lines, reason and note,
 * posts it on the IO dispatcher to the order's returns path with the URL-encoded token, and parses
 * StoreOrderReturns from the reply.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.StoreOrderReturns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun StorefrontApi.requestReturn(
    reason: String,
    note: String,
    orderNo: String,
    token: String,
    lines: List<Triple<String, String, Double>>, // productCode, variantId (or ""), quantity
): StoreOrderReturns = withContext(Dispatchers.IO) {
    // Each Triple becomes one line object, and variantId is added only when it is non-blank. For
    // example, ("ABC", "", 2.0) is sent as productCode ABC with quantity 2.0 and no variantId. An
    // empty list still sends an empty lines array, and only the note is trimmed.
    StoreOrderReturns.fromJson(
        JSONObject(request(
            "POST",
            storePath("/orders/${encode(orderNo)}/returns?token=${encode(token)}"),
            JSONObject()
                .put("lines", JSONArray().also { arr ->
                    lines.forEach { (code, variantId, quantity) ->
                        arr.put(JSONObject()
                            .put("productCode", code)
                            .put("quantity", quantity)
                            .also { line ->
                                if (variantId.isNotBlank()) line.put("variantId", variantId)
                            })
                    }
                })
                .put("reason", reason)
                .put("note", note.trim())
                .toString(),
        ))
    )
}
