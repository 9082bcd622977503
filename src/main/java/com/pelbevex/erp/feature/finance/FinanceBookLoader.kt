/*
 * Wraps one snapshot in a suspend function object that derives its FinanceBook through
 * FinanceBook.of each time it is invoked.
 */
package com.pelbevex.erp.feature.finance

import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/**
 * Builds the [FinanceBook] from a snapshot; used as a coroutine body.
 */
internal class FinanceBookLoader(private val snapshot: NativeErpSnapshot) {
    suspend operator fun invoke(): FinanceBook = FinanceBook.of(snapshot)
}
