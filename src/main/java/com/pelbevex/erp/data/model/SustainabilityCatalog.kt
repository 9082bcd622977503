/*
 * Holds fixed lookup tables for sustainability reporting: emission categories with their scope
 * number, data quality levels, resource kinds with units, waste methods, incident kinds, policies,
 * materiality topics, a rating scale, statuses and reference frameworks. Most tables are lists of
 * key-to-label pairs, or triples whose extra field carries a scope number, group, flag or standard
 * reference. Derived option lists reshape these into key-to-label pairs, and the helpers look a
 * key up by a linear first-match scan. Unknown keys never throw: each helper falls back to null,
 * false, scope 3, or the key itself.
 */
package com.pelbevex.erp.data.model

/**
 * A singleton whose properties are initialised once, in declaration order, so every derived list
 * must be declared after the table it maps; otherwise the source would still be null while the
 * derived list is being built.
 */
object SustainabilityCatalog {

    /** نطاقات انبعاثات الكربون */
    val categories = listOf(
        Triple("stationary", 1, "احتراق ثابت (مولدات، أفران، غلايات)"),
        Triple("mobile", 1, "احتراق متنقل (المركبات المملوكة)"),
        Triple("fugitive", 1, "انبعاثات متسربة (غازات التبريد والإطفاء)"),
        Triple("process", 1, "انبعاثات العمليات الصناعية"),
        Triple("electricity", 2, "الكهرباء المشتراة"),
        Triple("heat", 2, "التبريد أو التدفئة أو البخار المشترى"),
        Triple("s3-1", 3, "3.1 السلع والخدمات المشتراة"),
        Triple("s3-2", 3, "3.2 السلع الرأسمالية"),
        Triple("s3-3", 3, "3.3 أنشطة الوقود والطاقة"),
        Triple("s3-4", 3, "3.4 النقل والتوزيع الوارد"),
        Triple("s3-5", 3, "3.5 النفايات الناتجة عن العمليات"),
        Triple("s3-6", 3, "3.6 سفر الأعمال"),
        Triple("s3-7", 3, "3.7 تنقل الموظفين"),
        Triple("s3-8", 3, "3.8 الأصول المستأجرة (وارد)"),
        Triple("s3-9", 3, "3.9 النقل والتوزيع الصادر"),
        Triple("s3-10", 3, "3.10 معالجة المنتجات المبيعة"),
        Triple("s3-11", 3, "3.11 استخدام المنتجات المبيعة"),
        Triple("s3-12", 3, "3.12 نهاية عمر المنتجات المبيعة"),
        Triple("s3-13", 3, "3.13 الأصول المؤجرة (صادر)"),
        Triple("s3-14", 3, "3.14 الامتيازات التجارية"),
        Triple("s3-15", 3, "3.15 الاستثمارات"),
    )

    /**
     * Destructures each triple into key, scope and text and prefixes the scope to the label, e.g.
     * ("electricity", 2, "الكهرباء المشتراة") becomes "electricity" to "النطاق 2 • الكهرباء
     * المشتراة"; the original order is kept.
     */
    val categoryOptions = categories.map { (k, s, text) -> k to "النطاق $s • $text" }

    /**
     * Key-to-label pairs in the shape text() expects, so text(quality, "estimated") returns
     * "تقديري".
     */
    val quality: List<Pair<String, String>> = listOf(
        "measured" to "مقاس (عداد أو فاتورة)",
        "calculated" to "محسوب من بيانات فعلية",
        "estimated" to "تقديري",
    )

    // ===== الموارد والإفصاحات =====

    data class ResourceKind(val key: String, val group: String, val text: String, val unit: String)

