/*
 * Defines the fixed catalog of warehouse kinds and resolves free-text values to one of them. Each
 * kind carries its group and its sales, purchase and point-of-sale flags. Every lookup goes
 * through of, which matches by id or exact title and then tries a few alternative labels.
 * normalize and title only read fields from its result, so all callers share the same fallback
 * rules.
 */
package com.pelbevex.erp.data.model

/** All warehouse kinds with their Arabic labels. */
object WarehouseKinds {

    /**
     * The three group titles are used by both the kinds list and the groups list, so every kind's
     * group is always one of the entries in groups.
     */
    const val GROUP_TRADE = "البيع والتوزيع"
    const val GROUP_PRODUCTION = "الإنتاج والمواد"
    const val GROUP_HELD = "خارج البيع والشراء"

    /**
     * Order matters here: the first entry, Main, is what of returns for any unrecognized value, so
     * moving another kind to the top changes that fallback.
     */
    val kinds: List<WarehouseKind> = listOf(
        // ----- Sales and distribution -----
        WarehouseKind(
            "Main", "رئيسي",
            "المستودع العام: يبيع ويستلم المشتريات.",
            GROUP_TRADE, sales = true, purchases = true, pos = true),
        WarehouseKind(
            "Branch", "فرعي",
            "مستودع فرع: يبيع ويستلم.",
            GROUP_TRADE, sales = true, purchases = true, pos = true),
        WarehouseKind(
            "Shop", "معرض / نقطة بيع",
            "مخزون المعرض والكاشير.",
            GROUP_TRADE, sales = true, purchases = false, pos = true),
        WarehouseKind(
            "Cold", "مبرّد / مجمّد",
            "بضاعة تحتاج حرارة محددة.",
            GROUP_TRADE, sales = true, purchases = true, pos = true),
        WarehouseKind(
            "Van", "سيارة توزيع",
            "مبيعات متنقلة؛ تُزوَّد من مستودع آخر.",
            GROUP_TRADE, sales = true, purchases = false, pos = true),
        WarehouseKind(
            "Consignment", "بضاعة أمانة",
            "بضاعة الغير تُباع لحسابهم، لا تُشترى.",
            GROUP_TRADE, sales = true, purchases = false, pos = false),

        // ----- Production and materials -----
        WarehouseKind(
            "FinishedGoods", "منتجات تامة",
            "إنتاج المصنع الجاهز للبيع.",
            GROUP_PRODUCTION, sales = true, purchases = false, pos = false),
        WarehouseKind(
            "RawMaterials", "مواد خام",
            "تُشترى وتُصرف للإنتاج، لا تُباع.",
            GROUP_PRODUCTION, sales = false, purchases = true, pos = false),
        WarehouseKind(
            "Packaging", "مواد تغليف",
            "تُشترى وتُستهلك، لا تُباع.",
            GROUP_PRODUCTION, sales = false, purchases = true, pos = false),
        WarehouseKind(
            "SpareParts", "قطع غيار ومستهلكات",
            "للصيانة والاستخدام الداخلي.",
            GROUP_PRODUCTION, sales = false, purchases = true, pos = false),
        WarehouseKind(
            "WorkInProgress", "إنتاج تحت التشغيل",
            "مواد على خط الإنتاج.",
            GROUP_PRODUCTION, sales = false, purchases = false, pos = false),

        // ----- Neither sold nor purchased -----
        WarehouseKind(
            "Returns", "مرتجعات",
            "مرتجعات العملاء بانتظار الفحص.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
        WarehouseKind(
            "Damaged", "تالف",
            "بضاعة تالفة بانتظار الإتلاف أو الإرجاع للمورد.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
        WarehouseKind(
            "Expired", "منتهي الصلاحية",
            "بضاعة انتهت صلاحيتها.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
        WarehouseKind(
            "Quarantine", "حجر وفحص",
            "استلام بانتظار الفحص والجودة.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
        WarehouseKind(
            "Transit", "عبور",
            "بضاعة في الطريق بين المستودعات.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
        WarehouseKind(
            "Samples", "عينات",
            "عينات وعروض لا تُباع.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
        WarehouseKind(
            "Scrap", "خردة",
            "ما خرج من الاستخدام نهائيًا.",
            GROUP_HELD, sales = false, purchases = false, pos = false),
    )

    /**
     * Id-to-title pairs in the same order as kinds, ready for pick lists.
     */
    val all: List<Pair<String, String>> = kinds.map { it.id to it.title }

    /** Arabic group titles, in display order. */
    val groups: List<String> = listOf(GROUP_TRADE, GROUP_PRODUCTION, GROUP_HELD)

    /**
     * Never fails for an unknown value, because the final else branch returns the first kind. The
     * first calls inside when would throw only if those ids were removed from kinds.
     */
    fun of(v: String): WarehouseKind {
        // Trimming first lets padded input such as " shop " still match.
        val t = v.trim()
        // Ids compare case-insensitively, but titles must match exactly. For example, "shop"
        // resolves to the Shop kind, so normalize("shop") gives "Shop".
        kinds.firstOrNull { it.id.equals(t, true) || it.title == t }?.let { return it }
        // Alternative Arabic labels; anything else falls back to the first kind.
        return when (t) {
            "مرتجعات وتالف" -> kinds.first { it.id == "Returns" }
            "متجر / نقطة بيع" -> kinds.first { it.id == "Shop" }
            "مبرّد" -> kinds.first { it.id == "Cold" }
            else -> kinds.first()
        }
    }

    /** Maps any value to the id of its kind. */
    fun normalize(v: String): String = of(v).id

    /**
     * Unknown input therefore yields the Main title rather than an error.
     */
    fun title(v: String): String = of(v).title
}
