/*
 * Turns one store-order JSON object into an immutable StoreOrder, along with its line items. All
 * parsing lives in the companion's from, which reads each property from a wire key that does not
 * always match its name: for example customerName fills customer and vatTotal fills vat.
 */
package com.pelbevex.erp.feature.store

import org.json.JSONArray
import org.json.JSONObject

data class StoreOrder(
    val orderNo: String,
    val createdAt: String,
    val status: String,
    val customer: String,
    val phone: String,
    val email: String,
    val city: String,
    val address: String,
    val notes: String,
    val delivery: String,
    val payment: String,
    val subtotal: Double,
    val discount: Double,
    val vat: Double,
    val total: Double,
    val lat: Double?,
    val lng: Double?,
    val courier: String,
    val courierPhone: String,
    val eta: Int?,
    val lines: List<OrderLine>,
) {
    companion object {
        /**
         * Money fields fall back to 0.0 when absent. Latitude, longitude and etaMinutes become
         * null when the key is missing or holds JSON null, so "not known" stays distinct from
         * zero. A missing lines array gives an empty list.
         */
        fun from(j: JSONObject): StoreOrder = StoreOrder(
            orderNo = j.str("orderNo"),
            createdAt = j.str("createdAt"),
            status = j.str("status"),
            customer = j.str("customerName"),
            phone = j.str("phone"),
            email = j.str("email"),
            city = j.str("city"),
            address = j.str("address"),
            notes = j.str("customerNotes"),
            delivery = j.str("deliveryMethod"),
            payment = j.str("paymentMethod"),
            subtotal = j.optDouble("subtotal", 0.0),
            discount = j.optDouble("discount", 0.0),
            vat = j.optDouble("vatTotal", 0.0),
            total = j.optDouble("total", 0.0),
            lat = if (j.isNull("customerLatitude")) null else j.optDouble("customerLatitude"),
            lng = if (j.isNull("customerLongitude")) null else j.optDouble("customerLongitude"),
            courier = j.str("courierName"),
            courierPhone = j.str("courierPhone"),
            eta = if (j.isNull("etaMinutes")) null else j.optInt("etaMinutes"),
            lines = (j.optJSONArray("lines") ?: JSONArray()).objects().map {
                // Arguments are positional: product code, name, unit, quantity, unit price, line
                // discount. Their order must match OrderLine's constructor.
                OrderLine(
                    it.str("productCode"),
                    it.str("productName"),
                    it.str("unit"),
                    it.optDouble("quantity", 0.0),
                    it.optDouble("unitPrice", 0.0),
                    it.optDouble("discount", 0.0),
                )
            },
        )
    }
}
