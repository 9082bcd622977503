/*
 * Turns server enum values that arrive either as ordinal numbers or as names into readable names,
 * using the two ordered lists below as lookup tables where a name's position is the ordinal it
 * decodes.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

internal val accountStatusNames = listOf(
    "PendingVerification", "PendingActivation", "Active", "Suspended", "Rejected", "Expired",
)

internal val permissionCodeNames = listOf(
    "CanViewDashboard", "CanUseSmartAssistant", "CanViewSales", "CanCreateSalesInvoice",
    "CanViewPurchases", "CanApprovePurchaseOrder", "CanViewAccounting", "CanPostJournalEntry",
    "CanViewInventory", "CanManageInventoryMovements", "CanViewPayroll", "CanManageUsers",
    "CanManageRoles", "CanViewAuditLog", "CanManageSettings", "CanManagePayroll",
)

/**
 * Numbers and numeric strings index knownNames, so status 2 or "2" gives "Active"; an out-of-range
 * index keeps its own text, and a missing key or other type gives "".
 */
internal fun JSONObject.enumName(key: String, knownNames: List<String>): String = when (val raw = opt(key)) {
    is Number -> knownNames.getOrNull(raw.toInt()) ?: raw.toString()
    is String -> raw.toIntOrNull()?.let(knownNames::getOrNull) ?: raw
    else -> ""
}

/**
 * Decodes each element the same way and drops blank results, so a null array gives an empty list.
 */
internal fun JSONArray?.toStringEnumList(knownNames: List<String>): List<String> = if (this == null) emptyList() else
    (0 until length()).map { index ->
        when (val raw = opt(index)) {
            is Number -> knownNames.getOrNull(raw.toInt()) ?: raw.toString()
            is String -> raw.toIntOrNull()?.let { knownNames.getOrNull(it) } ?: raw
            else -> ""
        }
    }.filter { it.isNotBlank() }
