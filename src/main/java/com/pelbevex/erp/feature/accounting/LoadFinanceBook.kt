/*
 * Builds a finance book from a snapshot and returns null when construction throws.
 */
package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun loadFinanceBook(snapshot: NativeErpSnapshot): FinanceBook? {
    return runCatching { FinanceBook.of(snapshot) }.getOrNull()
}
