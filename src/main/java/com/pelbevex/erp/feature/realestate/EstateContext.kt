/*
 * Bundles the record store, snapshot, management permission and write callbacks that the
 * real-estate pages share. Lookups resolve the chain contract → unit → building → land through
 * records.find using the key fields each record holds.
 */
package com.pelbevex.erp.feature.realestate

import com.pelbevex.erp.data.model.RealEstateCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/** السياق المشترك لصفحات العقارات — لقطة السجلات + صلاحيات + كتابة. */
internal class EstateContext(
    val records: RecordData,
    val snapshot: NativeErpSnapshot?,
    val canManage: Boolean,
    val save: (SyncedRecord, String) -> Unit,
    val saveAll: (List<SyncedRecord>, String) -> Unit,
    val delete: (SyncedRecord, String) -> Unit
) {
    /**
     * These are getters, so each access queries records again instead of caching a list.
     */
    val lands get() = records.rows("RealEstateLands")
    val buildings get() = records.rows("RealEstateBuildings")
    val units get() = records.rows("RealEstateUnits")
    val contracts get() = records.rows("RealEstateContracts")

    /** حالة الوحدة حسب عقودها. */
    fun state(unit: SyncedRecord) = RealEstateCatalog.unitState(unit, contracts)
    fun buildingOf(unit: SyncedRecord) = records.find("RealEstateBuildings", unit.get("buildingKey"))
    /**
     * A null building gives null without any lookup.
     */
    fun landOf(building: SyncedRecord?) = building?.let {
        records.find("RealEstateLands", it.get("landKey"))
    }
    fun unitOf(contract: SyncedRecord) = records.find("RealEstateUnits", contract.get("unitKey"))
    /**
     * Builds labels such as "Shop 3 — A". The building part is dropped when no building is found,
     * and a null unit gives "—".
     */
    fun unitLabel(unit: SyncedRecord?) = unit?.let {
        "${it.get("Kind")} ${it.get("Number")}" +
            "${buildingOf(it)?.let { b -> " — ${b.get("Name")}" } ?: ""}"
    } ?: "—"
}
