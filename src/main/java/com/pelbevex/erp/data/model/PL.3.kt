/*
 * Holds fixed lists of code-to-label pairs. In each pair, the first value is a stable key and the
 * second is the Arabic text shown for it. Each list is built inside its own `lazy` block, so it is
 * created once, on first read, and every later read gets that same read-only list. The lists share
 * no state and can be read in any order. Keys are unique within a list, but several keys appear in
 * more than one list, so a key means something only together with the list it came from.
 */
package com.pelbevex.erp.data.model

// Lazily built trade catalogs: company kinds, document kinds, categories, units,
// incoterms, services, RFQ and order statuses, triggers, modes, shipment statuses, ledger filters and thread kinds.
object PL {

    /**
     * Callers that iterate get the entries in declaration order. The key "customs" appears here
     * and also in the document kinds, services and shipment statuses lists.
     */
    val TradeModelsCompanyKinds: List<Pair<String, String>> by lazy { listOf(
        "manufacturer" to "مصنع",
        "supplier" to "مورد وموزع",
        "exporter" to "مصدّر",
        "importer" to "مستورد",
        "trader" to "تاجر",
        "shipping" to "شحن وشركات نقل",
        "customs" to "تخليص جمركي",
        "warehouse" to "تخزين ومستودعات",
        "inspection" to "فحص وجودة",
        "broker" to "وسيط تجاري",
        "retailer" to "متجر تجزئة",
        "consumer" to "مشترٍ فرد",
    ) }

    /**
     * "other" is the catch-all key here, as it also is in the categories list. A key that is not
     * in the list has no label.
     */
    val TradeModelsDocumentKinds: List<Pair<String, String>> by lazy { listOf(
        "cr" to "السجل التجاري",
        "license" to "ترخيص النشاط",
        "tax" to "شهادة ضريبية",
        "factory" to "ترخيص صناعي",
        "export" to "رخصة تصدير / استيراد",
        "customs" to "ترخيص تخليص جمركي",
        "iso" to "شهادة جودة / ISO",
        "bank" to "خطاب بنكي",
        "other" to "مستند آخر",
    ) }

    /**
     * Twenty categories, with "other" placed last so that it ends any iteration.
     */
    val TradeModelsCategories: List<Pair<String, String>> by lazy { listOf(
        "food" to "أغذية ومشروبات",
        "agriculture" to "منتجات زراعية",
        "chemicals" to "كيماويات",
        "plastics" to "بلاستيك ومطاط",
        "metals" to "معادن وحديد",
        "machinery" to "آلات ومعدات",
        "electronics" to "إلكترونيات",
        "electrical" to "أدوات كهربائية",
        "building" to "مواد بناء",
        "textiles" to "منسوجات وملابس",
        "furniture" to "أثاث",
        "auto" to "سيارات وقطع غيار",
        "medical" to "مستلزمات طبية",
        "packaging" to "تغليف وتعبئة",
        "energy" to "طاقة ونفط",
        "minerals" to "خامات ومعادن",
        "paper" to "ورق وطباعة",
        "cosmetics" to "مستحضرات تجميل",
        "home" to "أدوات منزلية",
        "other" to "أخرى",
    ) }

    /**
     * Keys mix plain words and abbreviations such as "m2". The container sizes are separate keys,
     * container20 and container40, rather than one key with a size.
     */
    val TradeModelsUnits: List<Pair<String, String>> by lazy { listOf(
        "piece" to "قطعة",
        "carton" to "كرتون",
        "kg" to "كيلوجرام",
        "ton" to "طن",
        "liter" to "لتر",
        "meter" to "متر",
        "m2" to "متر مربع",
        "m3" to "متر مكعب",
        "container20" to "حاوية 20 قدم",
        "container40" to "حاوية 40 قدم",
        "pallet" to "طبلية",
        "set" to "طقم",
        "service" to "خدمة",
    ) }

