/*
 * Gathers the floor view of one operation record: order, product, planned and logged quantity,
 * optional since time, and workers.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord
import java.time.LocalDateTime

internal data class FloorTask(
    val op: SyncedRecord,
    val orderNo: String,
    val product: String,
    val plannedQty: Double,
    val logged: Double,
    val since: LocalDateTime?,
    val workers: List<String>,
)
