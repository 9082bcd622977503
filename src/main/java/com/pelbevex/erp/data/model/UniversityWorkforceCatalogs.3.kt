package com.pelbevex.erp.data.model

// Lazily built catalog lists of franchise sectors, university kinds and university fields,
// each as key and label pairs.
object UniversityWorkforceCatalogs {

    /**
     * Built once on first read. Kotlin's default lazy delegate is synchronized, so even concurrent
     * first reads run this block a single time, and every later read returns the same list
     * instance. Each key is a lowercase snake_case identifier paired with an Arabic display label.
     * Keys must stay unique: a lookup that scans for the first match would never reach a repeated
     * key, and converting with toMap would keep only the last pair.
     */
    val FranchiseCatalogSectors: List<Pair<String, String>> by lazy {
        // The pairs keep the order written here, so anything that iterates the list sees "retail"
        // first and the catch-all "other" last. New sectors belong before "other" to keep it at
        // the end. "technology" and "tech" are separate keys with separate labels, and a lookup
        // must use the exact key.
        listOf(
            "retail" to "تجارة التجزئة",
            "specialty_retail" to "متاجر متخصصة",
            "wholesale" to "تجارة الجملة",
            "grocery" to "البقالات والتموينات",
            "supermarkets" to "السوبرماركت والهايبرماركت",
            "convenience" to "المتاجر الصغيرة",
            "food" to "الأغذية والمشروبات",
            "restaurants" to "المطاعم",
            "fast_food" to "الوجبات السريعة",
            "casual_dining" to "المطاعم العائلية",
            "fine_dining" to "المطاعم الراقية",
            "cafes" to "المقاهي والقهوة",
            "bakery" to "المخابز والمعجنات",
            "desserts" to "الحلويات والآيس كريم",
            "juices" to "العصائر والمشروبات",
            "cloud_kitchens" to "المطابخ السحابية",
            "catering" to "التموين والضيافة",
            "food_processing" to "تصنيع الأغذية",
            "fashion" to "الأزياء والملابس",
            "footwear" to "الأحذية والحقائب",
            "jewelry" to "المجوهرات والساعات",
            "accessories" to "الإكسسوارات والهدايا",
            "cosmetics" to "مستحضرات التجميل والعطور",
            "beauty" to "التجميل والعناية الشخصية",
            "salons" to "صالونات التجميل",
            "barbers" to "الحلاقة الرجالية",
            "laundry" to "المغاسل والتنظيف الجاف",
            "cleaning" to "خدمات النظافة",
            "home_services" to "الخدمات المنزلية",
            "furniture" to "الأثاث والمفروشات",
            "interior_design" to "التصميم الداخلي والديكور",
            "health" to "الصحة والرعاية الطبية",
            "pharmacy" to "الصيدليات",
            "clinics" to "العيادات الطبية",
            "dental" to "طب الأسنان",
            "fitness" to "اللياقة والأندية الرياضية",
            "wellness" to "المنتجعات والعافية",
            "education" to "التعليم والتدريب",
            "childcare" to "الحضانات ورعاية الأطفال",
            "tutoring" to "التعليم المساند والدروس",
            "training" to "التدريب المهني واللغات",
            "technology" to "التقنية",
            "tech" to "تقنية المعلومات والاتصالات",
            "software" to "البرمجيات والخدمات الرقمية",
            "telecom" to "الاتصالات",
            "ecommerce" to "التجارة الإلكترونية",
            "automotive" to "خدمات السيارات",
            "car_wash" to "غسيل وتلميع السيارات",
            "auto_repair" to "الصيانة وقطع الغيار",
            "fuel" to "محطات الوقود",
            "transport" to "النقل والمواصلات",
            "logistics" to "الخدمات اللوجستية",
            "delivery" to "التوصيل والخدمات البريدية",
            "tourism" to "السياحة والسفر",
            "hospitality" to "الضيافة",
            "hotels" to "الفنادق والإقامة",
            "entertainment" to "الترفيه",
            "gaming" to "الألعاب والترفيه الرقمي",
            "sports" to "الرياضة والترفيه الرياضي",
            "realestate" to "العقارات",
            "construction" to "البناء والمقاولات",
            "manufacturing" to "التصنيع",
            "industry" to "الصناعة",
            "agriculture" to "الزراعة والإنتاج الحيواني",
            "energy" to "الطاقة",
            "renewables" to "الطاقة المتجددة",
            "finance" to "الخدمات المالية",
            "insurance" to "التأمين",
            "consulting" to "الاستشارات المهنية",
            "business_services" to "خدمات الأعمال",
            "security" to "الأمن والحراسة",
            "pets" to "رعاية الحيوانات الأليفة",
            "printing" to "الطباعة والإعلان",
            "education_tech" to "التعليم الرقمي",
            "medical_devices" to "المستلزمات الطبية",
            "services" to "الخدمات العامة",
            "mining" to "التعدين",
            "other" to "قطاعات أخرى",
        )
    }

    /**
     * Uses the same once-only lazy construction as the sector list. This list holds exactly three
     * kinds, keyed "public", "private" and "nonprofit", in that order.
     */
    val UniversitiesCatalogKinds: List<Pair<String, String>> by lazy {
        listOf(
            "public" to "حكومية",
            "private" to "خاصة",
            "nonprofit" to "أهلية غير ربحية",
        )
    }

    /**
     * Several keys here also appear in the sector list with a different label: "pharmacy",
     * "education", "agriculture", "tourism", "logistics" and "other". A key therefore resolves to
     * a label only together with the list it came from. Looking up "pharmacy" in the sector list
     * returns the sector wording, not the field wording.
     */
    val UniversitiesCatalogFields: List<Pair<String, String>> by lazy {
        // As with the sectors, entries stay in written order with "other" last. Callers see only
        // the read-only List interface, so they cannot add or remove fields through it at run
        // time.
        listOf(
            "business" to "إدارة الأعمال",
            "accounting_finance" to "المحاسبة والمالية",
            "economics" to "الاقتصاد",
            "computer_science" to "علوم الحاسب",
            "information_systems" to "نظم المعلومات",
            "cybersecurity" to "الأمن السيبراني",
            "data_ai" to "البيانات والذكاء الاصطناعي",
            "engineering" to "الهندسة",
            "industrial_engineering" to "الهندسة الصناعية",
            "architecture" to "العمارة والتخطيط",
            "medicine" to "الطب",
            "nursing" to "التمريض والعلوم الصحية",
            "pharmacy" to "الصيدلة",
            "law" to "القانون والأنظمة",
            "education" to "التربية",
            "sciences" to "العلوم الطبيعية",
            "agriculture" to "الزراعة والأغذية",
            "media" to "الإعلام والاتصال",
            "design" to "التصميم والفنون",
            "languages" to "اللغات والترجمة",
            "social_sciences" to "العلوم الإنسانية والاجتماعية",
            "sharia" to "الشريعة والدراسات الإسلامية",
            "tourism" to "السياحة والضيافة",
            "logistics" to "سلاسل الإمداد واللوجستيات",
            "marketing" to "التسويق",
            "hr" to "الموارد البشرية",
            "other" to "تخصص آخر",
        )
    }

}
