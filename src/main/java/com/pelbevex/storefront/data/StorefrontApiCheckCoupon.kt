/*
 * Checks whether a coupon applies to a cart by posting the trimmed code with the cart lines,
 * without a session token, and parses the reply into a StoreCouponCheck.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.StoreCouponCheck
import org.json.JSONObject

internal suspend fun StorefrontApi.checkCoupon(code: String, cart: List<CartLine>): StoreCouponCheck {
    val body = JSONObject()
        .put("code", code.trim())
        .put("lines", cartLinesJson(cart))
    return StoreCouponCheck.fromJson(JSONObject(request("POST", storePath("/coupons/check"), body.toString())))
}
