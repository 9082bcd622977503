/*
 * Extension calls on StorefrontApi send a product review and a customer's delivery location as
 * JSON bodies on the IO dispatcher. Each call parses the reply into a model object. A helper turns
 * cart lines into a JSON array.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.StoreDeliveryTracking
import com.pelbevex.storefront.model.StoreProductReviews
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The comment is trimmed before sending, but rating goes as given. The session token is passed as
 * the bearer token rather than in the path.
 */
internal suspend fun StorefrontApi.submitProductReview(
    productCode: String,
    rating: Int,
    comment: String,
    sessionToken: String
): StoreProductReviews = withContext(Dispatchers.IO) {
    StoreProductReviews.fromJson(
        JSONObject(
            request(
                method = "POST",
                path = storePath("/products/${encode(productCode)}/reviews"),
                body = JSONObject()
                    .put("rating", rating)
                    .put("comment", comment.trim())
                    .toString(),
                bearerToken = sessionToken
            )
        )
    )
}

/**
 * Unlike the review call, the token travels as an encoded query parameter and no bearer token is
 * passed. The reply is read as delivery tracking.
 */
internal suspend fun StorefrontApi.updateCustomerLocation(
    orderNo: String,
    token: String,
    latitude: Double,
    longitude: Double
): StoreDeliveryTracking = withContext(Dispatchers.IO) {
    StoreDeliveryTracking.fromJson(
        JSONObject(
            request(
                method = "POST",
                path = storePath("/orders/${encode(orderNo)}/delivery/customer-location?token=${encode(token)}"),
                body = JSONObject()
                    .put("latitude", latitude)
                    .put("longitude", longitude)
                    .toString()
            )
        )
    )
}

fun cartLinesJson(cart: List<CartLine>): JSONArray = JSONArray().apply {
    cart.forEach { line ->
        put(
            JSONObject()
                .put("productCode", line.product.code)
                .put("quantity", line.quantity)
                .apply {
                    // A blank variantId, such as one of spaces only, is left out, so that line
                    // carries just productCode and quantity.
                    if (line.product.variantId.isNotBlank()) put("variantId", line.product.variantId)
                }
        )
    }
}