    /**
     * Each key is unique across all groups, which lets resource() match on key alone; unit is the
     * measure the quantity is expressed in.
     */
    val resourceKinds: List<ResourceKind> = listOf(
        ResourceKind("water-withdrawal", "water", "سحب المياه", "م³"),
        ResourceKind("water-consumption", "water", "استهلاك المياه", "م³"),
        ResourceKind("water-recycled", "water", "مياه معاد تدويرها", "م³"),
        ResourceKind("waste-nonhazardous", "waste", "نفايات غير خطرة", "طن"),
        ResourceKind("waste-hazardous", "waste", "نفايات خطرة", "طن"),
        ResourceKind("energy-renewable", "energy", "طاقة متجددة مولّدة أو مشتراة", "م.و.س"),
        ResourceKind("material-used", "material", "مواد خام مستخدمة", "طن"),
        ResourceKind("material-recycled", "material", "مواد معاد تدويرها مستخدمة", "طن"),
        ResourceKind("pollution-air", "pollution", "ملوثات هواء منبعثة", "كغ"),
    )

    /**
     * Appends the unit to the label, e.g. "water-withdrawal" becomes "سحب المياه (م³)", so the
     * unit is visible wherever only the pair is used.
     */
    val resourceOptions = resourceKinds.map { it.key to "${it.text} (${it.unit})" }

    /**
     * Returns the first kind with an exactly matching key, or null for an unknown or blank key;
     * the match is case-sensitive.
     */
    fun resource(key: String): ResourceKind? = resourceKinds.firstOrNull { it.key == key }

    /** طرق معالجة النفايات */
    val wasteMethods: List<Pair<String, String>> = listOf(
        "recycle" to "إعادة تدوير",
        "reuse" to "إعادة استخدام",
        "compost" to "تسميد",
        "recovery" to "استرداد طاقة",
        "incineration" to "حرق",
        "landfill" to "طمر",
        "other" to "أخرى",
    )

    /** طرق التحويل عن الطمر/الحرق */
    val divertedMethods = setOf("recycle", "reuse", "compost")

    // ===== السلامة والصحة المهنية =====

    val incidentKinds: List<Triple<String, String, Boolean>> = listOf(
        // (مفتاح، وصف، يُسجَّل كإصابة عمل)
        Triple("lostTime", "إصابة مع أيام عمل ضائعة", true),
        Triple("injury", "إصابة دون أيام ضائعة", true),
        Triple("fatality", "وفاة", true),
        Triple("illness", "مرض مهني", true),
        Triple("nearMiss", "حادث وشيك", false),
        Triple("environmental", "حادث بيئي (تسرب، انسكاب)", false),
        Triple("humanRights", "حادث حقوق إنسان أو تمييز", false),
    )

    /**
     * Keeps key and description and drops the recordable flag, giving pairs usable with text().
     */
    val incidentOptions = incidentKinds.map { it.first to it.second }

    /**
     * Looks up the third field of the matching incident kind; "lostTime" gives true, "nearMiss"
     * gives false, and any unlisted kind also gives false.
     */
    fun recordable(kind: String): Boolean = incidentKinds.firstOrNull { it.first == kind }?.third ?: false

    // ===== السياسات والمخاطر =====

    /**
     * السياسات المطلوبة: (مفتاح، اسم، مرجع معياري).
     */
    val policies: List<Triple<String, String, String>> = listOf(
        Triple("anticorruption", "سياسة مكافحة الفساد والرشوة", "VSME B11 • GRI 205 • ISO 37001 • UNGC 10"),
        Triple("conduct", "مدونة السلوك وأخلاقيات العمل", "GRI 2-23 • ESRS G1"),
        Triple("whistle", "آلية الإبلاغ عن المخالفات وحماية المبلّغين", "GRI 2-26 • ESRS G1"),
        Triple("humanrights", "سياسة حقوق الإنسان", "VSME C6 • UNGPs • OECD"),
        Triple("environment", "السياسة البيئية", "VSME B2 • ISO 14001"),
        Triple("climate", "سياسة المناخ وخطة التحول", "VSME C3 • IFRS S2 • ESRS E1"),
        Triple("hse", "سياسة الصحة والسلامة المهنية", "VSME B9 • ISO 45001"),
        Triple("diversity", "سياسة التنوع وتكافؤ الفرص", "GRI 405 • ESRS S1"),
        Triple("privacy", "سياسة حماية البيانات والخصوصية", "GRI 418"),
        Triple("supplier", "مدونة سلوك الموردين والمشتريات المستدامة", "ISO 20400 • CSDDD"),
        Triple("risk", "إطار إدارة المخاطر والرقابة الداخلية", "IFRS S1 • ESRS 2 GOV-5"),
        Triple("board", "مسؤولية مجلس الإدارة عن الاستدامة", "IFRS S1 • ESRS 2 GOV-1"),
    )

