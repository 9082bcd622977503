/*
 * Places an order by posting the customer's checkout details and cart lines with the session
 * token, then parses the reply into a StoreOrderReceipt.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.CartLine
import com.pelbevex.storefront.model.CustomerCheckout
import com.pelbevex.storefront.model.StoreOrderReceipt
import org.json.JSONObject

internal suspend fun StorefrontApi.checkout(
    customer: CustomerCheckout,
    cart: List<CartLine>,
    sessionToken: String?,
): StoreOrderReceipt {
    val body = JSONObject()
        .put("customerName", customer.customerName)
        .put("phone", customer.phone)
        .put("email", customer.email)
        .put("address", customer.address)
        .put("city", customer.city)
        .put("notes", customer.notes)
        .put("deliveryMethod", customer.deliveryMethod)
        .put("paymentMethod", customer.paymentMethod)
        .put("couponCode", customer.couponCode)
        .apply {
            // Coordinates are added only when present, so a missing latitude or longitude leaves
            // its key out of the body.
            customer.customerLatitude?.let { put("customerLatitude", it) }
            customer.customerLongitude?.let { put("customerLongitude", it) }
        }
        .put("lines", cartLinesJson(cart))
    return StoreOrderReceipt.fromJson(JSONObject(request("POST", storePath("/orders"), body.toString(), sessionToken)))
}
