/*
 * Holds one warehouse definition and converts it to and from a flat JSON field map. toFields
 * writes PascalCase keys, with status turned into a label and an IsActive flag, bins packed into a
 * JSON string, and step counts clamped. fromFields accepts PascalCase, camelCase or alternate key
 * names, taking the first non-blank one. It parses numbers, flags and bins leniently, falling back
 * to defaults instead of throwing. The per-kind capabilities come from WarehouseKinds, and every
 * allows* property also requires the warehouse to be active.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A defined warehouse (تعريف مخزن) that transactions can be posted to.
 */
data class WarehouseDefinition(
    val code: String,
    val name: String,
    val branch: String,
    val location: String,
    val manager: String,
    val status: String,
    val kind: String = "Main",
    val city: String = "",
    val phone: String = "",
    val mapUrl: String = "",
    val workingHours: String = "",
    val areaSqm: Double = 0.0,
    val capacityPallets: Double = 0.0,
    val tempMin: String = "",
    val tempMax: String = "",
    val receptionSteps: Int = 1,
    val deliverySteps: Int = 1,
    val defaultForSales: Boolean = false,
    val defaultForPurchases: Boolean = false,
    val defaultForPos: Boolean = false,
    val resupplyFrom: String = "",
    val allowNegative: Boolean = false,
    val transferApproval: Boolean = false,
    val bins: List<String> = emptyList(),
    val notes: String = "",
    val entityIds: List<String> = emptyList(),
    val version: Long = 0L,
) {
    /**
     * A blank status counts as active, so a record with no status text is still usable; any status
     * text other than the two active spellings makes it inactive.
     */
    val isActive: Boolean get() = status.isBlank() || status == "نشط" || status.equals("active", true)

    /**
     * This is re-derived from kind on every access rather than cached, so it follows the current
     * kind string.
     */
    val kindInfo: WarehouseKind get() = WarehouseKinds.of(kind)
    val allowsSales: Boolean get() = isActive && kindInfo.sales
    val allowsPurchases: Boolean get() = isActive && kindInfo.purchases
    val allowsPos: Boolean get() = isActive && kindInfo.pos
    /**
     * This ignores isActive, so an inactive warehouse of a non-sales, non-purchase kind still
     * reports held stock.
     */
    val isHeldStock: Boolean get() = !kindInfo.sales && !kindInfo.purchases

    /**
     * entityIds and version are not written here, and fromFields does not read them, so a round
     * trip resets them to their defaults.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("Code", code)
        .put("Name", name)
        .put("Branch", branch)
        .put("BranchLabel", branch)
        .put("AllowsSales", kindInfo.sales)
        .put("AllowsPurchases", kindInfo.purchases)
        .put("AllowsPos", kindInfo.pos)
        .put("Location", location)
        .put("Manager", manager)
        .put("Status", if (isActive) "نشط" else "غير نشط")
        // Type is written as the normalized kind identifier.
        .put("IsActive", isActive)
        .put("Type", WarehouseKinds.normalize(kind))
        .put("City", city)
        .put("Phone", phone)
        .put("MapUrl", mapUrl)
        .put("WorkingHours", workingHours)
        .put("AreaSqm", areaSqm)
        .put("CapacityPallets", capacityPallets)
        .put("TempMin", tempMin)
        .put("TempMax", tempMax)
        .put("ReceptionSteps", receptionSteps.coerceIn(1, 3))
        .put("DeliverySteps", deliverySteps.coerceIn(1, 3))
        .put("DefaultForSales", defaultForSales)
        .put("DefaultForPurchases", defaultForPurchases)
        .put("DefaultForPos", defaultForPos)
        .put("ResupplyFrom", resupplyFrom)
        .put("AllowNegative", allowNegative)
        .put("TransferApproval", transferApproval)
        .put("BinsJson", org.json.JSONArray().apply { bins.forEach { put(it) } }.toString())
        .put("Notes", notes)

    /**
     * These parsing helpers try each key in order, so the PascalCase spelling wins over camelCase
     * when both are present and non-blank.
     */
    companion object {
        /**
         * Returns the first non-blank, trimmed value among the given keys, or "".
         */
        private fun JSONObject.firstText(vararg keys: String): String {
            for (k in keys) {
                // Non-string JSON values are stringified, so a boolean true becomes "true" and a
                // number becomes its text form, which is what flagField and numberField then
                // parse.
                if (has(k) && !isNull(k)) opt(k)?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            }
            return ""
        }

        /**
         * Lower-cases the first letter so a PascalCase key also matches its camelCase form.
         */
        private fun camelKey(key: String): String =
            if (key.isEmpty()) key else key[0].lowercase() + key.substring(1)

        // The match is case-insensitive because the text is lowercased first. Any unrecognised or
        // missing value yields the default, so "yes" gives false.
        private fun JSONObject.flagField(key: String, default: Boolean = false): Boolean =
            when (firstText(key, camelKey(key)).lowercase()) {
                "1", "true", "نعم" -> true
                "0", "false", "لا" -> false
                else -> default
            }

        // A comma decimal separator is accepted, so "12,5" becomes 12.5. Unparseable or missing
        // text becomes 0.0.
        private fun JSONObject.numberField(key: String): Double =
            firstText(key, camelKey(key)).replace(',', '.').toDoubleOrNull() ?: 0.0

        fun fromFields(f: JSONObject): WarehouseDefinition {
            // toFields writes IsActive as a JSON boolean, which firstText turns into "true" or
            // "false" for this check.
            val statusText = f.firstText("IsActive", "isActive")
            // Status is only derived from IsActive when no Status text exists. A missing IsActive
            // therefore means active, matching isActive's blank rule.
            val active = statusText.isBlank() || statusText == "1" || statusText.equals("true", true)
            // Malformed bin JSON is swallowed and yields an empty list. Blank entries are dropped,
            // so ["A1","","B2"] becomes [A1, B2].
            val bins = runCatching {
                val raw = f.firstText("BinsJson", "binsJson")
                if (raw.isBlank()) emptyList()
                else JSONArray(raw).let { arr -> List(arr.length()) { arr.optString(it) } }.filter { it.isNotBlank() }
            }.getOrDefault(emptyList())
            // Step counts are clamped to the range 1 to 3. For example, "5" parses to 5.0, then 5,
            // then 3, while a missing value gives 0.0, then 0, then 1.
            return WarehouseDefinition(
                code = f.firstText("Code", "code", "WarehouseCode", "warehouseCode"),
                name = f.firstText("Name", "name", "WarehouseName", "warehouseName"),
                branch = f.firstText("Branch", "branch", "BranchName", "branchName", "BranchLabel"),
                location = f.firstText("Location", "location", "Address", "address"),
                manager = f.firstText("Manager", "manager"),
                status = f.firstText("Status", "status").ifBlank { if (active) "نشط" else "غير نشط" },
                kind = WarehouseKinds.normalize(f.firstText("Type", "type")),
                city = f.firstText("City", "city"),
                phone = f.firstText("Phone", "phone"),
                mapUrl = f.firstText("MapUrl", "mapUrl"),
                workingHours = f.firstText("WorkingHours", "workingHours"),
                areaSqm = f.numberField("AreaSqm"),
                capacityPallets = f.numberField("CapacityPallets"),
                tempMin = f.firstText("TempMin", "tempMin"),
                tempMax = f.firstText("TempMax", "tempMax"),
                receptionSteps = f.numberField("ReceptionSteps").toInt().coerceIn(1, 3),
                deliverySteps = f.numberField("DeliverySteps").toInt().coerceIn(1, 3),
                defaultForSales = f.flagField("DefaultForSales"),
                defaultForPurchases = f.flagField("DefaultForPurchases"),
                defaultForPos = f.flagField("DefaultForPos"),
                resupplyFrom = f.firstText("ResupplyFrom", "resupplyFrom"),
                allowNegative = f.flagField("AllowNegative"),
                transferApproval = f.flagField("TransferApproval"),
                bins = bins,
                notes = f.firstText("Notes", "notes"),
            )
        }
    }
}
