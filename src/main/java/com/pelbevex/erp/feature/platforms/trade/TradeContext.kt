/*
 * Bundles the record data, item list, user prefs and shell callbacks into one object for the Trade
 * modules. Its lookups only read: companies come from the GtlCompanies table of data, and items
 * come from the items list passed in at construction.
 */
package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord

/**
 * The state object shared across the Trade modules. It bundles the live data,
 * the current user's prefs, the mutators, the shell callbacks, and a few
 * lookup helpers.
 */
class TradeContext(
    val data: RecordData,
    val items: List<TradeItem>,
    val prefs: TradePrefs,
    val me: SyncedRecord?,
    val userName: String,
    val open: (TradeView) -> Unit,
    val save: (SyncedRecord, String) -> Unit,
    val saveAll: (List<SyncedRecord>, String) -> Unit,
    val askCompany: (() -> Unit) -> Unit,
    val notify: (String) -> Unit,
    val config: TradeConfig = TradeConfig(),
    val stock: List<Product> = emptyList()
) {
    // ---- Lookups ----------------------------------------------------------

    fun company(key: String): SyncedRecord? =
        data.find("GtlCompanies", key)

    /**
     * Scans items in order, so when several share a key the first one wins, and an unknown key
     * gives null.
     */
    fun item(key: String): TradeItem? = items.firstOrNull { it.key == key }

    /** The current user's display name, falling back to [userName]. */
    val myName: String get() = me?.get("Name")?.ifBlank { userName } ?: userName
}
