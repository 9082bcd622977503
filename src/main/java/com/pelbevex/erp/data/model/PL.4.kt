/*
 * Holds fixed option lists for university and workforce records. Each is an ordered list of pairs:
 * a stable English key first, an Arabic display label second. Every list sits behind a lazy
 * delegate on the singleton, so it is built on first read and the same instance is returned
 * afterwards. Keys are unique within each list but repeat across lists, so a key must be resolved
 * against the list it came from.
 */
package com.pelbevex.erp.data.model

// This file is an excerpt: one of eight parts of the same object. It holds the
// catalog lists for universities and workforce, each exposed as a lazily built list of pairs.
// Members used here but declared in other parts:
//   fun universitiesCatalogFieldsList(): List<Pair<String, String>>
object PL {
    /**
     * Unlike the other lists, this one comes from universitiesCatalogFieldsList(). The lazy
     * delegate calls it once on first access, and if that call throws, the exception propagates
     * and the next read runs the initializer again.
     */
    val universitiesCatalogFields: List<Pair<String, String>> by lazy {
        universitiesCatalogFieldsList()
    }

    /**
     * Callers receive the entries in this order, from the foundation year up to the doctorate,
     * with the professional certificate last. The key "foundation" also appears in
     * universitiesCatalogProviderKinds with a different label and meaning.
     */
    val universitiesCatalogLevels: List<Pair<String, String>> by lazy {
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
    val universitiesCatalogModes: List<Pair<String, String>> by lazy {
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
    val universitiesCatalogPartnershipScopes: List<Pair<String, String>> by lazy {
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
    val universitiesCatalogProviderKinds: List<Pair<String, String>> by lazy {
        listOf(
            "company" to "شركة",
            "university" to "جامعة",
            "government" to "جهة حكومية",
            "foundation" to "مؤسسة / وقف"
        )
    }

    val universitiesCatalogCoverages: List<Pair<String, String>> by lazy {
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
    val universitiesCatalogProjectKinds: List<Pair<String, String>> by lazy {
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
    val workforceCatalogSectors: List<Pair<String, String>> by lazy {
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
    val workforceCatalogWorkTypes: List<Pair<String, String>> by lazy {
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
    val workforceCatalogWorkModes: List<Pair<String, String>> by lazy {
        listOf(
            "onsite" to "حضوري",
            "remote" to "عن بُعد",
            "hybrid" to "هجين",
            "mobile" to "ميداني/متنقل"
        )
    }
}
