/*
 * Holds fixed lookup tables that pair a stored code with its Arabic display label, for countries,
 * currencies and the advisory, feasibility and trade option sets. Each table is a lazily built
 * read-only list of pairs. It is created on the first read of its property, and the same list is
 * returned on every later read. Kotlin's default lazy is synchronized, so concurrent first reads
 * still build a table only once. Lists keep their written order, and finding a label by code takes
 * a linear scan over the pairs with an exact, case-sensitive match.
 */
package com.pelbevex.erp.data.model

object PL {

    /**
     * Keys are ISO 3166-1 alpha-2 country codes plus the catch-all "OTHER". That key is upper
     * case, unlike the lower-case "other" in the later lists, so a stored value must match this
     * exact case to find its label.
     */
    val Countries: List<Pair<String, String>> by lazy {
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
    val Currencies: List<Pair<String, String>> by lazy {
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
    val AdvisoryModelsSpecialties: List<Pair<String, String>> by lazy {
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
    val AdvisoryModelsModes: List<Pair<String, String>> by lazy {
        listOf(
            "video" to "مكالمة مرئية", "voice" to "مكالمة صوتية", "chat" to "دردشة", "inperson" to "حضوري"
        )
    }

    /**
     * Keys name kinds of supporting document, from a practice licence or commercial register to a
     * portfolio of past work, with "other" for any remaining document.
     */
    val FeasibilityModelsCredentialKinds: List<Pair<String, String>> by lazy {
        listOf(
            "license" to "ترخيص مزاولة / سجل تجاري",
            "certificate" to "شهادة مهنية (CFA، CPA، PMP...)",
            "degree" to "مؤهل علمي", "id" to "إثبات هوية",
            "portfolio" to "سابقة أعمال ودراسات منجزة", "other" to "مستند آخر"
        )
    }

    /** لغات العمل/التقديم المدعومة. */
    val AdvisoryModelsLanguages: List<Pair<String, String>> by lazy {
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
    val AdvisoryModelsClientKinds: List<Pair<String, String>> by lazy {
        listOf("individual" to "فرد", "company" to "شركة")
    }

    val AdvisoryModelsKinds: List<Pair<String, String>> by lazy {
        listOf(
            "project" to "مشروع استشاري", "rfp" to "طلب عروض", "tender" to "مناقصة"
        )
    }

    val AdvisoryModelsProductKinds: List<Pair<String, String>> by lazy {
        listOf(
            "study" to "دراسة جدوى", "report" to "تقرير مهني", "template" to "نموذج ومستند",
            "policy" to "سياسات وإجراءات", "model" to "نموذج مالي", "course" to "حقيبة تدريبية"
        )
    }

    /**
     * Labels are plural forms that name the group of items in each status, such as the published
     * ones, rather than the status of a single item.
     */
    val AdvisoryMoneyAdvStoreStatuses: List<Pair<String, String>> by lazy {
        listOf(
            "published" to "المنشورة", "pending" to "بانتظار المراجعة", "hidden" to "المخفية", "rejected" to "المرفوضة"
        )
    }

    /**
     * The keys cover quality or conformity, short quantity, shipping damage, late supply, shipping
     * documents and payments, with "other" for any remaining case.
     */
    val TradeModelsDisputeKinds: List<Pair<String, String>> by lazy {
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
    val AdvisoryModelsArabic: List<Pair<String, String>> by lazy {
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
    val AdvisoryModelsAudiences: List<Pair<String, String>> by lazy {
        listOf(
            "provider" to "المستشارون", "office" to "المكاتب والشركات الاستشارية",
            "client" to "الأفراد", "company" to "الشركات العميلة"
        )
    }

    /**
     * Only monthly and yearly periods are listed, so any other period code has no label here.
     */
    val AdvisoryModelsPeriods: List<Pair<String, String>> by lazy {
        listOf("monthly" to "شهري", "yearly" to "سنوي")
    }

}
