/*
 * Fixed catalogue of voucher reasons for receipts, issues and transfers, each tied to the
 * counterpart account it is booked against. Callers pick a list by kind string with of, resolve a
 * stored id with find, and use opposite to reach the reason that undoes a voucher in the other
 * kind. Every id that opposite returns for Receipt or Issue exists in the other kind's list.
 */
package com.pelbevex.erp.data.model

object VoucherReasons {

    /**
     * Ids are unique within a list but not across lists: production appears in both receipt and
     * issue with the same account, so opposite maps it to itself.
     */
    val receipt = listOf(
        VoucherReason(
            "purchase", "استلام مشتريات", "210102", "بضاعة مستلمة لم تصل فاتورتها",
            "بضاعة من مورد قبل فاتورته؛ تُطابَق مع فاتورة المورد لاحقًا."
        ),
        VoucherReason(
            "customer-return", "مرتجع من عميل", "510101", "تكلفة البضاعة المباعة",
            "بضاعة أعادها عميل إلى المخزون."
        ),
        VoucherReason(
            "opening", "رصيد افتتاحي", "310106", "أرصدة افتتاحية",
            "أول رصيد للأصناف عند بدء العمل."
        ),
        VoucherReason(
            "production", "إنتاج تام", "110304", "إنتاج تحت التشغيل",
            "منتجات خرجت من خط الإنتاج."
        ),
        VoucherReason(
            "gift-in", "هدية أو عينة مستلمة", "420101", "إيرادات متنوعة",
            "بضاعة وصلت دون مقابل."
        ),
        VoucherReason(
            "adjust-in", "تسوية زيادة", "520101", "فروقات الجرد والتسويات",
            "زيادة ظهرت خارج الجرد."
        )
    )

    /**
     * Both damaged and expired book against 520102, so the account code alone does not identify
     * the reason.
     */
    val issue = listOf(
        VoucherReason(
            "internal", "استهلاك داخلي", "610107", "مصروفات تشغيلية واستهلاك داخلي",
            "صرف للمكتب أو الفروع أو الصيانة."
        ),
        VoucherReason(
            "damaged", "تالف / هالك", "520102", "التالف والهالك",
            "بضاعة تلفت أو انكسرت."
        ),
        VoucherReason(
            "expired", "منتهي الصلاحية", "520102", "التالف والهالك",
            "بضاعة انتهت صلاحيتها."
        ),
        VoucherReason(
            "samples", "عينات وهدايا", "620102", "العينات والهدايا",
            "عينات للعملاء أو هدايا."
        ),
        VoucherReason(
            "production", "صرف للإنتاج", "110304", "إنتاج تحت التشغيل",
            "مواد خام إلى خط الإنتاج."
        ),
        VoucherReason(
            "supplier-return", "مرتجع إلى مورد", "210101", "الموردون",
            "بضاعة تعاد إلى المورد."
        ),
        VoucherReason(
            "adjust-out", "تسوية عجز", "520101", "فروقات الجرد والتسويات",
            "عجز ظهر خارج الجرد."
        )
    )

    /**
     * Order matters for find's fallback: replenish, the first entry, is returned for any unknown
     * transfer id.
     */
    val transfer = listOf(
        VoucherReason("replenish", "تزويد فرع / معرض", "", "", "نقل بضاعة لتغذية مستودع آخر."),
        VoucherReason("to-damaged", "نقل إلى التالف أو المرتجعات", "", "", "عزل بضاعة لا تُباع."),
        VoucherReason("rebalance", "إعادة توزيع", "", "", "موازنة الأرصدة بين المستودعات."),
        VoucherReason("van", "تحميل سيارة توزيع", "", "", "بضاعة للبيع المتنقل.")
    )

    /** Reason id of the opposite voucher kind that undoes [id]; transfers keep their own id. */
    fun opposite(kind: String, id: String): String = when (kind) {
        "Receipt" -> when (id) { "purchase" -> "supplier-return"; "production" -> "production"; "gift-in" -> "samples"; else -> "adjust-out" }
        "Issue" -> when (id) { "samples" -> "gift-in"; "supplier-return" -> "purchase"; "production" -> "production"; else -> "adjust-in" }
        else -> id
    }

    /**
     * Any kind other than exactly Receipt or Issue, including a misspelled or differently cased
     * one, gets the transfer list.
     */
    fun of(kind: String): List<VoucherReason> = when (kind) {
        "Receipt" -> receipt; "Issue" -> issue; else -> transfer
    }

    /**
     * Never returns null, because an unmatched id falls back to the kind's first reason. For
     * example, find("Issue", "opening") yields internal, and first() cannot throw since every list
     * is non-empty.
     */
    fun find(kind: String, id: String): VoucherReason =
        of(kind).find { it.id == id } ?: of(kind).first()
}
