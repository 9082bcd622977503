/*
 * Supplies fixed key-to-label tables for marketing and analysis screens. In each pair the first
 * value is a stored key and the second is its Arabic display label. The text function takes a
 * table and a key and returns the label of the first pair with that key. The stage list, the stage
 * probability map and the open-stage list use the same stage keys, so a new stage has to be added
 * to all three. No state here ever changes.
 */
package com.pelbevex.erp.data.model

/** كتالوجات تسويق وتحليل (قوائم ثابتة للواجهة) */
object MarketingCatalog {

    val leadStatuses: List<Pair<String, String>> = listOf(
        "new" to "جديد",
        "contacted" to "تم التواصل",
        "qualified" to "مؤهَّل",
        "unqualified" to "غير مؤهَّل",
        "converted" to "تحوّل إلى عميل",
    )

    /**
     * Stage keys run from prospect to the two outcomes, won and lost. stageProbability gives each
     * stage a starting percentage; for example, proposal maps to 50 and lost maps to 0.
     */
    val stages: List<Pair<String, String>> = listOf(
        "prospect" to "استكشاف",
        "qualify" to "تأهيل الاحتياج",
        "proposal" to "عرض سعر",
        "negotiation" to "تفاوض",
        "won" to "مكسوبة",
        "lost" to "خاسرة",
    )

    /** احتمالية تلقائية مبدئية حسب المرحلة */
    val stageProbability: Map<String, Int> = mapOf(
        "prospect" to 10,
        "qualify" to 25,
        "proposal" to 50,
        "negotiation" to 75,
        "won" to 100,
        "lost" to 0,
    )

    /**
     * Only the four stages before an outcome are listed here, so won and lost never count as open.
     */
    val openStages: List<String> = listOf("prospect", "qualify", "proposal", "negotiation")

    /**
     * Some keys appear in more than one table: "email" is in channels, activityKinds and
     * contentFormats. A key alone does not show which table it came from, so text must be given
     * the matching list.
     */
    val channels: List<Pair<String, String>> = listOf(
        "search" to "إعلانات محركات البحث",
        "social" to "إعلانات التواصل الاجتماعي",
        "seo" to "تحسين محركات البحث SEO",
        "content" to "تسويق المحتوى",
        "email" to "البريد الإلكتروني",
        "sms" to "الرسائل النصية",
        "whatsapp" to "واتساب للأعمال",
        "influencer" to "المؤثرون",
        "affiliate" to "التسويق بالعمولة",
        "website" to "الموقع والمتجر الإلكتروني",
        "events" to "المعارض والفعاليات",
        "outdoor" to "اللوحات الخارجية",
        "print" to "المطبوعات",
        "tv" to "التلفزيون",
        "radio" to "الإذاعة",
        "referral" to "الإحالات والتوصيات",
        "direct" to "المبيعات المباشرة والزيارات",
        "other" to "أخرى",
    )

    val objectives: List<Pair<String, String>> = listOf(
        "awareness" to "الوعي بالعلامة",
        "traffic" to "الزيارات",
        "engagement" to "التفاعل",
        "leads" to "جذب عملاء محتملين",
        "sales" to "المبيعات",
        "retention" to "الاحتفاظ والولاء",
    )

    val campaignStatuses: List<Pair<String, String>> = listOf(
        "draft" to "مسودة",
        "active" to "نشطة",
        "paused" to "موقوفة",
        "completed" to "منتهية",
    )

    val activityKinds: List<Pair<String, String>> = listOf(
        "call" to "اتصال",
        "meeting" to "اجتماع",
        "email" to "بريد",
        "whatsapp" to "واتساب",
        "visit" to "زيارة",
        "task" to "مهمة",
    )

    val contentFormats: List<Pair<String, String>> = listOf(
        "post" to "منشور",
        "video" to "فيديو قصير",
        "story" to "قصة",
        "article" to "مقال",
        "email" to "رسالة بريدية",
        "ad" to "إعلان ممول",
        "landing" to "صفحة هبوط",
        "sms" to "رسالة نصية",
    )

