/*
 * Resolves the ledger account for an inventory movement reason against
 * InventoryAccountingSettings, and picks the account role used for a payment method.
 */
package com.pelbevex.erp.data.model

/**
 * يُحلّ الحساب المقابل لحركة مخزون وسبب معيّن؛ الأسباب غير المعروفة هنا
 * يُؤخذ حسابها من فهرس VoucherReasons.
 */
fun InventoryAccountingSettings.reasonAccount(kind: String, reason: String): AccountRef = when (reason) {
    "purchase" -> account(AccountRole.RECEIVED_NOT_BILLED)
    "supplier-return" -> account(AccountRole.PAYABLE)
    "expired", "damaged" -> account(AccountRole.SCRAP)
    "adjust-out", "adjust-in" -> account(AccountRole.ADJUSTMENTS)
    else -> {
        // Reasons not matched above take the code and name of whatever VoucherReasons.find returns
        // for this kind and reason.
        val r = VoucherReasons.find(kind, reason)
        AccountRef(r.accountCode, r.accountName)
    }
}

/** يحدّد دور حساب الدفع أو التحصيل من طريقة الدفع المختارة. */
fun paymentRole(method: String): AccountRole = when {
    // Credit is tested before the card and bank words, so a method mentioning both gives
    // RECEIVABLE. A method matching nothing, including an empty one, falls to CASH.
    method.contains("آجل") || method.contains("credit", ignoreCase = true) -> AccountRole.RECEIVABLE
    listOf("شبكة", "مدى", "بطاقة", "فيزا", "تحويل", "بنك", "card", "mada", "apple", "stc")
        .any { method.contains(it, ignoreCase = true) } -> AccountRole.BANK
    else -> AccountRole.CASH
}