    /**
     * Three ordered states from absent to approved; text(policyStatuses, "draft") yields "قيد
     * الإعداد", and an unlisted status is returned as-is by text().
     */
    val policyStatuses: List<Pair<String, String>> = listOf(
        "none" to "غير موجودة",
        "draft" to "قيد الإعداد",
        "approved" to "معتمدة ومطبقة",
    )

    // ===== الأهمية المزدوجة =====

    val topics: List<Triple<String, String, String>> = listOf(
        Triple("E1", "ESRS E1", "التغير المناخي"),
        Triple("E2", "ESRS E2", "التلوث"),
        Triple("E3", "ESRS E3", "المياه والموارد البحرية"),
        Triple("E4", "ESRS E4", "التنوع البيولوجي والنظم البيئية"),
        Triple("E5", "ESRS E5", "استخدام الموارد والاقتصاد الدائري"),
        Triple("S1", "ESRS S1", "القوى العاملة الخاصة"),
        Triple("S2", "ESRS S2", "العاملون في سلسلة القيمة"),
        Triple("S3", "ESRS S3", "المجتمعات المتأثرة"),
        Triple("S4", "ESRS S4", "المستهلكون والمستخدمون النهائيون"),
        Triple("G1", "ESRS G1", "سلوك الأعمال"),
    )

    /**
     * Keys are the strings "0" to "5", not numbers, so a rating must be converted to a string
     * before lookup; "0" marks a topic as not yet assessed rather than as lowest impact.
     */
    val scale: List<Pair<String, String>> = listOf(
        "0" to "0 لم يُقيَّم",
        "1" to "1 منخفض جدًا",
        "2" to "2 منخفض",
        "3" to "3 متوسط",
        "4" to "4 مرتفع",
        "5" to "5 مرتفع جدًا",
    )

    // ===== المسؤوليات =====

    val obligationStatuses: List<Pair<String, String>> = listOf(
        "open" to "مفتوح",
        "progress" to "قيد التنفيذ",
        "done" to "مستوفى",
        "na" to "لا ينطبق",
    )

    /** الأطر المرجعية (Frameworks) */
    val frameworks: List<String> = listOf(
        "VSME",
        "CSRD / ESRS",
        "IFRS S1",
        "IFRS S2",
        "GRI Standards",
        "SASB Standards",
        "TNFD",
        "CDP",
        "GHG Protocol",
        "ISO 14064-1",
        "ISO 14067",
        "SBTi",
        "ISO 14001",
        "ISO 50001",
        "ISO 45001",
        "ISO 37001",
        "ISO 20400",
        "ISO 26000",
        "EU Taxonomy",
        "CBAM",
        "CSDDD",
        "EUDR",
        "REACH",
        "UN Global Compact",
        "UNGPs",
        "OECD Guidelines",
        "ILO Conventions",
        "SA8000",
        "CMA / تداول ESG",
        "NCEC",
        "SEEC",
        "NWEC",
    )

    /**
     * The first entry has an empty key labelled as other or local, so text(frameworkOptions, "")
     * finds it and returns that label instead of the dash fallback. scope() returns 3 for any
     * unknown category, so scope("s3-6") and scope("unknown") both give 3, while scope("mobile")
     * gives 1. text() returns the key itself when it is missing from the list, or "—" when it is
     * also blank.
     */
    val frameworkOptions = listOf("" to "أخرى / محلي") + frameworks.map { it to it }

    /** نطاق الانبعاثات المرتبط بالفئة، أو 3 إن لم تكن الفئة معروفة */
    fun scope(category: String): Int = categories.firstOrNull { it.first == category }?.second ?: 3

    /** نص البند من قائمة بالمفتاح، أو المفتاح نفسه («—» إن كان فارغًا) */
    fun text(list: List<Pair<String, String>>, key: String): String =
        list.firstOrNull { it.first == key }?.second ?: key.ifBlank { "—" }
}
