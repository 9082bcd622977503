/*
 * Gathers dozens of read-only option lists in one singleton object. Each property is backed by a
 * `lazy` delegate that calls a private builder function the first time the property is read. After
 * that first read, every access returns the same cached list instance, so each builder runs at
 * most once per process. A list that is never read is never built. No property reads another, so
 * they can be accessed in any order with the same results.
 */
package com.pelbevex.erp.data.model

// Pick lists of (key, Arabic label) pairs, each built lazily on first use.
object PL {
    /**
     * This is the only property with a declared type; the others take their type from their
     * builder's return type, so changing a builder's return type changes the property's type for
     * every caller. `lazy` with no mode argument is synchronized, so concurrent first reads from
     * several threads still run the builder once. If the builder throws, nothing is cached and the
     * next read calls it again.
     */
    val advisoryModelsProviderKinds: List<Pair<String, String>> by lazy(::AdvisoryModelsProviderKinds_delegate_lambda_0)
    /**
     * Passing a function reference instead of an inline lambda keeps each list's contents in its
     * own named private function. `lazy` accepts any no-argument function returning the value, so
     * nothing but this reference ties a property to its builder.
     */
    val countries by lazy(::Countries_delegate_lambda_0)
    val currencies by lazy(::Currencies_delegate_lambda_0)
    val advisoryModelsSpecialties by lazy(::AdvisoryModelsSpecialties_delegate_lambda_0)
    val advisoryModelsModes by lazy(::AdvisoryModelsModes_delegate_lambda_0)
    val feasibilityModelsCredentialKinds by lazy(::FeasibilityModelsCredentialKinds_delegate_lambda_0)
    val advisoryModelsLanguages by lazy(::AdvisoryModelsLanguages_delegate_lambda_0)
    val advisoryModelsClientKinds by lazy(::AdvisoryModelsClientKinds_delegate_lambda_0)
    val advisoryModelsKinds by lazy(::AdvisoryModelsKinds_delegate_lambda_0)
    val advisoryModelsProductKinds by lazy(::AdvisoryModelsProductKinds_delegate_lambda_0)
    val advisoryMoneyAdvStoreStatuses by lazy(::AdvisoryMoneyAdvStoreStatuses_delegate_lambda_0)
    val tradeModelsDisputeKinds by lazy(::TradeModelsDisputeKinds_delegate_lambda_0)
    val advisoryModelsArabic by lazy(::AdvisoryModelsArabic_delegate_lambda_0)
    val advisoryModelsAudiences by lazy(::AdvisoryModelsAudiences_delegate_lambda_0)
    val advisoryModelsPeriods by lazy(::AdvisoryModelsPeriods_delegate_lambda_0)
    val tradeModelsCompanyKinds by lazy(::TradeModelsCompanyKinds_delegate_lambda_0)
    val tradeModelsDocumentKinds by lazy(::TradeModelsDocumentKinds_delegate_lambda_0)
    val tradeModelsCategories by lazy(::TradeModelsCategories_delegate_lambda_0)
    val tradeModelsUnits by lazy(::TradeModelsUnits_delegate_lambda_0)
    val tradeModelsIncoterms by lazy(::TradeModelsIncoterms_delegate_lambda_0)
    val tradeModelsServices by lazy(::TradeModelsServices_delegate_lambda_0)
    val tradeDealsTradeRfqStatuses by lazy(::TradeDealsTradeRfqStatuses_delegate_lambda_0)
    val tradeDealsTradeOrderStatuses by lazy(::TradeDealsTradeOrderStatuses_delegate_lambda_0)
    val tradeModelsTriggers by lazy(::TradeModelsTriggers_delegate_lambda_0)
    val tradeModelsModes by lazy(::TradeModelsModes_delegate_lambda_0)
    val tradeModelsShipmentStatuses by lazy(::TradeModelsShipmentStatuses_delegate_lambda_0)
    val tradeDealsTradeLedgerFilters by lazy(::TradeDealsTradeLedgerFilters_delegate_lambda_0)
    val tradeMessagingTradeThreadKinds by lazy(::TradeMessagingTradeThreadKinds_delegate_lambda_0)
    val feasibilityModelsSectors by lazy(::FeasibilityModelsSectors_delegate_lambda_0)
    val feasibilityModelsStudyTypes by lazy(::FeasibilityModelsStudyTypes_delegate_lambda_0)
    val feasibilityStudiesFsStudyStatuses by lazy(::FeasibilityStudiesFsStudyStatuses_delegate_lambda_0)
    val feasibilityModelsLineSections by lazy(::FeasibilityModelsLineSections_delegate_lambda_0)
    val feasibilityModelsCategories by lazy(::FeasibilityModelsCategories_delegate_lambda_0)
    val feasibilityModelsExpertKinds by lazy(::FeasibilityModelsExpertKinds_delegate_lambda_0)
    val feasibilityMarketFsExpertStatuses by lazy(::FeasibilityMarketFsExpertStatuses_delegate_lambda_0)
    val feasibilityModelsLanguages by lazy(::FeasibilityModelsLanguages_delegate_lambda_0)
    val feasibilityMarketFsRequestStatuses by lazy(::FeasibilityMarketFsRequestStatuses_delegate_lambda_0)
    val feasibilityMarketFsEngagementStatuses by lazy(::FeasibilityMarketFsEngagementStatuses_delegate_lambda_0)
    val feasibilityModelsMeetingModes by lazy(::FeasibilityModelsMeetingModes_delegate_lambda_0)
    val feasibilityModelsVerdicts by lazy(::FeasibilityModelsVerdicts_delegate_lambda_0)
    val feasibilityModelsInstruments by lazy(::FeasibilityModelsInstruments_delegate_lambda_0)
    val feasibilityMarketFsOpportunityStatuses by lazy(::FeasibilityMarketFsOpportunityStatuses_delegate_lambda_0)
    val feasibilityModelsMemberRoles by lazy(::FeasibilityModelsMemberRoles_delegate_lambda_0)
    val feasibilityModelsMemberKinds by lazy(::FeasibilityModelsMemberKinds_delegate_lambda_0)
    val feasibilityMarketFsLedgerFilters by lazy(::FeasibilityMarketFsLedgerFilters_delegate_lambda_0)
    val franchiseCatalogSectors by lazy(::FranchiseCatalogSectors_delegate_lambda_0)
    val universitiesCatalogKinds by lazy(::UniversitiesCatalogKinds_delegate_lambda_0)
    val universitiesCatalogFields by lazy(::UniversitiesCatalogFields_delegate_lambda_0)
    val universitiesCatalogLevels by lazy(::UniversitiesCatalogLevels_delegate_lambda_0)
    val universitiesCatalogModes by lazy(::UniversitiesCatalogModes_delegate_lambda_0)
    val universitiesCatalogPartnershipScopes by lazy(::UniversitiesCatalogPartnershipScopes_delegate_lambda_0)
    val universitiesCatalogProviderKinds by lazy(::UniversitiesCatalogProviderKinds_delegate_lambda_0)
    val universitiesCatalogCoverages by lazy(::UniversitiesCatalogCoverages_delegate_lambda_0)
    val universitiesCatalogProjectKinds by lazy(::UniversitiesCatalogProjectKinds_delegate_lambda_0)
    val workforceCatalogSectors by lazy(::WorkforceCatalogSectors_delegate_lambda_0)
    val workforceCatalogWorkTypes by lazy(::WorkforceCatalogWorkTypes_delegate_lambda_0)
    val workforceCatalogWorkModes by lazy(::WorkforceCatalogWorkModes_delegate_lambda_0)
    val ideasCatalogSectors by lazy(::IdeasCatalogSectors_delegate_lambda_0)
    val geoCommerceCatalogTypes by lazy(::GeoCommerceCatalogTypes_delegate_lambda_0)
    /**
     * This is the last delegated property. Each entry is initialized on its own, so adding a list
     * takes both a property line here and a matching private builder passed by `::` reference.
     */
    val geoCommerceCatalogDeals by lazy(::GeoCommerceCatalogDeals_delegate_lambda_0)
    /**
     * Builds five (key, label) pairs with `to`, putting the key first and the Arabic display text
     * second. `listOf` returns a read-only list that keeps this written order, so anything
     * iterating it sees the entries exactly as listed. For example, index 0 has key "consultant"
     * and index 4 has key "translator". The keys are lowercase ASCII and unique within this list.
     */
    private fun AdvisoryModelsProviderKinds_delegate_lambda_0(): List<Pair<String, String>> = listOf(
        "consultant" to "مستشار مستقل",
        "accountant" to "محاسب قانوني",
        "office" to "مكتب استشاري",
        "firm" to "شركة استشارية",
        "translator" to "مترجم معتمد"
    )



