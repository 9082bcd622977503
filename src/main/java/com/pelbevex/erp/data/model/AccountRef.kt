/*
 * Pairs an account code and name for a role and maps them to and from a JSON object keyed "Code"
 * and "Name".
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * الحساب الموصّل بدور معيّن في إعدادات الشركة.
 *
 * [code] رمز الحساب في شجرة الحسابات. إن كان فارغاً يُستبدل برمز الدور الافتراضي،
 * وكذلك [name] يُستبدل باسم حساب الدور الافتراضي.
 */
data class AccountRef(
    val code: String,
    val name: String,
) {
    fun toJson(): JSONObject = JSONObject().put("Code", code).put("Name", name)

    companion object {
        fun fromJson(j: JSONObject?, role: AccountRole): AccountRef {
            // Each field falls back on its own, so a null object, a missing key or a blank value
            // yields the role default; CASH read from empty JSON gets code 110102.
            val code = j?.optString("Code").orEmpty().ifBlank { role.code }
            val name = j?.optString("Name").orEmpty().ifBlank { role.accountName }
            return AccountRef(code = code, name = name)
        }
    }
}
