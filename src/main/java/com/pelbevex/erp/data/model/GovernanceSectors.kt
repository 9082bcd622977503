/*
 * Describes a fixed catalog of government sectors and the rules for deciding which sectors a
 * platform belongs to. Each sector has an Arabic label and description, a set of platform groups,
 * keyword fragments and search templates, and every other structure refers to sectors only by key.
 * The picker themes and the popular list both point back to entries in the catalog by those keys.
 * serves classifies a platform through its group first and then through keyword matching on its
 * text, so one platform can fall under several sectors. searchUrl turns a sector's search template
 * into a Google query for a given country.
 */
package com.pelbevex.erp.data.model

import java.net.URLEncoder

/**
 * Catalog of governance sectors. A platform serves a sector when its group is
 * in [GovernanceSector.groups] OR when its text mentions one of the sector's
 * [GovernanceSector.words].
 */
object GovernanceSectors {

    /** Sentinel key meaning "all sectors". */
    const val ALL = ""

    /**
     * Keys are distinct and must stay that way, because of returns the first entry whose key
     * matches, and themes and popular hold only keys. When groups is empty, a sector can only
     * match platforms through words. Words are plain substring fragments, not whole words, so
     * stems such as "تأشير", "residen" or "industr" match every form that contains them, and short
     * tokens like "post" or "icp" match inside any longer text that holds those letters. Each
     * search pair maps an Arabic label to an English query template, and searchUrl replaces the
     * {c} in the template with the country's English name.
     */
    val all: List<GovernanceSector> = listOf(
        GovernanceSector("services", "الخدمات الحكومية",
            "البوابة الوطنية والهوية الرقمية ودليل الخدمات للأفراد والأعمال.",
            groups = setOf("services"),
            words = listOf("بوابة", "portal", "الهوية", "e-gov", "gov.uk", "usa.gov"),
            searches = listOf(
                "البوابة الوطنية" to "{c} official government portal e-services",
                "الهوية الرقمية" to "{c} national digital identity official")),
        GovernanceSector("travel", "سفر وسياحة",
            "التأشيرة السياحية وشروط الدخول وهيئة السياحة والطيران والفعاليات.",
            groups = emptySet(),
            words = listOf("سياح", "tourism", "سفر", "travel", "طيران", "aviation",
                "حج ", "عمرة", "visit"),
            searches = listOf(
                "التأشيرة السياحية" to "{c} tourist visa official application",
                "هيئة السياحة" to "{c} official tourism board",
                "شروط الدخول والجمارك للمسافرين" to "{c} entry requirements travellers official",
                "هيئة الطيران المدني" to "{c} civil aviation authority official")),
        GovernanceSector("visas", "تأشيرات وإقامة",
            "تأشيرات العمل والزيارة والإقامة والجوازات والجنسية.",
            groups = emptySet(),
            words = listOf("تأشير", "إقام", "جواز", "جنسية", "هجرة", "visa",
                "immigration", "residen", "passport", "مقيم", "uscis", "icp"),
            searches = listOf(
                "بوابة التأشيرات" to "{c} official e-visa portal",
                "الإقامة للعاملين" to "{c} residence permit for foreign workers official",
                "إقامة المستثمر" to "{c} investor residency golden visa official")),
        GovernanceSector("investment", "استثمار",
            "تراخيص الاستثمار الأجنبي والفرص والحوافز والمناطق الاقتصادية.",
            groups = emptySet(),
            words = listOf("استثمار", "invest", "السوق المالية", "capital market",
                "gafi", "misa"),
            searches = listOf(
                "هيئة الاستثمار" to "{c} investment promotion agency official",
                "تراخيص المستثمر الأجنبي" to "{c} foreign investment license official",
                "المناطق الاقتصادية والحرة" to "{c} special economic zones free zones official",
                "سوق الأسهم" to "{c} stock exchange capital market authority")),
        GovernanceSector("trade", "تجارة واستيراد وتصدير",
            "السجلات التجارية والعلامات والاستيراد والتصدير والمشتريات الحكومية.",
            groups = setOf("commerce"),
            words = listOf("تجار", "commerce", "economy", "اقتصاد", "سجل",
                "منافسات", "مشتريات", "trade", "etimad", "sijilat"),
            searches = listOf(
                "وزارة التجارة" to "{c} ministry of commerce trade official",
                "الاستيراد والتصدير" to "{c} import export regulations official",
                "المناقصات الحكومية" to "{c} government procurement tenders portal",
                "غرفة التجارة" to "{c} chamber of commerce official")),
        GovernanceSector("customs", "جمارك وشحن",
            "التخليص الجمركي والتعرفة والموانئ والمنافذ.",
            groups = emptySet(),
            words = listOf("جمارك", "customs", "cbp", "منافذ", " ports", "borders"),
            searches = listOf(
                "الجمارك والتعرفة" to "{c} customs authority tariff official",
                "الموانئ" to "{c} ports authority official",
                "النافذة الواحدة للتجارة" to "{c} national single window trade")),
        GovernanceSector("tax", "ضرائب وزكاة",
            "ضريبة الدخل والقيمة المضافة والفوترة الإلكترونية والإقرارات.",
            groups = setOf("tax"),
            words = listOf("ضريب", "زكاة", "tax", "irs.gov", "hmrc", "revenue", "dhareeba"),
            searches = listOf(
                "مصلحة الضرائب" to "{c} tax authority official",
                "ضريبة القيمة المضافة" to "{c} VAT registration official",
                "اتفاقيات منع الازدواج الضريبي" to "{c} double taxation agreements list")),
        GovernanceSector("labour", "عمل واستقدام",
            "عقود العمل وتصاريح العمل والاستقدام وحماية الأجور والتوظيف.",
            groups = setOf("labour"),
            words = listOf("وزارة العمل", "عقود العمل", "تصاريح العمل", "سوق العمل",
                "العمل الحر", "الموارد البشرية", "labour", "labor", "manpower",
                "توظيف", "استقدام", "أجور", "lmra", "mohre"),
            searches = listOf(
                "وزارة العمل" to "{c} ministry of labour official",
                "تصريح العمل" to "{c} work permit foreigners official",
                "نظام العمل" to "{c} labour law official text")),
        GovernanceSector("companies", "تأسيس الشركات",
            "تسجيل الشركات والتراخيص والسجل التجاري خطوة بخطوة.",
            groups = emptySet(),
            words = listOf("تأسيس", "تسجيل الشركات", "companies", "business",
                "سجلات", "مراقبة الشركات", "invest easy"),
            searches = listOf(
                "تسجيل شركة" to "{c} company registration official portal",
                "الرخصة التجارية" to "{c} business license official")),
        GovernanceSector("smes", "ريادة الأعمال",
            "المنشآت الصغيرة والمتوسطة والتمويل والعمل الحر والحاضنات.",
            groups = emptySet(),
            words = listOf("المنشآت الصغيرة", "الشركات الصغيرة", "small business",
                "sba", "monshaat", "العمل الحر", "freelance"),
            searches = listOf(
                "دعم المنشآت الصغيرة" to "{c} SME authority official",
                "رخصة العمل الحر" to "{c} freelance license official")),
        GovernanceSector("banking", "بنوك ومال وتحويلات",
            "البنك المركزي والبنوك والمدفوعات والتحويلات وسعر الصرف.",
            groups = emptySet(),
            words = listOf("بنك", "bank", "مالية", "finance", "مدفوعات", "نقد",
                "sama", "cby"),
            searches = listOf(
                "البنك المركزي" to "{c} central bank official",
                "التحويلات المالية" to "{c} money transfer regulations central bank",
                "سعر الصرف الرسمي" to "{c} official exchange rate central bank")),
        GovernanceSector("social", "تأمينات وضمان اجتماعي",
            "التأمينات الاجتماعية والتقاعد والضمان للعاملين.",
            groups = emptySet(),
            words = listOf("تأمينات", "ضمان", "social security", "gosi", "ssc",
                "تنمية اجتماعية", "hrsd"),
            searches = listOf(
                "التأمينات الاجتماعية" to "{c} social insurance organization official",
                "اتفاقيات الضمان الاجتماعي" to "{c} social security agreements")),
        GovernanceSector("foreign", "السفارات والعلاقات",
            "وزارة الخارجية والسفارات والقنصليات والتصديقات والاتفاقيات الثنائية.",
            groups = emptySet(),
            words = listOf("خارجية", "foreign", "state.gov", "department of state",
                "قنصل", "تصديق", "mofa"),
            searches = listOf(
                "وزارة الخارجية" to "{c} ministry of foreign affairs official",
                "السفارات والقنصليات" to "embassies of {c} abroad official list",
                "تصديق الوثائق" to "{c} document legalization attestation official",
                "الاتفاقيات الثنائية" to "{c} bilateral agreements treaties official")),
        GovernanceSector("education", "تعليم وابتعاث",
            "الجامعات ومعادلة الشهادات والمنح والدراسة للأجانب.",
            groups = emptySet(),
            words = listOf("تعليم", "education", "جامع", "university"),
            searches = listOf(
                "وزارة التعليم" to "{c} ministry of education official",
                "معادلة الشهادات" to "{c} certificate equivalency official",
                "المنح الدراسية" to "{c} government scholarships international students")),
        GovernanceSector("health", "صحة ودواء",
            "وزارة الصحة وتسجيل الأدوية والأغذية والتأمين الصحي.",
            groups = emptySet(),
            words = listOf("صحة", "health", "دواء", "غذاء", "drug", "food", "sfda"),
            searches = listOf(
                "وزارة الصحة" to "{c} ministry of health official",
                "تسجيل الأدوية والأغذية" to "{c} food and drug authority official",
                "التأمين الصحي" to "{c} health insurance regulations official")),
        GovernanceSector("legal", "قضاء وتوثيق",
            "المحاكم والتوثيق والوكالات والتحكيم والملكية الفكرية.",
            groups = emptySet(),
            words = listOf("عدل", "justice", "عدلية", "توثيق", "محاكم", "وكالات",
                "قضاي", "najiz", "علامات"),
            searches = listOf(
                "وزارة العدل" to "{c} ministry of justice official",
                "التحكيم التجاري" to "{c} commercial arbitration center",
                "الملكية الفكرية والعلامات" to "{c} intellectual property trademark office official")),
        GovernanceSector("realestate", "عقار وتملك",
            "تملك الأجانب والإيجار والرخص البلدية والإسكان.",
            groups = emptySet(),
            words = listOf("إيجار", "عقار", "إسكان", "بلدي", "بلديات", "real estate",
                "housing", "ejar", "balady"),
            searches = listOf(
                "تملك الأجانب للعقار" to "{c} foreign property ownership law official",
                "السجل العقاري" to "{c} land registry official")),
        GovernanceSector("transport", "نقل ولوجستيات",
            "النقل البري والبحري والبريد والعنوان الوطني والمرور.",
            groups = emptySet(),
            words = listOf("النقل", "transport", "لوجست", "logistic", "بريد",
                "عنوان", "post", "spl"),
            searches = listOf(
                "وزارة النقل" to "{c} ministry of transport official",
                "الشحن والبريد" to "{c} national post official",
                "رخصة القيادة للأجانب" to "{c} driving license foreigners official")),
        GovernanceSector("security", "أمن ومرور",
            "وزارة الداخلية والشرطة والمرور والأحوال المدنية.",
            groups = emptySet(),
            words = listOf("داخلية", "interior", "شرطة", "police", "مرور", "أمن",
                "rop.gov", "moi.gov"),
            searches = listOf(
                "وزارة الداخلية" to "{c} ministry of interior official",
                "المخالفات المرورية" to "{c} traffic violations official")),
        GovernanceSector("industry", "صناعة وطاقة وتعدين",
            "التراخيص الصناعية والطاقة والكهرباء والتعدين.",
            groups = emptySet(),
            words = listOf("صناع", "industr", "طاقة", "energy", "تعدين", "mining",
                "كهرباء"),
            searches = listOf(
                "وزارة الصناعة" to "{c} ministry of industry official",
                "الطاقة" to "{c} ministry of energy official")),
        GovernanceSector("agriculture", "زراعة وبيئة ومياه",
            "الزراعة والثروة الحيوانية والبيئة والمياه والحجر الزراعي.",
            groups = emptySet(),
            words = listOf("زراع", "agricultur", "بيئة", "environment", "مياه", "water"),
            searches = listOf(
                "وزارة الزراعة" to "{c} ministry of agriculture official",
                "الحجر الزراعي والبيطري" to "{c} agricultural quarantine import official")),
        GovernanceSector("tech", "اتصالات وتقنية",
            "الاتصالات والاقتصاد الرقمي والبيانات والأمن السيبراني.",
            groups = emptySet(),
            words = listOf("اتصالات", "تقني", "رقمي", "digital", "بيانات", "ذكاء",
                "telecom", "sdaia", "cst"),
            searches = listOf(
                "هيئة الاتصالات" to "{c} telecommunications regulatory authority",
                "الأمن السيبراني" to "{c} national cybersecurity authority")),
        GovernanceSector("standards", "مواصفات وجودة",
            "المواصفات والمطابقة وشهادات الجودة للسلع المستوردة.",
            groups = emptySet(),
            words = listOf("مواصفات", "مطابقة", "standard", "saso", "جودة"),
            searches = listOf(
                "هيئة المواصفات" to "{c} standards organization official",
                "شهادة المطابقة" to "{c} product conformity certificate import")),
        GovernanceSector("culture", "ثقافة ورياضة وإعلام",
            "الثقافة والتراث والرياضة والإعلام والتصوير.",
            groups = emptySet(),
            words = listOf("ثقاف", "culture", "رياضة", "رياضي", " sport", "إعلام", "media"),
            searches = listOf(
                "وزارة الثقافة" to "{c} ministry of culture official",
                "الإعلام" to "{c} media regulation authority")),
        GovernanceSector("religion", "شؤون دينية وأوقاف",
            "الشؤون الإسلامية والأوقاف والحج والعمرة.",
            groups = emptySet(),
            words = listOf("إسلامية", "أوقاف", "islamic", "حج ", "عمرة", "hajj"),
            searches = listOf(
                "الأوقاف والشؤون الدينية" to "{c} ministry of religious affairs endowments official")),
        GovernanceSector("stats", "إحصاءات وبيانات",
            "الإحصاءات الرسمية والبيانات المفتوحة ومؤشرات الاقتصاد.",
            groups = emptySet(),
            words = listOf("إحصاء", "statistic", "gastat", "بيانات مفتوحة"),
            searches = listOf(
                "هيئة الإحصاء" to "{c} national statistics office official",
                "البيانات المفتوحة" to "{c} open data portal government")),
        GovernanceSector("integrity", "نزاهة ورقابة",
            "مكافحة الفساد والرقابة وحماية المستهلك والبلاغات.",
            groups = emptySet(),
            words = listOf("نزاهة", "رقابة", "فساد", "anti-corruption",
                "حماية المستهلك", "consumer"),
            searches = listOf(
                "حماية المستهلك" to "{c} consumer protection authority official",
                "مكافحة الفساد" to "{c} anti-corruption authority official")),
    )

