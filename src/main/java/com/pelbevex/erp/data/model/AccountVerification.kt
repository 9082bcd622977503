/*
 * Holds the phone-verification state read from a JSON reply, and every field defaults to empty or
 * false.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** نتيجة تأكيد أو إرسال كود تحقق الهاتف. */
data class AccountVerification(
    val phone: String = "",
    val verified: Boolean = false,
    val verifiedAt: String = "",
    /** هل يُنتظر إدخال الكود؟ */
    val codePending: Boolean = false,
    val message: String = "",
) {
    companion object {
        /**
         * optString turns a JSON null into the text "null", so verifiedAt maps that text to empty,
         * and missing keys give "" or false.
         */
        fun fromJson(o: JSONObject) = AccountVerification(
            phone = o.optString("phone"),
            verified = o.optBoolean("verified"),
            verifiedAt = o.optString("verifiedAt").let { if (it == "null") "" else it },
            codePending = o.optBoolean("codePending"),
            message = o.optString("message"),
        )
    }
}