    /**
     * Unlike the other lists, the keys here are uppercase trade codes. Each label begins with its
     * own key, for example "FOB — ...".
     */
    val TradeModelsIncoterms: List<Pair<String, String>> by lazy { listOf(
        "EXW" to "EXW — تسليم أرض المصنع",
        "FCA" to "FCA — تسليم الناقل",
        "FAS" to "FAS — بجانب السفينة",
        "FOB" to "FOB — على ظهر السفينة",
        "CFR" to "CFR — التكلفة والشحن",
        "CIF" to "CIF — التكلفة والتأمين والشحن",
        "CPT" to "CPT — أجرة النقل مدفوعة",
        "CIP" to "CIP — النقل والتأمين مدفوعان",
        "DAP" to "DAP — التسليم في المكان",
        "DPU" to "DPU — التسليم بعد التفريغ",
        "DDP" to "DDP — التسليم والرسوم مدفوعة",
    ) }

    /**
     * The keys sea, air, land, rail and express repeat the entire transport mode list further
     * down, which adds customs, warehousing, inspection and insurance.
     */
    val TradeModelsServices: List<Pair<String, String>> by lazy { listOf(
        "sea" to "شحن بحري",
        "air" to "شحن جوي",
        "land" to "نقل بري",
        "rail" to "نقل بالقطارات",
        "express" to "شحن سريع",
        "customs" to "تخليص جمركي",
        "warehousing" to "تخزين",
        "inspection" to "فحص وتفتيش",
        "insurance" to "تأمين بضائع",
    ) }

    /**
     * "cancelled" is also a key in the order status list below, with the same label.
     */
    val TradeDealsTradeRfqStatuses: List<Pair<String, String>> by lazy { listOf(
        "open" to "مفتوحة",
        "evaluating" to "قيد المقارنة",
        "awarded" to "تمت ترسيتها",
        "closed" to "مغلقة",
        "cancelled" to "ملغاة",
    ) }

    /**
     * Six statuses. "terminated" and "cancelled" are separate keys with different labels.
     */
    val TradeDealsTradeOrderStatuses: List<Pair<String, String>> by lazy { listOf(
        "draft" to "مسودات",
        "sent" to "بانتظار التوقيع",
        "active" to "سارية",
        "completed" to "مكتملة",
        "terminated" to "منتهية بالفسخ",
        "cancelled" to "ملغاة",
    ) }

    /**
     * Each label names the point at which the payment is released, for example "shipment" for
     * release after the shipment departs. The key "shipment" also appears in the thread kinds
     * list.
     */
    val TradeModelsTriggers: List<Pair<String, String>> by lazy { listOf(
        "advance" to "دفعة مقدمة — تُفرج عند بدء التنفيذ",
        "shipment" to "عند الشحن — بعد مغادرة الشحنة",
        "delivery" to "عند الاستلام — بعد تسليم الشحنة",
        "acceptance" to "بعد قبول المشتري",
    ) }

    /**
     * Contains only the transport subset of the service keys above.
     */
    val TradeModelsModes: List<Pair<String, String>> by lazy { listOf(
        "sea" to "بحري",
        "air" to "جوي",
        "land" to "بري",
        "rail" to "قطارات",
        "express" to "سريع",
    ) }

    /**
     * The entries run from "booked" to "delivered" in shipment order, and "exception" comes last.
     * Iteration order therefore follows the normal path of a shipment.
     */
    val TradeModelsShipmentStatuses: List<Pair<String, String>> by lazy { listOf(
        "booked" to "محجوزة",
        "picked" to "استُلمت من المورد",
        "departed" to "غادرت",
        "transit" to "في الطريق",
        "arrived" to "وصلت ميناء الوصول",
        "customs" to "في التخليص الجمركي",
        "cleared" to "أُفرج عنها جمركيًا",
        "delivered" to "سُلّمت",
        "exception" to "تعثّر يحتاج متابعة",
    ) }

    /**
     * Four ledger movement keys: charge, release, refund and payout.
     */
    val TradeDealsTradeLedgerFilters: List<Pair<String, String>> by lazy { listOf(
        "charge" to "دفع (محجوز)",
        "release" to "إفراج للمورد",
        "refund" to "استرداد للمشتري",
        "payout" to "صرف مستحقات",
    ) }

    /**
     * The thread kinds reuse keys from other lists, such as "rfq", "order" and "shipment", to name
     * what a thread is about.
     */
    val TradeMessagingTradeThreadKinds: List<Pair<String, String>> by lazy { listOf(
        "product" to "استفسارات المنتجات",
        "company" to "الشركات",
        "rfq" to "طلبات العروض",
        "order" to "الطلبيات",
        "shipment" to "الشحنات",
    ) }
}
