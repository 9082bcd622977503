/*
 * Holds a party's WhatsApp number, email and opt-out flag, and converts them to and from org.json
 * using the same three keys.
 */
package com.pelbevex.erp.feature.messaging

import org.json.JSONObject

/**
 * Messaging contacts of a customer/supplier.
 *
 * - [whatsapp]: digits-only international number (E.164 without '+').
 * - [email]: recipient address.
 * - [optOut]: per-contact opt-out flag.
 */
data class MsgContact(
    val whatsapp: String = "",
    val email: String = "",
    val optOut: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("whatsapp", whatsapp).put("email", email).put("optOut", optOut)

    companion object {
        // A null object or missing keys give empty strings and false, so parsing never fails and
        // yields the default contact.
        fun of(o: JSONObject?): MsgContact = MsgContact(
            whatsapp = o?.optString("whatsapp").orEmpty(),
            email = o?.optString("email").orEmpty(),
            optOut = o?.optBoolean("optOut") == true,
        )
    }
}
