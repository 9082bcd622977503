/*
 * Saves the customer's contact details. The text fields are trimmed into a JSON body and posted to
 * the account contact path with the session token on the IO dispatcher, and the contact is parsed
 * from the reply.
 */
package com.pelbevex.storefront.data

import com.pelbevex.storefront.model.StoreCustomerContact
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * sessionToken is handed to request unchanged, null included, whereas sendSupportTicket turns a
 * blank token into null.
 */
suspend fun StorefrontApi.saveContact(
    contact: StoreCustomerContact,
    sessionToken: String?,
): StoreCustomerContact = withContext(Dispatchers.IO) {
    // The strings are trimmed, but preferredContact and both flags are sent as they are. Callers
    // get back the parsed reply rather than the argument.
    StoreCustomerContact.fromJson(
        JSONObject(request(
            "POST",
            storePath("/account/contact"),
            JSONObject()
                .put("fullName", contact.fullName.trim())
                .put("whatsApp", contact.whatsApp.trim())
                .put("altPhone", contact.altPhone.trim())
                .put("city", contact.city.trim())
                .put("district", contact.district.trim())
                .put("preferredContact", contact.preferredContact)
                .put("allowWhatsApp", contact.allowWhatsApp)
                .put("allowOffers", contact.allowOffers)
                .toString(),
            sessionToken,
        ))
    )
}