    val contentStatuses: List<Pair<String, String>> = listOf(
        "idea" to "فكرة",
        "draft" to "مسودة",
        "review" to "مراجعة",
        "scheduled" to "مجدول",
        "published" to "منشور",
    )

    val sectors: List<Pair<String, String>> = listOf(
        "retail" to "التجزئة",
        "wholesale" to "الجملة والتوزيع",
        "manufacturing" to "الصناعة",
        "construction" to "المقاولات",
        "healthcare" to "الصحة",
        "education" to "التعليم",
        "hospitality" to "الضيافة والمطاعم",
        "realestate" to "العقار",
        "technology" to "التقنية",
        "logistics" to "النقل والخدمات اللوجستية",
        "government" to "جهات حكومية",
        "services" to "الخدمات",
        "individual" to "أفراد",
        "other" to "أخرى",
    )

    val growthDirections: List<Pair<String, String>> = listOf(
        "penetration" to "اختراق السوق",
        "market" to "تطوير السوق",
        "product" to "تطوير المنتج",
        "diversification" to "التنويع",
    )

    /**
     * Metric keys mix counts, money amounts and one percentage ("conversion"). "custom" marks a
     * value that is entered by hand.
     */
    val metrics: List<Pair<String, String>> = listOf(
        "leads" to "عدد العملاء المحتملين الجدد",
        "wonDeals" to "عدد الصفقات المكسوبة",
        "wonRevenue" to "قيمة الصفقات المكسوبة",
        "salesRevenue" to "إيراد فواتير المبيعات",
        "newCustomers" to "عملاء اشتروا لأول مرة",
        "conversion" to "معدل تحويل المحتملين %",
        "custom" to "مؤشر يُدخل يدويًا",
    )

    /**
     * Quadrant keys are the single letters s, w, o and t, and text matches them exactly, including
     * case.
     */
    val swotQuadrants: List<Pair<String, String>> = listOf(
        "s" to "نقاط القوة",
        "w" to "نقاط الضعف",
        "o" to "الفرص",
        "t" to "التهديدات",
    )

    /**
     * Each key compares a competitor's price with ours: "low" means the competitor's price is
     * lower than ours.
     */
    val priceLevels: List<Pair<String, String>> = listOf(
        "low" to "أقل منا",
        "same" to "مماثل",
        "high" to "أعلى منا",
    )

    /**
     * The empty key stands for no linked record. text checks the list before it falls back to the
     * dash, so text(refTypes, "") returns this pair's label and not "—".
     */
    val refTypes: List<Pair<String, String>> = listOf(
        "" to "بدون ارتباط",
        "lead" to "عميل محتمل",
        "deal" to "صفقة",
    )

    /**
     * Impact keys are the digit strings "1" to "5", so callers pass the number as text. Only 1, 3
     * and 5 have words in their labels.
     */
    val impact: List<Pair<String, String>> = listOf(
        "1" to "1 منخفض",
        "2" to "2",
        "3" to "3 متوسط",
        "4" to "4",
        "5" to "5 مرتفع",
    )

    /**
     * Priority runs the opposite way to impact: "1" is the highest and "3" is the lowest.
     */
    val priority: List<Pair<String, String>> = listOf(
        "1" to "عالية",
        "2" to "متوسطة",
        "3" to "منخفضة",
    )

    /**
     * These keys are capitalized English words, unlike the lower-case keys elsewhere, and text
     * compares them case-sensitively.
     */
    val mixPs: List<Pair<String, String>> = listOf(
        "Product" to "المنتج",
        "Price" to "السعر",
        "Place" to "التوزيع",
        "Promotion" to "الترويج",
        "People" to "الأفراد",
        "Process" to "العمليات",
        "Physical" to "الدليل المادي",
    )

    /** Label for [key] in [list]; falls back to the key itself, or a dash when the key is blank. */
    fun text(list: List<Pair<String, String>>, key: String): String =
        list.firstOrNull { it.first == key }?.second ?: key.ifBlank { "—" }
}
