/*
 * Parses branch JSON whose keys vary in spelling and case, taking the first usable alternative for
 * each field, and writes back only camel-case keys, so toFields output parses to equal values.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * A deliberately small branch projection used by the HR UI. Fields are read
 * from several alternative key spellings.
 */
data class HrBranchRecord(
    val branchCode: String,
    val arabicName: String,
    val englishName: String,
    val city: String,
    val isActive: Boolean = true,
) {
    fun toFields(): JSONObject = JSONObject()
        .put("branchCode", branchCode)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("city", city)
        .put("isActive", isActive)

    companion object {
        // Returns the first trimmed value that is non-blank and not the text "null", e.g.
        // {"code":" ","Code":"B1"} gives B1; empty when no key qualifies.
        private fun JSONObject.pick(vararg keys: String): String {
            for (key in keys) {
                val value = optString(key).trim()
                if (value.isNotBlank() && value != "null") return value
            }
            return ""
        }

        fun fromFields(j: JSONObject, reference: String = ""): HrBranchRecord {
            // With no code under any accepted key, the trimmed reference argument is used instead.
            val code = j.pick("branchCode", "BranchCode", "code", "Code").ifBlank { reference.trim() }
            val name = j.pick("arabicName", "ArabicName", "branchName", "BranchName", "name", "Name")
            val english = j.pick("englishName", "EnglishName")
            val city = j.pick("city", "City", "address", "Address")
            // isActive wins over IsActive, and with neither present the record is active; either
            // way activeFlag is handed the value under the isActive key.
            val active = if (j.has("isActive")) {
                j.activeFlag()
            } else {
                JSONObject().put("isActive", j.opt("IsActive") ?: true).activeFlag()
            }

            return HrBranchRecord(code, name, english, city, active)
        }
    }
}
