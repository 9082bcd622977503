/*
 * Holds a category's costing method and its optional inventory, COGS and sales account references,
 * with conversion to and from JSON keyed by capitalised field names.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class CategoryAccounting(
    val category: String,
    val costing: String = "",
    val inventory: AccountRef? = null,
    val cogs: AccountRef? = null,
    val sales: AccountRef? = null
) {
    /**
     * An account that is null is passed to put as null, which leaves that key out, so fromJson
     * reads it back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("Category", category)
        .put("Costing", costing)
        .put("Inventory", inventory?.toJson())
        .put("Cogs", cogs?.toJson())
        .put("Sales", sales?.toJson())

    /**
     * Missing Category or Costing keys read back as empty strings through optString, and a missing
     * account Name becomes an empty name.
     */
    companion object {
        // An account whose code is blank is treated as not set.
        fun fromJson(j: JSONObject): CategoryAccounting = CategoryAccounting(
            category = j.optString("Category"),
            costing = j.optString("Costing"),
            inventory = j.optJSONObject("Inventory")?.let { AccountRef(it.optString("Code"), it.optString("Name")).takeIf { ref -> ref.code.isNotBlank() } },
            cogs = j.optJSONObject("Cogs")?.let { AccountRef(it.optString("Code"), it.optString("Name")).takeIf { ref -> ref.code.isNotBlank() } },
            sales = j.optJSONObject("Sales")?.let { AccountRef(it.optString("Code"), it.optString("Name")).takeIf { ref -> ref.code.isNotBlank() } }
        )
    }
}
