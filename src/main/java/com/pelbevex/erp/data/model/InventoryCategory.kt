/*
 * Converts an inventory category to and from a JSON field object with capitalized keys, and
 * derives root, removed and restorable state from parentCode and status.
 */
package com.pelbevex.erp.data.model

import kotlin.text.isBlank
import org.json.JSONObject

/**
 * فئة من فئات المخزون.
 */
data class InventoryCategory(
    val code: String,
    val name: String,
    val parentCode: String,
    val parentName: String,
    val status: String,
    val notes: String,
    val imagePath: String = "",
    val showInStore: Boolean = true,
    val showInPos: Boolean = true
) {
    /**
     * A blank or whitespace-only parentCode marks a top-level category.
     */
    fun isRoot(): Boolean = parentCode.isBlank()

    /**
     * Purged counts as removed, but isRestorable accepts only InventoryCategoryRemoved, so a
     * purged category is removed yet not restorable.
     */
    fun isRemoved(): Boolean = status == InventoryCategoryRemoved || status == InventoryCategoryPurged

    fun isRestorable(): Boolean = status == InventoryCategoryRemoved

    /**
     * These keys must match the ones fromFields reads, or a round trip loses values.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("Code", code)
        .put("Name", name)
        .put("ParentCode", parentCode)
        .put("ParentName", parentName)
        .put("Status", status)
        .put("Notes", notes)
        .put("ImagePath", imagePath)
        .put("ShowInStore", showInStore)
        .put("ShowInPos", showInPos)

    companion object {
        // Missing keys become empty strings, except Status, which gets a fixed default, and both
        // visibility flags, which default to true as in the constructor.
        fun fromFields(f: JSONObject): InventoryCategory = InventoryCategory(
            code = f.optString("Code"),
            name = f.optString("Name"),
            parentCode = f.optString("ParentCode"),
            parentName = f.optString("ParentName"),
            status = f.optString("Status", "نشط"),
            notes = f.optString("Notes"),
            imagePath = f.optString("ImagePath"),
            showInStore = f.optBoolean("ShowInStore", true),
            showInPos = f.optBoolean("ShowInPos", true)
        )
    }
}
