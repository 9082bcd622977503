/*
 * Stores perpetual or periodic inventory, the default costing method, an account per AccountRole
 * and per-category overrides. It saves them as flat fields with nested JSON strings. Category
 * lookups fall back to the global costing or role account when the category is unknown or leaves
 * the value unset.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * إعدادات المخزون المحاسبي: الجرد الدائم/الدوري، طريقة التقييم الافتراضية،
 * تعيين الحسابات، وتخصيص الحسابات حسب الفئة.
 */
data class InventoryAccountingSettings(
    val perpetual: Boolean = true,
    val costing: String = "AVCO",
    val accounts: Map<AccountRole, AccountRef> = emptyMap(),
    val categories: List<CategoryAccounting> = emptyList(),
    val updatedAt: String = "",
) {
    /** حساب بدور معيّن، مع العودة إلى الشجرة القياسية إن لم يُحفظ صراحةً. */
    fun account(role: AccountRole): AccountRef = accounts[role] ?: AccountRef(role.code, role.accountName)

    /**
     * Matching is case-insensitive against the trimmed argument. Blank category names never match,
     * a null argument finds nothing, and among duplicate names the first one wins.
     */
    private fun cat(category: String?) = categories.firstOrNull {
        it.category.isNotBlank() && it.category.equals(category?.trim(), ignoreCase = true)
    }
    /**
     * A blank costing override also falls back to the global costing.
     */
    fun costingFor(category: String?): String = cat(category)?.costing?.takeIf { it.isNotBlank() } ?: costing
    fun inventoryFor(category: String?): AccountRef = cat(category)?.inventory ?: account(AccountRole.INVENTORY)
    fun cogsFor(category: String?): AccountRef = cat(category)?.cogs ?: account(AccountRole.COGS)
    fun salesFor(category: String?): AccountRef = cat(category)?.sales ?: account(AccountRole.SALES)

    /** أكواد حسابات المخزون المعروفة. */
    val inventoryCodes: Set<String>
        get() = (categories.mapNotNull { it.inventory?.code } + account(AccountRole.INVENTORY).code).toSet()

    fun toFields(): JSONObject {
        // Every role is written, with unsaved ones filled from the standard code and name, so a
        // save and reload turns defaults into explicit entries.
        val acc = JSONObject().apply { AccountRole.entries.forEach { put(it.name, account(it).toJson()) } }
        val cats = JSONArray().apply { categories.forEach { put(it.toJson()) } }
        return JSONObject().apply {
            put("Perpetual", perpetual)
            put("Costing", costing)
            put("AccountsJson", acc.toString())
            put("CategoriesJson", cats.toString())
            put("UpdatedAt", updatedAt)
        }
    }

    companion object {
        fun fromFields(f: JSONObject): InventoryAccountingSettings {
            // Returns null when the field is absent or not a JSON object, so AccountRef.fromJson
            // then receives null for every role.
            fun json(name: String) = runCatching { JSONObject(f.optString(name)) }.getOrNull()
            val acc = json("AccountsJson")
            // A missing or malformed CategoriesJson gives an empty list. A single bad entry makes
            // getJSONObject throw and discards the whole list.
            val cats = runCatching {
                val a = JSONArray(f.optString("CategoriesJson"))
                List(a.length()) { i -> CategoryAccounting.fromJson(a.getJSONObject(i)) }
            }.getOrDefault(emptyList())
            return InventoryAccountingSettings(
                perpetual = f.optBoolean("Perpetual", true),
                costing = CostingMethod.normalize(f.optString("Costing")),
                accounts = AccountRole.entries.associateWith { role ->
                    AccountRef.fromJson(acc?.optJSONObject(role.name), role)
                },
                categories = cats.filter { it.category.isNotBlank() },
                updatedAt = f.optString("UpdatedAt"),
            )
        }
    }
}
