/*
 * Holds three fixed, read-only option lists of key/label pairs: 58 business sectors for the ideas
 * catalog, and 8 listing types plus 4 deal kinds for the geo-commerce catalog. The lists share no
 * state, and no call order is needed, because each property builds itself on first read.
 */
package com.pelbevex.erp.data.model

// Catalog options as (key, Arabic label) pairs, each built lazily on first use.
object PL {

    /**
     * The lazy delegate uses Kotlin's default synchronized mode, so the list is built only once
     * even when first read from several threads, and every later read returns that same instance.
     */
    val IdeasCatalogSectors: List<Pair<String, String>> by lazy {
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
    val GeoCommerceCatalogTypes: List<Pair<String, String>> by lazy {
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

    val GeoCommerceCatalogDeals: List<Pair<String, String>> by lazy {
        // Because this is a List rather than a Map, finding the label for a key means scanning the
        // pairs; with four entries, that takes at most four comparisons.
        listOf("sale" to "بيع", "rent" to "إيجار", "investment" to "استثمار", "partnership" to "شراكة")
    }

}
