/*
 * Holds sync timing and batch constants, entity and operation type names, and scopeValue, which
 * searches a JSON tree for one unambiguous string value under the given key names.
 */
package com.pelbevex.erp.data.sync

import org.json.JSONArray
import org.json.JSONObject

private const val BACKGROUND_SYNC_INTERVAL_MS = 15000L
private const val CONVERGENCE_BOOTSTRAP_VERSION = 1
private const val ENTITY_CHART_ACCOUNT = "ChartAccount"
private const val ENTITY_CUSTOMER = "Customer"
private const val ENTITY_FEATURE_OPERATION = "FeatureOperation"
private const val ENTITY_HR_EMPLOYEE = "HrEmployee"
private const val ENTITY_INVENTORY_MOVEMENT = "InventoryMovement"
private const val ENTITY_JOURNAL_ENTRY = "JournalEntry"
private const val ENTITY_PRODUCT = "Product"
private const val ENTITY_PURCHASE_INVOICE = "PurchaseInvoice"
private const val ENTITY_SALES_INVOICE = "SalesInvoice"
private const val ENTITY_SALES_INVOICE_LINE = "SalesInvoiceLine"
private const val ENTITY_SALES_RETURN = "SalesReturn"
private const val ENTITY_SUPPLIER = "Supplier"
private const val HR_OPERATIONAL_REFRESH_WINDOW_MS = 30000L
private const val OP_DELETE = "Delete"
private const val OP_UPSERT = "Upsert"
private const val QUICK_REFRESH_WINDOW_MS = 8000L
private const val REREAD_VERSION = 2100
private const val SYNC_BATCH_SIZE = 250
/**
 * 5184000000 ms is 60 days.
 */
private const val TRASH_RETENTION_MS = 5184000000L

// Collects the trimmed, non-blank string values of keys matching any accepted name (case-insensitive),
// searching nested objects and arrays up to depth 12; returns the value only if exactly one distinct one was found.
internal fun scopeValue(root: JSONObject, acceptedNames: Set<String>): String? {
    // The set drops duplicates, so a value repeated under several matching keys still counts once;
    // trimming before insertion also merges " a" and "a".
    val values = LinkedHashSet<String>()

    fun visit(value: Any?, depth: Int) {
        // The root starts at depth 0, so containers nested deeper than 12 levels are ignored;
        // JSONObject.NULL is treated like a missing value.
        if (depth > 12 || value == null || value == JSONObject.NULL) return
        when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val item = value.opt(key)
                    if (acceptedNames.any { it.equals(key, ignoreCase = true) } && item is String && item.isNotBlank()) {
                        values.add(item.trim())
                    }
                    // A matching key whose value is an object or array is not collected but is
                    // still searched.
                    if (item is JSONObject || item is JSONArray) {
                        visit(item, depth + 1)
                    }
                }
            }
            is JSONArray -> {
                for (index in 0 until value.length()) {
                    visit(value.opt(index), depth + 1)
                }
            }
        }
    }

    visit(root, 0)
    // Returns null when no value was found or when distinct values conflict, such as "a" and "b".
    return values.singleOrNull()
}
