package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.SyncedRecord

/** A supplier company with its trust score and sectors. */
private data class SectorSupplier(
    val company: SyncedRecord,
    val trust: TrustScore,
    val sectors: Set<String>,
    val declared: Set<String>,
    val productsBySector: Map<String, Int>
)
