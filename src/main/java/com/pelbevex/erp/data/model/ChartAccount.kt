/*
 * Converts chart-of-accounts entries between Kotlin objects and org.json objects. toJson writes
 * every field under a camelCase key. fromJson reads those keys first and falls back to PascalCase
 * spellings, so it accepts both its own output and PascalCase input. fromFields reads a flatter
 * map that may use several alias names per field, and it converts text into numbers and booleans
 * leniently. Both readers fill absent fields with the constructor defaults and never produce a
 * level below 1.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * When isGroupAccount is not given, it defaults to the opposite of isPosting: a posting account is
 * not a group, and a non-posting account is.
 */
data class ChartAccount(
    val code: String,
    val arabicName: String,
    val englishName: String,
    val type: String,
    val nature: String,
    val parentCode: String?,
    val isPosting: Boolean,
    val balance: Double = 0.0,
    val level: Int = 1,
    val isGroupAccount: Boolean = !isPosting,
    val isActive: Boolean = true,
    val accountType: String = "",
    val reconcile: Boolean = false,
    val allowManual: Boolean = true,
    val requireCostCenter: Boolean = false,
    val defaultTax: String = "",
    val currency: String = "",
    val tags: String = "",
    val notes: String = "",
    val origin: String = "",
    val isDeleted: Boolean = false,
) {
    /**
     * The comparison with ORIGIN_PELBEVEX is exact and case-sensitive, so an origin of "pelbevex"
     * gives false.
     */
    val inPelbevexTree: Boolean get() = origin == ORIGIN_PELBEVEX

    /**
     * A null parentCode is written as JSONObject.NULL, so the key is still present in the output.
     * fromJson then rejects the text "null" when it reads the parent back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("code", code)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("type", type)
        .put("nature", nature)
        .put("parentCode", parentCode ?: JSONObject.NULL)
        .put("isPosting", isPosting)
        .put("balance", balance)
        .put("level", level)
        .put("isGroupAccount", isGroupAccount)
        .put("isActive", isActive)
        .put("accountType", accountType)
        .put("reconcile", reconcile)
        .put("allowManual", allowManual)
        .put("requireCostCenter", requireCostCenter)
        .put("defaultTax", defaultTax)
        .put("currency", currency)
        .put("tags", tags)
        .put("notes", notes)
        .put("origin", origin)
        .put("isDeleted", isDeleted)

    companion object {
        const val ORIGIN_PELBEVEX = "PELBEVEX"

        // Falls back to the secondary key whenever the primary key is missing or holds only
        // blanks, not just when it is missing.
        private fun JSONObject.textValue(primary: String, secondary: String): String {
            val first = optString(primary)
            return first.ifBlank { optString(secondary) }
        }

        /**
         * قراءة المفاتيح بصيغة camelCase مع الرجوع إلى صيغة PascalCase عند غيابها.
         */
        fun fromJson(json: JSONObject): ChartAccount {
            // A present camelCase key wins even if its value is false. If neither key exists,
            // optBoolean yields false.
            val posting =
                json.optBoolean(if (json.has("isPosting")) "isPosting" else "IsPosting")
            // A blank parent or the literal text null, in any letter case, becomes a Kotlin null.
            val parent = json.textValue("parentCode", "ParentCode")
                .takeIf { it.isNotBlank() && !it.equals("null", true) }
            // A missing level reads as 0 and is raised to 1. A stored -3 also becomes 1.
            val explicitLevel =
                json.optInt(if (json.has("level")) "level" else "Level", 0)
            return ChartAccount(
                code = json.textValue("code", "Code"),
                arabicName = json.textValue("arabicName", "ArabicName"),
                englishName = json.textValue("englishName", "EnglishName"),
                type = json.textValue("type", "Type"),
                nature = json.textValue("nature", "Nature"),
                parentCode = parent,
                isPosting = posting,
                balance = json.optDouble(if (json.has("balance")) "balance" else "Balance", 0.0),
                level = explicitLevel.coerceAtLeast(1),
                isGroupAccount = when {
                    // Only the spelling that is actually present decides the value. With neither
                    // key, the result follows the posting flag as the constructor does.
                    json.has("isGroupAccount") -> json.optBoolean("isGroupAccount")
                    json.has("IsGroupAccount") ->
                        json.optBoolean("IsGroupAccount")
                    else -> !posting
                },
                isActive = when {
                    // Unlike isPosting, a missing active flag defaults to true.
                    json.has("isActive") -> json.optBoolean("isActive", true)
                    json.has("IsActive") -> json.optBoolean("IsActive", true)
                    else -> true
                },
                accountType = json.textValue("accountType", "AccountKind"),
                reconcile =
                    json.optBoolean("reconcile", json.optBoolean("Reconcile", false)),
                allowManual =
                    json.optBoolean("allowManual", json.optBoolean("AllowManual", true)),
                requireCostCenter = json.optBoolean(
                    "requireCostCenter",
                    json.optBoolean("RequireCostCenter", false),
                ),
                defaultTax = json.textValue("defaultTax", "DefaultTax"),
                currency = json.textValue("currency", "Currency"),
                tags = json.textValue("tags", "Tags"),
                notes = json.textValue("notes", "Notes"),
                origin = json.textValue("origin", "Origin"),
                isDeleted =
                    json.optBoolean("isDeleted", json.optBoolean("IsDeleted", false)),
            )
        }

        /**
         * أول قيمة غير فارغة من بين الأسماء المعطاة، أو نص فارغ.
         */
        private fun JSONObject.odooText(vararg names: String): String {
            // Names are tried in the order given. The first non-blank value wins, so a blank
            // "Code" still lets "AccountCode" supply the value.
            for (name in names) {
                val value = optString(name)
                if (value.isNotBlank()) return value
            }
            return ""
        }

        // أول اسم موجود يحدد النتيجة؛ النصوص تُقبل كـ true أو 1 أو نعم
        private fun JSONObject.odooBool(vararg names: String, default: Boolean): Boolean {
            // Presence alone decides which name is used. A present but unrecognised value stops
            // the search, so {"IsPosting":"yes"} gives false without checking "isPosting".
            for (name in names) {
                if (!has(name)) continue
                val raw = opt(name)
                if (raw is Boolean) return raw
                // Non-boolean values are compared as text: "1" and "true" give true, but "1.0"
                // gives false. JSONObject.NULL reads as "null" and gives false rather than the
                // default.
                val text = raw.toString()
                return text.equals("true", true) || text == "1" || text.equals("نعم", true)
            }
            return default
        }

        // Every value goes through odooText or odooBool, so numbers and flags that arrive as text
        // are accepted.
        fun fromFields(fields: JSONObject): ChartAccount {
            val posting = fields.odooBool(
                "IsPosting", "isPosting", "AllowPosting", "allowPosting", default = false,
            )
            // Unlike fromJson, only a blank parent is turned into null here.
            val parent = fields.odooText("ParentCode", "parentCode", "ParentAccountCode", "parentAccountCode")
            // Unparseable numbers fall back to defaults. For example, balance "abc" becomes 0.0,
            // and level "x" or "0" becomes 1.
            return ChartAccount(
                code = fields.odooText("Code", "code", "AccountCode", "accountCode"),
                arabicName = fields.odooText("ArabicName", "arabicName", "AccountNameAr", "accountNameAr"),
                englishName = fields.odooText("EnglishName", "englishName", "AccountNameEn", "accountNameEn"),
                type = fields.odooText("Type", "type", "AccountType", "accountType"),
                nature = fields.odooText("Nature", "nature", "NormalBalance", "normalBalance"),
                parentCode = parent.ifBlank { null },
                isPosting = posting,
                balance = fields.odooText("Balance", "balance").toDoubleOrNull() ?: 0.0,
                level = fields.odooText("Level", "level").toIntOrNull()?.coerceAtLeast(1) ?: 1,
                isGroupAccount = fields.odooBool("IsGroupAccount", "isGroupAccount", default = !posting),
                isActive = fields.odooBool("IsActive", "isActive", default = true),
                accountType = fields.odooText("AccountKind", "accountType"),
                reconcile = fields.odooBool("Reconcile", "reconcile", default = false),
                allowManual = fields.odooBool("AllowManual", "allowManual", default = true),
                requireCostCenter = fields.odooBool(
                    "RequireCostCenter", "requireCostCenter", default = false,
                ),
                defaultTax = fields.odooText("DefaultTax", "defaultTax"),
                currency = fields.odooText("Currency", "currency"),
                tags = fields.odooText("Tags", "tags"),
                notes = fields.odooText("Notes", "notes"),
                origin = fields.odooText("Origin", "origin"),
                isDeleted = fields.odooBool("IsDeleted", "isDeleted", default = false),
            )
        }
    }
}