    /*
     * Holds fixed lookup tables that pair a stored code with its Arabic display label, for countries,
     * currencies and the advisory, feasibility and trade option sets. Each table is a lazily built
     * read-only list of pairs. It is created on the first read of its property, and the same list is
     * returned on every later read. Kotlin's default lazy is synchronized, so concurrent first reads
     * still build a table only once. Lists keep their written order, and finding a label by code takes
     * a linear scan over the pairs with an exact, case-sensitive match.
     */
    /**
     * Keys are ISO 3166-1 alpha-2 country codes plus the catch-all "OTHER". That key is upper
     * case, unlike the lower-case "other" in the later lists, so a stored value must match this
     * exact case to find its label.
     */
    private fun Countries_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "SA" to "المملكة العربية السعودية", "EG" to "مصر", "AE" to "الإمارات العربية المتحدة",
            "US" to "الولايات المتحدة", "GB" to "المملكة المتحدة", "DE" to "ألمانيا", "FR" to "فرنسا",
            "CA" to "كندا", "AU" to "أستراليا", "TR" to "تركيا", "IN" to "الهند", "MY" to "ماليزيا",
            "PK" to "باكستان", "CN" to "الصين", "JP" to "اليابان", "KR" to "كوريا الجنوبية",
            "BR" to "البرازيل", "RU" to "روسيا", "IT" to "إيطاليا", "ES" to "إسبانيا", "NL" to "هولندا",
            "QA" to "قطر", "KW" to "الكويت", "BH" to "البحرين", "OM" to "عُمان", "JO" to "الأردن",
            "IQ" to "العراق", "LB" to "لبنان", "SY" to "سوريا", "PS" to "فلسطين", "LY" to "ليبيا",
            "DZ" to "الجزائر", "MA" to "المغرب", "TN" to "تونس", "SD" to "السودان", "YE" to "اليمن",
            "IR" to "إيران", "IL" to "إسرائيل", "SE" to "السويد", "NO" to "النرويج",
            "CH" to "سويسرا", "BE" to "بلجيكا", "AT" to "النمسا", "PL" to "بولندا", "GR" to "اليونان",
            "PT" to "البرتغال", "IE" to "أيرلندا", "DK" to "الدنمارك", "FI" to "فنلندا",
            "ID" to "إندونيسيا", "PH" to "الفلبين", "TH" to "تايلاند", "VN" to "فيتنام",
            "BD" to "بنغلاديش", "LK" to "سريلانكا", "NP" to "نيبال",
            "ZA" to "جنوب أفريقيا", "NG" to "نيجيريا", "KE" to "كينيا", "TZ" to "تنزانيا",
            "GH" to "غانا", "UG" to "أوغندا", "ET" to "إثيوبيا",
            "MX" to "المكسيك", "AR" to "الأرجنتين", "CL" to "تشيلي", "CO" to "كولومبيا",
            "NZ" to "نيوزيلندا", "CZ" to "التشيك", "HU" to "المجر", "RO" to "رومانيا",
            "AF" to "أفغانستان", "AZ" to "أذربيجان", "UZ" to "أوزبكستان", "SO" to "الصومال",
            "OTHER" to "أخرى"
        )
    }

    /**
     * Keys are ISO 4217 currency codes. There is no catch-all entry, so a code outside these
     * sixteen has no label here.
     */
    private fun Currencies_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "SAR" to "ريال سعودي", "USD" to "دولار أمريكي", "EUR" to "يورو",
            "GBP" to "جنيه إسترليني", "AED" to "درهم إماراتي", "KWD" to "دينار كويتي",
            "QAR" to "ريال قطري", "BHD" to "دينار بحريني", "OMR" to "ريال عُماني",
            "EGP" to "جنيه مصري", "JOD" to "دينار أردني", "TRY" to "ليرة تركية",
            "INR" to "روبية هندية", "PKR" to "روبية باكستانية", "CNY" to "يوان صيني",
            "JPY" to "ين ياباني"
        )
    }

    /**
     * Keys are lower case, with hyphens joining multi-word codes such as "import-export" and
     * "real-estate". The last key, "other", is the catch-all for unlisted specialties.
     */
    private fun AdvisoryModelsSpecialties_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "accounting" to "المحاسبة", "audit" to "التدقيق والمراجعة",
            "costing" to "محاسبة التكاليف", "tax" to "الضرائب",
            "zakat" to "الزكاة", "feasibility" to "دراسات الجدوى",
            "finance" to "الاستشارات المالية",
            "investment" to "الاستثمار والتمويل", "management" to "الاستشارات الإدارية",
            "strategy" to "الاستراتيجية والتخطيط", "legal" to "الاستشارات القانونية",
            "engineering" to "الاستشارات الهندسية",
            "technology" to "التقنية ونظم المعلومات",
            "manufacturing" to "التصنيع والإنتاج",
            "trade" to "التجارة", "import-export" to "الاستيراد والتصدير",
            "logistics" to "سلاسل الإمداد واللوجستيات", "marketing" to "التسويق والمبيعات",
            "hr" to "الموارد البشرية", "real-estate" to "العقارات",
            "quality" to "الجودة والمواصفات", "governance" to "الحوكمة والالتزام",
            "translation" to "الترجمة البشرية", "other" to "تخصصات مهنية أخرى"
        )
    }

    /**
     * The in-person key is written "inperson", as one word without a hyphen, unlike the hyphenated
     * specialty keys, so stored values must use that exact spelling.
     */
    private fun AdvisoryModelsModes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "video" to "مكالمة مرئية", "voice" to "مكالمة صوتية", "chat" to "دردشة", "inperson" to "حضوري"
        )
    }

    /**
     * Keys name kinds of supporting document, from a practice licence or commercial register to a
     * portfolio of past work, with "other" for any remaining document.
     */
    private fun FeasibilityModelsCredentialKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "license" to "ترخيص مزاولة / سجل تجاري",
            "certificate" to "شهادة مهنية (CFA، CPA، PMP...)",
            "degree" to "مؤهل علمي", "id" to "إثبات هوية",
            "portfolio" to "سابقة أعمال ودراسات منجزة", "other" to "مستند آخر"
        )
    }

    /** لغات العمل/التقديم المدعومة. */
    private fun AdvisoryModelsLanguages_delegate_lambda_0(): List<Pair<String, String>> = run {
        // Keys are lower-case ISO 639-1 two-letter language codes.
        listOf(
            "ar" to "العربية", "en" to "الإنجليزية", "fr" to "الفرنسية", "es" to "الإسبانية",
            "de" to "الألمانية", "tr" to "التركية", "ur" to "الأردية", "hi" to "الهندية",
            "fa" to "الفارسية", "zh" to "الصينية", "ru" to "الروسية", "pt" to "البرتغالية",
            "id" to "الإندونيسية", "it" to "الإيطالية"
        )
    }

    /**
     * The key "company" also appears in the audience list with a different label, so a label must
     * be looked up in the same list the value was chosen from.
     */
    private fun AdvisoryModelsClientKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf("individual" to "فرد", "company" to "شركة")
    }

    private fun AdvisoryModelsKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "project" to "مشروع استشاري", "rfp" to "طلب عروض", "tender" to "مناقصة"
        )
    }

    private fun AdvisoryModelsProductKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "study" to "دراسة جدوى", "report" to "تقرير مهني", "template" to "نموذج ومستند",
            "policy" to "سياسات وإجراءات", "model" to "نموذج مالي", "course" to "حقيبة تدريبية"
        )
    }

    /**
     * Labels are plural forms that name the group of items in each status, such as the published
     * ones, rather than the status of a single item.
     */
    private fun AdvisoryMoneyAdvStoreStatuses_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "published" to "المنشورة", "pending" to "بانتظار المراجعة", "hidden" to "المخفية", "rejected" to "المرفوضة"
        )
    }

    /**
     * The keys cover quality or conformity, short quantity, shipping damage, late supply, shipping
     * documents and payments, with "other" for any remaining case.
     */
    private fun TradeModelsDisputeKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "quality" to "جودة أو مطابقة البضاعة", "quantity" to "نقص في الكمية",
            "damage" to "تلف أثناء الشحن", "delay" to "تأخر التوريد",
            "documents" to "مستندات الشحن", "payment" to "مدفوعات", "other" to "أخرى"
        )
    }

    /**
     * Keys are kinds of money movement. A charge is collected from the client and held, a release
     * pays the provider, a refund returns money to the client and a payout settles dues. The list
     * also covers subscriptions, featuring a service and the sale of a study or template.
     */
    private fun AdvisoryModelsArabic_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "charge" to "تحصيل من العميل (محجوز)", "release" to "إفراج لمقدم الخدمة",
            "refund" to "استرداد للعميل", "payout" to "صرف مستحقات",
            "subscription" to "اشتراك", "featured" to "إبراز خدمة", "sale" to "بيع دراسة أو نموذج"
        )
    }

    /**
     * Keys separate individual consultants, consulting offices, individual clients and client
     * companies, so providers and clients each have two audience keys.
     */
    private fun AdvisoryModelsAudiences_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "provider" to "المستشارون", "office" to "المكاتب والشركات الاستشارية",
            "client" to "الأفراد", "company" to "الشركات العميلة"
        )
    }

    /**
     * Only monthly and yearly periods are listed, so any other period code has no label here.
     */
    private fun AdvisoryModelsPeriods_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf("monthly" to "شهري", "yearly" to "سنوي")
    }

    // Lazily built trade catalogs: company kinds, document kinds, categories, units,
    // incoterms, services, RFQ and order statuses, triggers, modes, shipment statuses, ledger filters and thread kinds.


    /*
     * Holds fixed lists of code-to-label pairs. In each pair, the first value is a stable key and the
     * second is the Arabic text shown for it. Each list is built inside its own `lazy` block, so it is
     * created once, on first read, and every later read gets that same read-only list. The lists share
     * no state and can be read in any order. Keys are unique within a list, but several keys appear in
     * more than one list, so a key means something only together with the list it came from.
     */
    /**
     * Callers that iterate get the entries in declaration order. The key "customs" appears here
     * and also in the document kinds, services and shipment statuses lists.
     */
    private fun TradeModelsCompanyKinds_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsDocumentKinds_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsCategories_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsUnits_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsIncoterms_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsServices_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeDealsTradeRfqStatuses_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
        "open" to "مفتوحة",
        "evaluating" to "قيد المقارنة",
        "awarded" to "تمت ترسيتها",
        "closed" to "مغلقة",
        "cancelled" to "ملغاة",
    ) }

    /**
     * Six statuses. "terminated" and "cancelled" are separate keys with different labels.
     */
    private fun TradeDealsTradeOrderStatuses_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsTriggers_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
        "advance" to "دفعة مقدمة — تُفرج عند بدء التنفيذ",
        "shipment" to "عند الشحن — بعد مغادرة الشحنة",
        "delivery" to "عند الاستلام — بعد تسليم الشحنة",
        "acceptance" to "بعد قبول المشتري",
    ) }

    /**
     * Contains only the transport subset of the service keys above.
     */
    private fun TradeModelsModes_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeModelsShipmentStatuses_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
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
    private fun TradeDealsTradeLedgerFilters_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
        "charge" to "دفع (محجوز)",
        "release" to "إفراج للمورد",
        "refund" to "استرداد للمشتري",
        "payout" to "صرف مستحقات",
    ) }

    /**
     * The thread kinds reuse keys from other lists, such as "rfq", "order" and "shipment", to name
     * what a thread is about.
     */
    private fun TradeMessagingTradeThreadKinds_delegate_lambda_0(): List<Pair<String, String>> = run { listOf(
        "product" to "استفسارات المنتجات",
        "company" to "الشركات",
        "rfq" to "طلبات العروض",
        "order" to "الطلبيات",
        "shipment" to "الشحنات",
    ) }

    // The catalog lists for universities and workforce, each exposed as a lazily built list of pairs.

    /*
     * Holds fixed option lists for university and workforce records. Each is an ordered list of pairs:
     * a stable English key first, an Arabic display label second. Every list sits behind a lazy
     * delegate on the singleton, so it is built on first read and the same instance is returned
     * afterwards. Keys are unique within each list but repeat across lists, so a key must be resolved
     * against the list it came from.
     */
    /**
     * Unlike the other lists, this one comes from universitiesCatalogFieldsList(). The lazy
     * delegate calls it once on first access, and if that call throws, the exception propagates
     * and the next read runs the initializer again.
     */
    private fun UniversitiesCatalogFields_delegate_lambda_0(): List<Pair<String, String>> = run {
        universitiesCatalogFieldsList()
    }

    /**
     * Callers receive the entries in this order, from the foundation year up to the doctorate,
     * with the professional certificate last. The key "foundation" also appears in
     * universitiesCatalogProviderKinds with a different label and meaning.
     */
    private fun UniversitiesCatalogLevels_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "foundation" to "سنة تحضيرية", "diploma" to "دبلوم",
            "bachelor" to "بكالوريوس", "higher_diploma" to "دبلوم عالٍ",
            "master" to "ماجستير", "phd" to "دكتوراه",
            "certificate" to "شهادة مهنية"
        )
    }

    /**
     * The keys "onsite" and "hybrid" reappear in workforceCatalogWorkModes, where "hybrid" has a
     * different Arabic label, so the two mode lists are not interchangeable.
     */
    private fun UniversitiesCatalogModes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "onsite" to "حضوري",
            "online" to "عن بُعد",
            "hybrid" to "مدمج"
        )
    }

    /**
     * The key "events" is also a key in workforceCatalogSectors. A single lookup table merged from
     * both lists would let one label overwrite the other.
     */
    private fun UniversitiesCatalogPartnershipScopes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "internships" to "التدريب التعاوني",
            "projects" to "مشاريع التخرج والبحث",
            "scholarships" to "المنح",
            "recruitment" to "توظيف الخريجين",
            "academic_license" to "الرخصة الأكاديمية لـ SAMPLECORP",
            "events" to "الفعاليات والمحاضرات"
        )
    }

    /**
     * listOf exposes a read-only List, so this property offers no way to add provider kinds at
     * runtime.
     */
    private fun UniversitiesCatalogProviderKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "company" to "شركة",
            "university" to "جامعة",
            "government" to "جهة حكومية",
            "foundation" to "مؤسسة / وقف"
        )
    }

    private fun UniversitiesCatalogCoverages_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "full" to "كاملة: الرسوم والمعيشة",
            "fees" to "الرسوم الدراسية",
            "partial" to "جزئية",
            "stipend" to "مكافأة شهرية"
        )
    }

    /**
     * The key "research" here is also a sector key in workforceCatalogSectors, with a different
     * label.
     */
    private fun UniversitiesCatalogProjectKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "graduation" to "مشروع تخرج",
            "research" to "بحث تطبيقي",
            "challenge" to "تحدٍّ / هاكاثون",
            "consulting" to "استشارة طلابية"
        )
    }

    /**
     * تخصصات سوق العمل المعتمدة.
     */
    private fun WorkforceCatalogSectors_delegate_lambda_0(): List<Pair<String, String>> = run {
        // Entries are grouped under the Arabic section comments, and the order of declaration is
        // the order callers see. "other" stays last as the catch-all entry, and no key repeats
        // within this list.
        listOf(
            // الإنتاج الأولي
            "agriculture" to "الزراعة والثروة الحيوانية",
            "mining" to "التعدين",
            "energy" to "الطاقة والمرافق",
            // البناء والتصنيع
            "construction" to "البناء والمقاولات",
            "manufacturing" to "التصنيع والإنتاج",
            "maintenance" to "الصيانة والفنيون",
            "mechanical" to "الميكانيكا والمحركات",
            "electrical" to "الكهرباء والإلكترونيات",
            "plumbing" to "السباكة والتمديدات",
            "carpentry" to "النجارة والأثاث",
            "welding" to "الحدادة واللحام",
            "painting" to "الدهان والتشطيب",
            // النقل والخدمات اللوجستية
            "automotive" to "المركبات والنقل",
            "logistics" to "النقل والخدمات اللوجستية",
            "warehousing" to "المخازن والتخزين",
            "delivery" to "التوصيل",
            "maritime" to "الملاحة البحرية",
            "aviation" to "الطيران",
            // التجارة
            "retail" to "تجارة التجزئة",
            "wholesale" to "تجارة الجملة",
            // الأغذية والضيافة
            "food" to "الأغذية والمشروبات",
            "restaurants" to "المطاعم والمقاهي",
            "hospitality" to "الضيافة والفنادق",
            "tourism" to "السياحة والسفر",
            // الخدمات العامة
            "cleaning" to "النظافة والخدمات المنزلية",
            "security" to "الأمن والحراسة",
            // الصحة والرعاية
            "health" to "الطب والرعاية الصحية",
            "nursing" to "التمريض والرعاية",
            "pharmacy" to "الصيدلة",
            // التعليم والتدريب
            "education" to "التعليم والتدريب",
            "vocational" to "التدريب المهني",
            "childcare" to "رعاية الأطفال",
            "eldercare" to "رعاية كبار السن",
            // التقنية والرقمي
            "technology" to "تقنية المعلومات",
            "software" to "البرمجة والبرمجيات",
            "telecom" to "الاتصالات",
            "cybersecurity" to "الأمن السيبراني",
            // الإبداع والإعلام
            "design" to "التصميم والفنون",
            "media" to "الإعلام والتصوير",
            "marketing" to "التسويق والمبيعات",
            // المكاتب والمهن الاحترافية
            "customer_service" to "خدمة العملاء",
            "accounting" to "المحاسبة والمالية",
            "banking" to "البنوك والتأمين",
            "legal" to "الخدمات القانونية",
            "human_resources" to "الموارد البشرية",
            "management" to "الإدارة والاستشارات",
            "realestate" to "العقارات",
            // متنوعة
            "sports" to "الرياضة واللياقة",
            "beauty" to "التجميل والعناية",
            "fashion" to "الأزياء والخياطة",
            "fishing" to "صيد الأسماك",
            "environment" to "البيئة والاستدامة",
            "research" to "البحوث والعلوم",
            "public_sector" to "القطاع العام والمنظمات",
            "nonprofit" to "المنظمات غير الربحية",
            "events" to "الفعاليات والترفيه",
            "freelance" to "الخدمات المستقلة",
            "other" to "أي قطاع مشروع آخر"
        )
    }

    /**
     * "freelance" is both a work type here and a sector key in workforceCatalogSectors, so its
     * meaning depends on which list it is looked up in.
     */
    private fun WorkforceCatalogWorkTypes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "full_time" to "دوام كامل",
            "part_time" to "دوام جزئي",
            "freelance" to "عمل حر",
            "contract" to "عقد مهني",
            "temporary" to "عمل مؤقت",
            "seasonal" to "عمل موسمي",
            "daily" to "عمل يومي",
            "project" to "مشروع محدد",
            "apprenticeship" to "تلمذة مهنية",
            "internship" to "تدريب عملي",
            "volunteer" to "تطوع نظامي"
        )
    }

    /**
     * Adds "mobile" for field work. It uses the key "remote" for the same Arabic label that
     * universitiesCatalogModes stores under "online", so the two lists cannot share keys for that
     * label.
     */
    private fun WorkforceCatalogWorkModes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "onsite" to "حضوري",
            "remote" to "عن بُعد",
            "hybrid" to "هجين",
            "mobile" to "ميداني/متنقل"
        )
    }

    // Catalog options as (key, Arabic label) pairs, each built lazily on first use.


    /*
     * Holds three fixed, read-only option lists of key/label pairs: 58 business sectors for the ideas
     * catalog, and 8 listing types plus 4 deal kinds for the geo-commerce catalog. The lists share no
     * state, and no call order is needed, because each property builds itself on first read.
     */
    /**
     * The lazy delegate uses Kotlin's default synchronized mode, so the list is built only once
     * even when first read from several threads, and every later read returns that same instance.
     */
    private fun IdeasCatalogSectors_delegate_lambda_0(): List<Pair<String, String>> = run {
        // Entries keep their written order, with the catch-all other key last. Keys are unique
        // within this list, so each key maps to exactly one label.
        listOf(
            "agriculture" to "الزراعة والثروة الحيوانية",
            "mining" to "التعدين",
            "energy" to "الطاقة والمرافق",
            "construction" to "البناء والمقاولات",
            "manufacturing" to "التصنيع والإنتاج",
            "maintenance" to "الصيانة والفنيون",
            "mechanical" to "الميكانيكا والمحركات",
            "electrical" to "الكهرباء والإلكترونيات",
            "plumbing" to "السباكة والتمديدات",
            "carpentry" to "النجارة والأثاث",
            "welding" to "الحدادة واللحام",
            "painting" to "الدهان والتشطيب",
            "automotive" to "المركبات والنقل",
            "logistics" to "النقل والخدمات اللوجستية",
            "warehousing" to "المخازن والتخزين",
            "delivery" to "التوصيل",
            "maritime" to "الملاحة البحرية",
            "aviation" to "الطيران",
            "retail" to "تجارة التجزئة",
            "wholesale" to "تجارة الجملة",
            "food" to "الأغذية والمشروبات",
            "restaurants" to "المطاعم والمقاهي",
            "hospitality" to "الضيافة والفنادق",
            "tourism" to "السياحة والسفر",
            "cleaning" to "النظافة والخدمات المنزلية",
            "security" to "الأمن والحراسة",
            "health" to "الطب والرعاية الصحية",
            "nursing" to "التمريض والرعاية",
            "pharmacy" to "الصيدلة",
            "education" to "التعليم والتدريب",
            "vocational" to "التدريب المهني",
            "childcare" to "رعاية الأطفال",
            "eldercare" to "رعاية كبار السن",
            "technology" to "تقنية المعلومات",
            "software" to "البرمجة والبرمجيات",
            "telecom" to "الاتصالات",
            "cybersecurity" to "الأمن السيبراني",
            "design" to "التصميم والفنون",
            "media" to "الإعلام والتصوير",
            "marketing" to "التسويق والمبيعات",
            "customer_service" to "خدمة العملاء",
            "accounting" to "المحاسبة والمالية",
            "banking" to "البنوك والتأمين",
            "legal" to "الخدمات القانونية",
            "human_resources" to "الموارد البشرية",
            "management" to "الإدارة والاستشارات",
            "realestate" to "العقارات",
            "sports" to "الرياضة واللياقة",
            "beauty" to "التجميل والعناية",
            "fashion" to "الأزياء والخياطة",
            "fishing" to "صيد الأسماك",
            "environment" to "البيئة والاستدامة",
            "research" to "البحوث والعلوم",
            "public_sector" to "القطاع العام والمنظمات",
            "nonprofit" to "المنظمات غير الربحية",
            "events" to "الفعاليات والترفيه",
            "freelance" to "الخدمات المستقلة",
            "other" to "أي قطاع مشروع آخر",
        )
    }

    /**
     * Keys are unique only within one list: investment appears here as a listing type and again in
     * GeoCommerceCatalogDeals as a deal kind with a different label.
     */
    private fun GeoCommerceCatalogTypes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "commercial_property" to "عقار تجاري",
            "land" to "أرض وموقع",
            "business" to "شركة أو مصنع",
            "investment" to "فرصة استثمارية",
            "project" to "مشروع",
            "industrial" to "منطقة صناعية",
            "free_zone" to "منطقة حرة",
            "other" to "موقع تجاري آخر",
        )
    }

    private fun GeoCommerceCatalogDeals_delegate_lambda_0(): List<Pair<String, String>> = run {
        // Because this is a List rather than a Map, finding the label for a key means scanning the
        // pairs; with four entries, that takes at most four comparisons.
        listOf("sale" to "بيع", "rent" to "إيجار", "investment" to "استثمار", "partnership" to "شراكة")
    }

    // Lazily built (key, Arabic label) pairs for the feasibility pick lists.


    /*
     * Holds seventeen fixed pick lists, each a read-only List of (key, label) pairs with the short key
     * first and the label second. Each list is its own lazy delegate on the singleton PL. Reading one
     * property builds only that list, once, under the default synchronized lazy lock, and later reads
     * return the same instance. Keys such as "draft", "rejected" and "closed" appear in more than one
     * list, so a key only has meaning together with the list it came from.
     */
    /**
     * Fourteen sector keys with "other" last. Keys are unique within this list, so matching on the
     * first component finds at most one label.
     */
    private fun FeasibilityModelsSectors_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "industry" to "\u0635\u0646\u0627\u0639\u0629",
            "food" to "\u0635\u0646\u0627\u0639\u0627\u062a \u063a\u0630\u0627\u0626\u064a\u0629",
            "agriculture" to
                "\u0632\u0631\u0627\u0639\u0629 \u0648\u062b\u0631\u0648\u0629 \u062d\u064a\u0648\u0627\u0646\u064a\u0629",
            "realestate" to "\u0639\u0642\u0627\u0631 \u0648\u062a\u0637\u0648\u064a\u0631",
            "tourism" to "\u0633\u064a\u0627\u062d\u0629 \u0648\u0636\u064a\u0627\u0641\u0629",
            "health" to "\u0635\u062d\u0629",
            "education" to "\u062a\u0639\u0644\u064a\u0645 \u0648\u062a\u062f\u0631\u064a\u0628",
            "energy" to "\u0637\u0627\u0642\u0629 \u0648\u0645\u064a\u0627\u0647",
            "tech" to "\u062a\u0642\u0646\u064a\u0629 \u0648\u0627\u062a\u0635\u0627\u0644\u0627\u062a",
            "retail" to "\u062a\u062c\u0627\u0631\u0629 \u0648\u062a\u062c\u0632\u0626\u0629",
            "logistics" to
                "\u0646\u0642\u0644 \u0648\u062e\u062f\u0645\u0627\u062a \u0644\u0648\u062c\u0633\u062a\u064a\u0629",
            "services" to "\u062e\u062f\u0645\u0627\u062a",
            "mining" to "\u062a\u0639\u062f\u064a\u0646",
            "other" to "\u0623\u062e\u0631\u0649",
        )
    }

    /**
     * Ten study-type keys. Five of them ("technical", "financial", "operational", "legal",
     * "environmental") are also keys in FeasibilityModelsCategories, but the label strings differ
     * between the two lists, so a lookup must use the list the key came from.
     */
    private fun FeasibilityModelsStudyTypes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "preliminary" to "\u062f\u0631\u0627\u0633\u0629 \u0645\u0628\u062f\u0626\u064a\u0629",
            "economic" to "\u062c\u062f\u0648\u0649 \u0627\u0642\u062a\u0635\u0627\u062f\u064a\u0629",
            "financial" to "\u062c\u062f\u0648\u0649 \u0645\u0627\u0644\u064a\u0629",
            "marketing" to
                "\u062f\u0631\u0627\u0633\u0629 \u0633\u0648\u0642\u064a\u0629 \u0648\u062a\u0633\u0648\u064a\u0642\u064a\u0629",
            "technical" to
                "\u062f\u0631\u0627\u0633\u0629 \u0641\u0646\u064a\u0629 \u0648\u0647\u0646\u062f\u0633\u064a\u0629",
            "operational" to
                "\u062f\u0631\u0627\u0633\u0629 \u062a\u0634\u063a\u064a\u0644\u064a\u0629 \u0648\u0625\u062f\u0627\u0631\u064a\u0629",
            "legal" to
                "\u062f\u0631\u0627\u0633\u0629 \u0642\u0627\u0646\u0648\u0646\u064a\u0629 \u0648\u062a\u0646\u0638\u064a\u0645\u064a\u0629",
            "environmental" to
                "\u062f\u0631\u0627\u0633\u0629 \u0628\u064a\u0626\u064a\u0629 \u0648\u0627\u062c\u062a\u0645\u0627\u0639\u064a\u0629",
            "bankable" to
                "\u062f\u0631\u0627\u0633\u0629 \u0628\u0646\u0643\u064a\u0629 \u0644\u0644\u062a\u0645\u0648\u064a\u0644",
            "review" to
                "\u0645\u0631\u0627\u062c\u0639\u0629 \u0648\u062a\u062f\u0642\u064a\u0642 \u062f\u0631\u0627\u0633\u0629",
        )
    }

    /**
     * Only two statuses, so any stored value other than "draft" or "final" has no label here. The
     * same "draft" key also appears in the engagement and opportunity status lists.
     */
    private fun FeasibilityStudiesFsStudyStatuses_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "draft" to "\u0645\u0633\u0648\u062f\u0627\u062a",
            "final" to "\u0646\u0647\u0627\u0626\u064a\u0629",
        )
    }

    /**
     * Positions in a List are stable: index 0 is "capex" and index 4 is "staff". Reordering these
     * entries shifts every index after the moved one.
     */
    private fun FeasibilityModelsLineSections_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "capex" to "\u062a\u0643\u0627\u0644\u064a\u0641 \u0627\u0633\u062a\u062b\u0645\u0627\u0631\u064a\u0629",
            "revenue" to "\u0625\u064a\u0631\u0627\u062f\u0627\u062a",
            "fixed" to
                "\u062a\u0643\u0627\u0644\u064a\u0641 \u062a\u0634\u063a\u064a\u0644 \u062b\u0627\u0628\u062a\u0629 (\u0633\u0646\u0648\u064a\u0629)",
            "variable" to
                "\u062a\u0643\u0627\u0644\u064a\u0641 \u0645\u062a\u063a\u064a\u0631\u0629 (% \u0645\u0646 \u0627\u0644\u0625\u064a\u0631\u0627\u062f)",
            "staff" to
                "\u0631\u0648\u0627\u062a\u0628 \u0627\u0644\u0639\u0627\u0645\u0644\u064a\u0646 (\u0634\u0647\u0631\u064a\u064b\u0627)",
        )
    }

    /**
     * Seven category keys. "market" and "political" are the only two not also found in
     * FeasibilityModelsStudyTypes.
     */
    private fun FeasibilityModelsCategories_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "market" to "\u0633\u0648\u0642\u064a\u0629",
            "technical" to "\u0641\u0646\u064a\u0629",
            "financial" to "\u0645\u0627\u0644\u064a\u0629",
            "operational" to "\u062a\u0634\u063a\u064a\u0644\u064a\u0629",
            "legal" to
                "\u0642\u0627\u0646\u0648\u0646\u064a\u0629 \u0648\u062a\u0646\u0638\u064a\u0645\u064a\u0629",
            "environmental" to "\u0628\u064a\u0626\u064a\u0629",
            "political" to
                "\u0633\u064a\u0627\u0633\u064a\u0629 \u0648\u0627\u0642\u062a\u0635\u0627\u062f\u064a\u0629 \u0643\u0644\u064a\u0629",
        )
    }

    /**
     * Four kind keys. Because the delegate is lazy, this list is not allocated until its first
     * read. The first reading thread builds it while any concurrent readers wait.
     */
    private fun FeasibilityModelsExpertKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "office" to "\u0645\u0643\u062a\u0628 \u062f\u0631\u0627\u0633\u0627\u062a \u062c\u062f\u0648\u0649",
            "firm" to "\u0634\u0631\u0643\u0629 \u0627\u0633\u062a\u0634\u0627\u0631\u064a\u0629",
            "expert" to "\u062e\u0628\u064a\u0631 \u0645\u0633\u062a\u0642\u0644",
            "auditor" to
                "\u0645\u0631\u0627\u062c\u0639 \u0648\u0645\u062f\u0642\u0642 \u062f\u0631\u0627\u0633\u0627\u062a",
        )
    }

    /**
     * Four statuses. The "rejected" here is a separate entry from the "rejected" key in
     * FeasibilityModelsVerdicts, and each has its own label.
     */
    private fun FeasibilityMarketFsExpertStatuses_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "pending" to "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0627\u0639\u062a\u0645\u0627\u062f",
            "verified" to "\u0645\u0639\u062a\u0645\u062f\u0648\u0646",
            "rejected" to "\u0645\u0631\u0641\u0648\u0636\u0648\u0646",
            "suspended" to "\u0645\u0648\u0642\u0648\u0641\u0648\u0646",
        )
    }

    /**
     * Keys are two-letter ISO 639-1 language codes, eight in all, with "ar" first. A code not
     * listed, such as "it", finds no entry.
     */
    private fun FeasibilityModelsLanguages_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "ar" to "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
            "en" to "\u0627\u0644\u0625\u0646\u062c\u0644\u064a\u0632\u064a\u0629",
            "fr" to "\u0627\u0644\u0641\u0631\u0646\u0633\u064a\u0629",
            "tr" to "\u0627\u0644\u062a\u0631\u0643\u064a\u0629",
            "es" to "\u0627\u0644\u0625\u0633\u0628\u0627\u0646\u064a\u0629",
            "de" to "\u0627\u0644\u0623\u0644\u0645\u0627\u0646\u064a\u0629",
            "zh" to "\u0627\u0644\u0635\u064a\u0646\u064a\u0629",
            "ur" to "\u0627\u0644\u0623\u0631\u062f\u064a\u0629",
        )
    }

    /**
     * Five request statuses. "cancelled" is also a key in the engagement list, and "closed" is
     * also a key in the opportunity list.
     */
    private fun FeasibilityMarketFsRequestStatuses_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "open" to "\u0645\u0641\u062a\u0648\u062d\u0629",
            "evaluating" to "\u0642\u064a\u062f \u0627\u0644\u0645\u0642\u0627\u0631\u0646\u0629",
            "awarded" to "\u062a\u0645\u062a \u062a\u0631\u0633\u064a\u062a\u0647\u0627",
            "closed" to "\u0645\u063a\u0644\u0642\u0629",
            "cancelled" to "\u0645\u0644\u063a\u0627\u0629",
        )
    }

    /**
     * Six engagement statuses, the longest status list here. The Pairs sit in a List exposed as
     * read-only, so changing a label means editing this declaration.
     */
    private fun FeasibilityMarketFsEngagementStatuses_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "draft" to "\u0645\u0633\u0648\u062f\u0627\u062a",
            "sent" to
                "\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u062a\u0648\u0642\u064a\u0639",
            "active" to "\u0633\u0627\u0631\u064a\u0629",
            "completed" to "\u0645\u0643\u062a\u0645\u0644\u0629",
            "terminated" to "\u0645\u0641\u0633\u0648\u062e\u0629",
            "cancelled" to "\u0645\u0644\u063a\u0627\u0629",
        )
    }

    /**
     * "onsite" and "site" are distinct keys that differ only by a prefix, so matching must compare
     * whole strings, never prefixes or substrings.
     */
    private fun FeasibilityModelsMeetingModes_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "online" to "\u0627\u062c\u062a\u0645\u0627\u0639 \u0645\u0631\u0626\u064a",
            "onsite" to "\u062d\u0636\u0648\u0631\u064a",
            "phone" to "\u0647\u0627\u062a\u0641\u064a",
            "site" to
                "\u0632\u064a\u0627\u0631\u0629 \u0645\u0648\u0642\u0639 \u0627\u0644\u0645\u0634\u0631\u0648\u0639",
        )
    }

    /**
     * Three verdict keys and no fallback entry. Any key other than approved, conditional or
     * rejected finds no label.
     */
    private fun FeasibilityModelsVerdicts_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "approved" to
                "\u0645\u0639\u062a\u0645\u062f\u0629 \u0648\u0642\u0627\u0628\u0644\u0629 \u0644\u0644\u062a\u0645\u0648\u064a\u0644",
            "conditional" to
                "\u0645\u0642\u0628\u0648\u0644\u0629 \u0628\u0645\u0644\u0627\u062d\u0638\u0627\u062a",
            "rejected" to
                "\u062a\u062d\u062a\u0627\u062c \u0625\u0639\u0627\u062f\u0629 \u0625\u0639\u062f\u0627\u062f",
        )
    }

    /**
     * The declared type only requires pairs of strings. Nothing checks that keys are unique, so a
     * duplicate added here would compile, and a first-match lookup would return the earlier entry.
     */
    private fun FeasibilityModelsInstruments_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "equity" to "\u062d\u0635\u0629 \u0645\u0644\u0643\u064a\u0629",
            "partnership" to "\u0634\u0631\u0627\u0643\u0629 \u062a\u0634\u063a\u064a\u0644\u064a\u0629",
            "loan" to "\u0642\u0631\u0636 / \u062a\u0645\u0648\u064a\u0644",
            "islamic" to
                "\u062a\u0645\u0648\u064a\u0644 \u0625\u0633\u0644\u0627\u0645\u064a (\u0645\u0631\u0627\u0628\u062d\u0629\u060c \u0625\u062c\u0627\u0631\u0629)",
            "grant" to "\u0645\u0646\u062d\u0629 \u0623\u0648 \u062f\u0639\u0645",
        )
    }

    /**
     * "published" is declared ahead of "draft". Anything shown in list order therefore lists
     * published first.
     */
    private fun FeasibilityMarketFsOpportunityStatuses_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "published" to "\u0645\u0646\u0634\u0648\u0631\u0629",
            "draft" to "\u0645\u0633\u0648\u062f\u0627\u062a",
            "funded" to "\u0645\u0645\u0648\u0651\u0644\u0629",
            "closed" to "\u0645\u063a\u0644\u0642\u0629",
        )
    }

    /**
     * Three role keys. None of them is shared with FeasibilityModelsMemberKinds, so a role value
     * and a kind value cannot collide.
     */
    private fun FeasibilityModelsMemberRoles_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "owner" to "\u0635\u0627\u062d\u0628 \u0645\u0634\u0631\u0648\u0639",
            "investor" to "\u0645\u0633\u062a\u062b\u0645\u0631",
            "funder" to "\u062c\u0647\u0629 \u062a\u0645\u0648\u064a\u0644",
        )
    }

    /**
     * Five kind keys, from index 0 "individual" through index 4 "government".
     */
    private fun FeasibilityModelsMemberKinds_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "individual" to "\u0641\u0631\u062f",
            "company" to "\u0634\u0631\u0643\u0629",
            "fund" to "\u0635\u0646\u062f\u0648\u0642 \u0627\u0633\u062a\u062b\u0645\u0627\u0631",
            "bank" to
                "\u0628\u0646\u0643 \u0623\u0648 \u0645\u0624\u0633\u0633\u0629 \u062a\u0645\u0648\u064a\u0644",
            "government" to
                "\u062c\u0647\u0629 \u062d\u0643\u0648\u0645\u064a\u0629 \u0623\u0648 \u062a\u0646\u0645\u0648\u064a\u0629",
        )
    }

    /**
     * Five ledger-filter keys. Like every other list, this one is built only when this property is
     * read, so reading it never creates any other list in PL.
     */
    private fun FeasibilityMarketFsLedgerFilters_delegate_lambda_0(): List<Pair<String, String>> = run {
        listOf(
            "charge" to
                "\u062a\u0645\u0648\u064a\u0644 \u0645\u0631\u062d\u0644\u0629 (\u0645\u062d\u062c\u0648\u0632)",
            "release" to "\u0625\u0641\u0631\u0627\u062c \u0644\u0644\u062e\u0628\u064a\u0631",
            "refund" to "\u0627\u0633\u062a\u0631\u062f\u0627\u062f",
            "payout" to "\u0635\u0631\u0641 \u0645\u0633\u062a\u062d\u0642\u0627\u062a",
            "listing" to "\u0631\u0633\u0648\u0645 \u0646\u0634\u0631 \u0641\u0631\u0635\u0629",
        )
    }

    private fun FranchiseCatalogSectors_delegate_lambda_0() = UniversityWorkforceCatalogs.FranchiseCatalogSectors
    private fun UniversitiesCatalogKinds_delegate_lambda_0() = UniversityWorkforceCatalogs.UniversitiesCatalogKinds
    private fun universitiesCatalogFieldsList() = UniversityWorkforceCatalogs.UniversitiesCatalogFields
}
