/*
 * Posts a courier rating for an order on the IO dispatcher and parses the JSON reply into a
 * StoreCourierRatingResult.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.StoreCourierRatingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun StorefrontApi.rateCourier(
    rating: Int,
    comment: String,
    orderNo: String,
    token: String,
): StoreCourierRatingResult = withContext(Dispatchers.IO) {
    // The order number and token are URL-encoded into the path and query, the comment is trimmed,
    // and the rating is sent exactly as passed.
    StoreCourierRatingResult.fromJson(JSONObject(request(
        "POST",
        storePath("/orders/${encode(orderNo)}/delivery/rating?token=${encode(token)}"),
        JSONObject().put("rating", rating).put("comment", comment.trim()).toString(),
    )))
}
