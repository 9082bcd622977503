/*
 * closing is opening plus debit minus credit, so debit balances are positive; baseCode is the code
 * up to the first dash, or the whole code without one.
 */
package com.pelbevex.erp.data.finance

/**
 * حساب في الشجرة بأرصدة مجمّعة تشمل فروعه، وأرصدة مباشرة من قيوده وحده.
 */
class LedgerNode(val code: String, val name: String, val parentCode: String?) {
    var opening = 0.0; var debit = 0.0; var credit = 0.0
    var ownOpening = 0.0; var ownDebit = 0.0; var ownCredit = 0.0
    val children = mutableListOf<LedgerNode>()
    var level = 1
    val closing get() = opening + debit - credit
    val ownClosing get() = ownOpening + ownDebit - ownCredit
    val hasChildren get() = children.isNotEmpty()
    val baseCode get() = code.substringBefore('-')
}
