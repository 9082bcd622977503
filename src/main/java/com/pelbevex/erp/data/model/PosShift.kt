/*
 * Models a point-of-sale shift record, with its opening cash float, closing totals and cash
 * reconciliation, and maps it to and from a JSONObject of named fields. toFields writes every
 * property under a capitalized key and fromFields reads the same keys back, so a round trip keeps
 * the stored values. difference, totalSales and isOpen are computed on each access and never
 * stored.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * وردية نقاط البيع: عهدة نقدية افتتاحية → إقفال بعد حصر
 * النقدية الفعلية ⇒ الفرق (عجز/زيادة) واليومية المحاسبية.
 */
data class PosShift(
    val shiftNo: String,
    val cashier: String,
    val branch: String,
    val openedAt: String,
    val openingCash: Double,
    val status: String = "مفتوحة",
    val closedAt: String = "",
    // تجميعات الإقفال
    val invoices: Int = 0,
    val cashSales: Double = 0.0,
    val bankSales: Double = 0.0,
    val creditSales: Double = 0.0,
    val returns: Double = 0.0,
    val vat: Double = 0.0,
    val cogs: Double = 0.0,
    val cashIn: Double = 0.0,
    val cashOut: Double = 0.0,
    // المطابقة النقدية
    val expectedCash: Double = 0.0,
    val countedCash: Double = 0.0,        // النقدية الفعلية المحصية عند الإقفال
    val deposited: Double = 0.0,          // توريدة البنك
    val notes: String = "",
    val journalNo: String = ""
) {
    /**
     * A positive result is a cash surplus and a negative one a shortage; counted 950 against
     * expected 1000 gives -50.
     */
    val difference: Double get() = countedCash - expectedCash
    /**
     * Returns are not subtracted and VAT is not separated out, so this is the gross of the three
     * sales channels.
     */
    val totalSales: Double get() = cashSales + bankSales + creditSales
    /**
     * Compares against the same literal used as the default here and in fromFields, so a shift
     * read without a stored status counts as open.
     */
    val isOpen: Boolean get() = status == "مفتوحة"

    /**
     * Each key must match its counterpart in fromFields exactly, or that value falls back to its
     * default when read back.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("ShiftNo", shiftNo).put("Cashier", cashier).put("Branch", branch)
        .put("OpenedAt", openedAt).put("OpeningCash", openingCash).put("Status", status)
        .put("ClosedAt", closedAt).put("Invoices", invoices)
        .put("CashSales", cashSales).put("BankSales", bankSales).put("CreditSales", creditSales)
        .put("Returns", returns).put("Vat", vat).put("Cogs", cogs)
        .put("CashIn", cashIn).put("CashOut", cashOut)
        .put("ExpectedCash", expectedCash).put("CountedCash", countedCash).put("Deposited", deposited)
        .put("Notes", notes).put("JournalNo", journalNo)

    companion object {
        // Missing keys yield zero for numbers, an empty string for text and the open status.
        fun fromFields(f: JSONObject) = PosShift(
            shiftNo = f.optString("ShiftNo"), cashier = f.optString("Cashier"), branch = f.optString("Branch"),
            openedAt = f.optString("OpenedAt"), openingCash = f.optDouble("OpeningCash", 0.0),
            status = f.optString("Status", "مفتوحة"), closedAt = f.optString("ClosedAt"),
            invoices = f.optInt("Invoices", 0),
            cashSales = f.optDouble("CashSales", 0.0), bankSales = f.optDouble("BankSales", 0.0),
            creditSales = f.optDouble("CreditSales", 0.0), returns = f.optDouble("Returns", 0.0),
            vat = f.optDouble("Vat", 0.0), cogs = f.optDouble("Cogs", 0.0),
            cashIn = f.optDouble("CashIn", 0.0), cashOut = f.optDouble("CashOut", 0.0),
            expectedCash = f.optDouble("ExpectedCash", 0.0), countedCash = f.optDouble("CountedCash", 0.0),
            deposited = f.optDouble("Deposited", 0.0), notes = f.optString("Notes"),
            journalNo = f.optString("JournalNo")
        )
    }
}