    /** Theme groups for the picker (order + membership by sector key). */
    val themes: List<Pair<String, List<String>>> = listOf(
        "السفر والإقامة" to listOf("travel", "visas", "foreign", "security"),
        "المال والأعمال" to listOf("investment", "trade", "companies", "smes",
            "banking", "tax", "customs"),
        "العمل والمجتمع" to listOf("labour", "social", "education", "health", "religion"),
        "القانون والملكية" to listOf("legal", "realestate", "standards", "integrity"),
        "القطاعات والبنية" to listOf("transport", "industry", "agriculture", "tech"),
        "عام" to listOf("services", "culture", "stats"),
    )

    /** Keys of the popular sectors. */
    val popular: List<String> = listOf(
        "travel", "visas", "investment", "trade", "labour", "companies", "tax", "foreign")

    /** Lookup by key (null for the ALL sentinel). */
    fun of(key: String): GovernanceSector? = all.find { it.key == key }

    /** Does [p] serve [s]? Group membership OR keyword in the platform's text. */
    fun serves(p: GovernancePlatform, s: GovernanceSector): Boolean {
        // Group membership is checked first and returns true without building or scanning any
        // text. For example, a platform in group "tax" always serves the tax sector, whatever its
        // names say. For sectors whose groups set is empty, this check can never pass, so the
        // result depends entirely on the keyword scan below.
        if (p.group in s.groups) return true
        // The haystack joins the Arabic name, English name, purpose and host, separated by single
        // spaces, and lowercases the whole string. Lowercasing changes only cased scripts such as
        // Latin and leaves Arabic unchanged, so "Ministry of Labour" becomes "ministry of labour"
        // while Arabic text stays the same. Because the fields are joined into one string, a
        // multi-word keyword could also match across the boundary between two adjacent fields.
        val hay = "${p.arabicName} ${p.englishName} ${p.purpose} ${p.host}".lowercase()
        return s.words.any { hay.contains(it.lowercase()) }
    }

    /** Google search URL for [query], with {c} replaced by the country's English name. */
    fun searchUrl(country: GovernanceCountry, query: String): String =
        "https://www.google.com/search?q=" +
            URLEncoder.encode(query.replace("{c}", country.englishName), "UTF-8")
}
