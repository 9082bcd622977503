/*
 * Summarizes one message thread: message count, latest record and unread count.
 */
package com.pelbevex.erp.feature.platforms.trade

import com.pelbevex.erp.data.model.SyncedRecord

private data class TradeThreadRow(val refType: String, val refNo: String, val count: Int, val last: SyncedRecord, val unread: Int) {
    val id: String get() = "$refType:$refNo"
}
