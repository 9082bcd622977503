/*
 * Holds a supplier's code, names, phone, tax number and balance, and maps them to and from a
 * JSONObject with camelCase keys. Output from toPayload is read back unchanged by fromPayload.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class Supplier(
    val code: String,
    val arabicName: String,
    val englishName: String,
    val phone: String,
    val taxNumber: String,
    val balance: Double
) {
    fun toPayload(): JSONObject {
        return JSONObject()
            .put("code", code)
            .put("arabicName", arabicName)
            .put("englishName", englishName)
            .put("phone", phone)
            .put("taxNumber", taxNumber)
            .put("balance", balance)
    }

    companion object {
        /**
         * Absent strings read as empty and an absent balance as 0.0. Balance is not clamped, so
         * negative values pass through as stored.
         */
        fun fromPayload(json: JSONObject): Supplier {
            return Supplier(
                code = json.optString("code"),
                arabicName = json.optString("arabicName"),
                englishName = json.optString("englishName"),
                phone = json.optString("phone"),
                taxNumber = json.optString("taxNumber"),
                balance = json.optDouble("balance", 0.0)
            )
        }
    }
}
