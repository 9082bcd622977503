/*
 * Holds a customer's contact details and boolean flags; constructor defaults and fromJson give the
 * same value for every absent field.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreCustomerContact(
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val whatsApp: String = "",
    val altPhone: String = "",
    val city: String = "",
    val district: String = "",
    val preferredContact: String = "whatsapp",
    val allowWhatsApp: Boolean = false,
    val allowOffers: Boolean = false,
    val phoneVerified: Boolean = false
) {
    /** The editable fields that saveContact sends; email, phone and phoneVerified are the server's. */
    fun toJson(): JSONObject = JSONObject()
        .put("fullName", fullName.trim())
        .put("whatsApp", whatsApp.trim())
        .put("altPhone", altPhone.trim())
        .put("city", city.trim())
        .put("district", district.trim())
        .put("preferredContact", preferredContact)
        .put("allowWhatsApp", allowWhatsApp)
        .put("allowOffers", allowOffers)

    companion object {
        /**
         * Missing strings become empty and missing flags false, so phoneVerified is false unless
         * the JSON says true.
         */
        fun fromJson(json: JSONObject): StoreCustomerContact {
            return StoreCustomerContact(
                fullName = json.optString("fullName"),
                email = json.optString("email"),
                phone = json.optString("phone"),
                whatsApp = json.optString("whatsApp"),
                altPhone = json.optString("altPhone"),
                city = json.optString("city"),
                district = json.optString("district"),
                preferredContact = json.optString("preferredContact", "whatsapp"),
                allowWhatsApp = json.optBoolean("allowWhatsApp"),
                allowOffers = json.optBoolean("allowOffers"),
                phoneVerified = json.optBoolean("phoneVerified")
            )
        }
    }
}
