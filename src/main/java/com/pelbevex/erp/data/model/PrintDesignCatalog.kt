/*
 * Holds the fixed reference data for designing printed items: a catalog of item kinds with preset
 * sizes and a default material, plus material names, colour styles, text slot keys, sample texts
 * and per-kind field labels. Everything is immutable and built once, so there is no state to
 * update and no call order to keep. The pieces join by key and by position. A Kind's material
 * names an entry in materials, and its key selects entries in samples and fieldLabels(). textKeys,
 * fieldLabels() and each samples list all hold six entries that line up index by index, so
 * changing one list's length or order means changing the others.
 */
package com.pelbevex.erp.data.model

/**
 * Being a Kotlin object, this has a single instance whose properties are initialized on first
 * access, so the lists below are built once and shared by every caller.
 */
object PrintDesignCatalog {

    /**
     * One preset size: a display name and three numbers whose meaning comes from the owning Kind's
     * labels, read in order. labels[0] names l, labels[1] names w and labels[2] names h. A slot
     * labelled "—" holds 0.0; for example, the cup's 8-ounce size is l=80.0 (diameter), w=0.0 and
     * h=95.0. The social kind's labels mark its numbers as pixels, while the other kinds' labels
     * name no unit.
     */
    data class Size( val name: String, val l: Double, val w: Double, val h: Double )

    /**
     * One printable item kind. key is the lookup id used by kind(), samples and fieldLabels(), so
     * it must stay unique; with a duplicate, kind() returns only the first match. title and group
     * are display text, and group is plain free text, so a misspelt group name forms a separate
     * group. labels must hold exactly three names, one per Size number. material must equal a key
     * in materials.
     */
    data class Kind(
        val key: String,
        val title: String,
        val group: String,
        val labels: List<String>,
        val sizes: List<Size>,
        val material: String
    )

    /**
     * Builds a Kind while taking the sizes as a trailing vararg, so each entry below lists its
     * Size values directly instead of wrapping them in listOf. Placing material before the vararg
     * keeps every other parameter positional. sizes.toList() turns the vararg array into the List
     * that Kind stores.
     */
    private fun k(key: String, title: String, group: String, labels: List<String>, material: String, vararg sizes: Size): Kind =
        Kind(key, title, group, labels, sizes.toList(), material)

    /**
     * Label triple for kinds measured as length, width and height, such as the carton and shipping
     * boxes, where all three Size numbers are real extents.
     */
    private val dimensionLabels = listOf("الطول", "العرض", "الارتفاع")
    /**
     * Label triple for flat or thin kinds: width, thickness, height. Here l is the width and w is
     * a thickness. For example, the standard business card Size(…, 90.0, 0.5, 50.0) reads as 90
     * wide, 0.5 thick and 50 high.
     */
    private val thicknessLabels = listOf("العرض", "السماكة", "الارتفاع")

    /**
     * The full catalog in a fixed order. Its first entry, carton, is also the fallback that kind()
     * returns for an unknown key, so reordering the list changes that fallback. Entries of one
     * group are not contiguous: social sits between sticker-round and poster, and certificate and
     * envelope, which belong to the commercial-print group, come after the advertising entries.
     * Grouping by position would therefore split groups, while grouping by the group field keeps
     * them whole. Kinds without their own label triple pass listOf with "—" in any slot their
     * sizes leave at 0.0.
     */
    val kinds = listOf(
        // ── التغليف ──
        k("carton", "علبة كرتون", "التغليف", dimensionLabels, "board-gloss",
            Size("صغيرة", 60.0, 40.0, 120.0),
            Size("متوسطة", 80.0, 50.0, 150.0),
            Size("كبيرة", 120.0, 80.0, 200.0),
            Size("علبة هدية", 200.0, 200.0, 90.0),
        ),
        k("shipping", "كرتون شحن", "التغليف", dimensionLabels, "kraft",
            Size("صغير", 250.0, 200.0, 150.0),
            Size("متوسط", 400.0, 300.0, 250.0),
            Size("كبير", 600.0, 400.0, 400.0),
        ),
        k("cup", "كوب ورقي / عبوة أسطوانية", "التغليف",
            listOf("القطر", "—", "الارتفاع"), "board-matte",
            Size("8 أونصة", 80.0, 0.0, 95.0),
            Size("12 أونصة", 90.0, 0.0, 110.0),
            Size("16 أونصة", 90.0, 0.0, 140.0),
            Size("علبة 400 جم", 73.0, 0.0, 110.0),
        ),
        k("shoppingbag", "كيس دعائي ورقي", "الأكياس", listOf("العرض", "الجانب", "الارتفاع"), "board-matte",
            Size("صغير", 180.0, 80.0, 220.0),
            Size("متوسط", 260.0, 100.0, 320.0),
            Size("كبير", 350.0, 130.0, 420.0),
        ),
        k("plasticbag", "كيس بلاستيك دعائي", "الأكياس", thicknessLabels, "plastic",
            Size("صغير", 250.0, 2.0, 350.0),
            Size("متوسط", 350.0, 2.0, 450.0),
            Size("كبير", 450.0, 2.0, 550.0),
        ),
        k("pouch", "كيس تعبئة واقف", "الأكياس", listOf("العرض", "القاعدة", "الارتفاع"), "plastic",
            Size("100 جم", 100.0, 30.0, 160.0),
            Size("250 جم", 130.0, 40.0, 200.0),
            Size("500 جم", 160.0, 50.0, 240.0),
            Size("1 كجم", 200.0, 60.0, 300.0),
        ),
        k("sachet", "كيس مسطح / ظرف", "الأكياس", thicknessLabels, "plastic",
            Size("صغير", 70.0, 3.0, 100.0),
            Size("متوسط", 100.0, 4.0, 150.0),
            Size("كبير", 150.0, 5.0, 220.0),
        ),
        // ── المطبوعات التجارية ──
        k("card", "كرت شخصي", "المطبوعات التجارية", thicknessLabels, "board-matte",
            Size("قياسي", 90.0, 0.5, 50.0),
            Size("أوروبي", 85.0, 0.5, 55.0),
        ),
        k("employee", "بطاقة موظف", "المطبوعات التجارية", thicknessLabels, "plastic",
            Size("أفقية CR80", 86.0, 0.8, 54.0),
            Size("عمودية CR80", 54.0, 0.8, 86.0),
            Size("كبيرة عمودية", 70.0, 0.8, 100.0),
        ),
        k("invoice", "دفتر فواتير", "المطبوعات التجارية", thicknessLabels, "coated",
            Size("A5", 148.0, 12.0, 210.0),
            Size("A4", 210.0, 14.0, 297.0),
            Size("A6", 105.0, 10.0, 148.0),
        ),
        k("letterhead", "ورقة رسمية (ترويسة)", "المطبوعات التجارية", thicknessLabels, "coated",
            Size("A4", 210.0, 0.2, 297.0),
            Size("A5", 148.0, 0.2, 210.0),
            Size("Letter", 216.0, 0.2, 279.0),
        ),
        k("booklet", "كتيب / كتالوج", "المطبوعات التجارية", thicknessLabels, "coated",
            Size("A5 ـ 16 صفحة", 148.0, 4.0, 210.0),
            Size("A4 ـ 24 صفحة", 210.0, 6.0, 297.0),
            Size("مربع", 210.0, 5.0, 210.0),
        ),
        // ── الدعاية والمناسبات ──
        k("flyer", "فلاير / بروشور", "الدعاية والمناسبات", thicknessLabels, "coated",
            Size("A5", 148.0, 0.3, 210.0),
            Size("A4", 210.0, 0.3, 297.0),
            Size("DL", 99.0, 0.3, 210.0),
        ),
        k("brochure", "بروشور ثلاثي الطي", "الدعاية والمناسبات", listOf("العرض المفرود", "—", "الارتفاع"), "coated",
            Size("A4 ثلاثي", 297.0, 0.0, 210.0),
            Size("A3 ثلاثي", 420.0, 0.0, 297.0),
            Size("DL", 297.0, 0.0, 198.0),
        ),
        k("invitation", "بطاقة دعوة مطوية", "الدعاية والمناسبات", listOf("العرض", "فتحة الطي", "الارتفاع"), "board-matte",
            Size("مربعة", 150.0, 90.0, 150.0),
            Size("A5", 148.0, 90.0, 210.0),
            Size("DL", 99.0, 70.0, 210.0),
        ),
        k("banner", "بنر رول أب", "الدعاية والمناسبات", listOf("العرض", "—", "الارتفاع"), "plastic",
            Size("85×200", 850.0, 0.0, 2000.0),
            Size("100×200", 1000.0, 0.0, 2000.0),
            Size("120×200", 1200.0, 0.0, 2000.0),
        ),
        k("tent", "تقويم مكتبي / ستاند", "الدعاية والمناسبات", listOf("الطول", "القاعدة", "الارتفاع"), "board-gloss",
            Size("A5", 210.0, 90.0, 148.0),
            Size("مربع", 150.0, 80.0, 150.0),
            Size("ستاند طاولة", 100.0, 60.0, 150.0),
        ),
        k("label", "ملصق / ستيكر", "الدعاية والمناسبات", thicknessLabels, "coated",
            Size("مستطيل", 100.0, 0.2, 60.0),
            Size("مربع", 80.0, 0.2, 80.0),
            Size("شريطي", 200.0, 0.2, 50.0),
        ),
        k("sticker-round", "ستيكر دائري", "الدعاية والمناسبات", listOf("القطر", "السماكة", "—"), "coated",
            Size("5 سم", 50.0, 0.2, 50.0),
            Size("7 سم", 70.0, 0.2, 70.0),
            Size("10 سم", 100.0, 0.2, 100.0),
        ),
        k("social", "منشور سوشيال ميديا", "الرقمي والسوشيال", listOf("العرض (بكسل)", "—", "الارتفاع (بكسل)"), "digital",
            Size("مربع 1:1", 1080.0, 0.0, 1080.0),
            Size("عمودي 4:5", 1080.0, 0.0, 1350.0),
            Size("ستوري 9:16", 1080.0, 0.0, 1920.0),
            Size("غلاف أفقي", 1200.0, 0.0, 628.0),
        ),
        k("poster", "بوستر", "الدعاية والمناسبات", listOf("العرض", "السماكة", "الارتفاع"), "coated",
            Size("A3", 297.0, 0.3, 420.0),
            Size("A2", 420.0, 0.3, 594.0),
            Size("50×70", 500.0, 0.3, 700.0),
            Size("A1", 594.0, 0.3, 841.0),
        ),
        k("billboard", "لوحة إعلانية خارجية", "الدعاية والمناسبات", listOf("العرض", "—", "الارتفاع"), "plastic",
            Size("6×3 م", 6000.0, 0.0, 3000.0),
            Size("12×4 م", 12000.0, 0.0, 4000.0),
            Size("يونيبول 4×3 م", 4000.0, 0.0, 3000.0),
        ),
        k("certificate", "شهادة تقدير", "المطبوعات التجارية", listOf("العرض", "السماكة", "الارتفاع"), "board-matte",
            Size("A4 أفقية", 297.0, 0.3, 210.0),
            Size("A5 أفقية", 210.0, 0.3, 148.0),
            Size("Letter أفقية", 279.0, 0.3, 216.0),
        ),
        k("menu", "قائمة طعام", "الدعاية والمناسبات", listOf("العرض", "السماكة", "الارتفاع"), "coated",
            Size("A4", 210.0, 0.3, 297.0),
            Size("A3", 297.0, 0.3, 420.0),
            Size("DL", 99.0, 0.3, 210.0),
        ),
        k("envelope", "ظرف رسمي", "المطبوعات التجارية", listOf("العرض", "السماكة", "الارتفاع"), "coated",
            Size("DL", 220.0, 0.2, 110.0),
            Size("C5", 229.0, 0.2, 162.0),
            Size("C4", 324.0, 0.2, 229.0),
        ),
        // ── الهدايا والمنتجات الدعائية ──
        k("giftcard", "كرت هدية / قسيمة", "الهدايا والمنتجات الدعائية", listOf("العرض", "السماكة", "الارتفاع"), "board-gloss",
            Size("بطاقة", 85.0, 0.5, 54.0),
            Size("متوسطة", 100.0, 0.5, 70.0),
            Size("قسيمة", 210.0, 0.3, 99.0),
        ),
        k("mug", "كوب سيراميك (مج)", "الهدايا والمنتجات الدعائية", listOf("القطر", "—", "الارتفاع"), "ceramic",
            Size("11 أونصة", 82.0, 0.0, 95.0),
            Size("15 أونصة", 86.0, 0.0, 115.0),
            Size("كوب سفر", 75.0, 0.0, 170.0),
        ),
        k("bottle", "قارورة / زجاجة", "الهدايا والمنتجات الدعائية", listOf("القطر", "—", "الارتفاع"), "plastic",
            Size("ماء 330 مل", 62.0, 0.0, 190.0),
            Size("ماء 600 مل", 68.0, 0.0, 230.0),
            Size("حافظة حرارية", 72.0, 0.0, 250.0),
        ),
        k("tshirt", "تيشيرت", "الهدايا والمنتجات الدعائية", listOf("العرض", "—", "الطول"), "fabric",
            Size("S", 460.0, 0.0, 680.0),
            Size("M", 500.0, 0.0, 710.0),
            Size("L", 540.0, 0.0, 740.0),
            Size("XL", 580.0, 0.0, 760.0),
        ),
        k("tote", "حقيبة قماشية", "الهدايا والمنتجات الدعائية", listOf("العرض", "الجانب", "الارتفاع"), "fabric",
            Size("صغيرة", 340.0, 60.0, 380.0),
            Size("متوسطة", 380.0, 80.0, 420.0),
            Size("كبيرة", 420.0, 100.0, 450.0),
        ),
        k("notebook", "دفتر ملاحظات", "الهدايا والمنتجات الدعائية", listOf("العرض", "السماكة", "الارتفاع"), "board-matte",
            Size("A6", 105.0, 6.0, 148.0),
            Size("A5", 148.0, 8.0, 210.0),
            Size("A4", 210.0, 10.0, 297.0),
        ),
        k("calendar", "تقويم حائط", "الدعاية والمناسبات", listOf("العرض", "السماكة", "الارتفاع"), "coated",
            Size("A3", 297.0, 0.3, 420.0),
            Size("A4", 210.0, 0.3, 297.0),
            Size("مربع", 300.0, 0.3, 300.0),
        ),
    )

    /**
     * Maps each material key to its display name, kept as an ordered list of pairs rather than a
     * Map. Finding a name therefore means searching the pairs, or calling toMap(). Every material
     * key used in kinds appears here once; a Kind naming a key missing from this list would find
     * no display name.
     */
    val materials = listOf(
        "board-gloss" to "كرتون أبيض لامع",
        "board-matte" to "كرتون أبيض مطفي",
        "kraft" to "كرافت",
        "plastic" to "بلاستيك لامع",
        "coated" to "ورق مطلي",
        "ceramic" to "سيراميك أبيض",
        "fabric" to "قماش قطني",
        "digital" to "رقمي (بدون طباعة)",
    )

    /**
     * Colour presets, each a four-string list: a display name followed by three #RRGGBB hex
     * colours. Nothing but their position tells the three colours apart, so every entry must keep
     * the same order and length.
     */
    val styles = listOf(
        listOf("أنيق كحلي", "#1B2A41", "#C9A227", "#FFFFFF"),
        listOf("فاخر أسود وذهبي", "#111111", "#D4AF37", "#F5E6B3"),
        listOf("رسمي أزرق", "#0D47A1", "#90CAF9", "#FFFFFF"),
        listOf("طبيعي أخضر", "#2E5E3E", "#E9DFC7", "#FFFFFF"),
        listOf("عصري برتقالي", "#E8590C", "#212121", "#FFFFFF"),
        listOf("وردي ناعم", "#F8BBD0", "#AD1457", "#4A0E2B"),
        listOf("أبيض بسيط", "#FFFFFF", "#C8553D", "#212121"),
        listOf("بنفسجي", "#5E35B1", "#FFD54F", "#FFFFFF"),
    )

    // مفاتيح النصوص + نصوص تجريبية لبعض الأنواع
    val textKeys = listOf("Brand", "Product", "Subtitle", "Size", "BackText", "Contact")
    /**
     * Example texts for only 13 of the 32 kinds, so samples[key] returns null for the rest, such
     * as carton or card. Each list has six entries matching textKeys by position: index 0 goes
     * with Brand and index 5 with Contact. An empty string leaves that slot blank. For example,
     * billboard has no BackText, and tshirt has no Contact. A line break inside an entry, as in
     * the menu items, is part of the text itself.
     */
    val samples: Map<String, List<String>> = mapOf(
        "social" to listOf("NOVARA", "عرض نهاية الأسبوع", "على كل المنتجات", "خصم 40%", "لا تفوّتوا العرض! متاح في كل الفروع وعبر المتجر الإلكتروني.", "@novara  •  920000000"),
        "poster" to listOf("NOVARA", "معرض الأعمال 2027", "الحدث الأكبر في المنطقة", "15 — 17 مارس", "مركز المعارض — الرياض\nالدخول مجاني بالتسجيل المسبق", "www.example.com  •  920000000"),
        "billboard" to listOf("NOVARA", "افتتاح الفرع الجديد", "تجربة تسوّق مختلفة", "خصم 30%", "", "www.example.com  •  920000000"),
        "certificate" to listOf("شركة الأفق", "شهادة تقدير", "محمد أحمد العتيبي", "1 ديسمبر 2026", "تُمنح هذه الشهادة تقديرًا لجهوده المتميزة وإسهامه الفاعل في نجاح أعمال الشركة خلال العام.", "المدير التنفيذي"),
        "menu" to listOf("سفرة", "قائمة الطعام", "مأكولات شرقية وغربية", "", "مشويات مشكّلة | 65\nكبسة لحم | 55\nسلطة سيزر | 28\nحمص بالطحينة | 18\nعصير طازج | 15\nقهوة عربية | 12", "الرياض  •  920000000"),
        "envelope" to listOf("مؤسسة الأفق التجارية", "للتجارة والمقاولات", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", "", "", "الرياض — طريق الملك فهد  •  920000000  •  www.example.com"),
        "giftcard" to listOf("روز", "كرت هدية", "هدية تليق بمن تحب", "500 ريال", "صالح لمدة سنة من تاريخ الإصدار.\nلا يُستبدل نقدًا.", "www.example.com  •  920000000"),
        "mug" to listOf("NOVARA", "صباحك إنجاز", "قهوتك مع NOVARA", "", "", "@novara"),
        "bottle" to listOf("نقاء", "مياه شرب", "معدنية طبيعية", "330 مل", "المحتوى المعدني: كالسيوم 12 • مغنيسيوم 4 • صوديوم 8", "www.example.com"),
        "tshirt" to listOf("NOVARA", "فريق واحد", "نحو هدف واحد", "10", "NOVARA TEAM", ""),
        "tote" to listOf("حقل", "من المزرعة إليك", "منتجات طبيعية 100%", "", "", "www.example.com"),
        "notebook" to listOf("NOVARA", "دفتر الملاحظات", "أفكارك تستحق مكانًا", "2027", "", "www.example.com"),
        "calendar" to listOf("NOVARA", "تقويم 2027", "كل عام وأنتم بخير", "2027", "يناير", "www.example.com  •  920000000"),
    )

    /**
     * Returns the six field captions shown for a kind's text slots, aligned with textKeys by
     * position. A "—" caption marks a slot the kind does not use; mug, for example, leaves Size
     * and BackText unused. Any key not listed, including an unknown or empty one, falls to the
     * generic else captions, so fieldLabels("carton") gives the same six labels as
     * fieldLabels("xyz"). Some kinds, such as card, employee, invitation and invoice, have their
     * own captions here but no entry in samples.
     */
    fun fieldLabels(kind: String): List<String> =
        when (kind) {
            "envelope" -> listOf("اسم المنشأة", "النشاط", "السجل والرقم الضريبي", "—", "—", "العنوان والتواصل")
            "bottle" -> listOf("العلامة التجارية", "اسم المنتج", "العبارة", "السعة", "المعلومات", "التواصل")
            "poster" -> listOf("العلامة التجارية", "العنوان الرئيسي", "العبارة", "التاريخ / العرض", "التفاصيل", "التواصل")
            "social" -> listOf("العلامة التجارية", "العنوان", "العبارة", "العرض / السعر", "نص المنشور", "الحساب والتواصل")
            "tshirt" -> listOf("العلامة التجارية", "النص الرئيسي", "العبارة", "الرقم", "نص الظهر", "—")
            "calendar" -> listOf("العلامة التجارية", "العنوان", "العبارة", "السنة", "الشهر", "التواصل")
            "mug" -> listOf("العلامة التجارية", "النص الرئيسي", "العبارة", "—", "—", "الحساب")
            "card" -> listOf("الشركة", "الاسم", "المسمى الوظيفي", "الجوال", "العنوان والبريد (الظهر)", "الموقع")
            "menu" -> listOf("اسم المطعم", "عنوان القائمة", "العبارة", "—", "الأصناف (الصنف | السعر)", "التواصل")
            "tote" -> listOf("العلامة التجارية", "النص الرئيسي", "العبارة", "—", "—", "التواصل")
            "giftcard" -> listOf("العلامة التجارية", "عنوان الكرت", "العبارة", "القيمة", "الشروط (الظهر)", "التواصل")
            "employee" -> listOf("اسم المؤسسة", "اسم الموظف", "المسمى الوظيفي", "الرقم الوظيفي", "تعليمات الظهر", "عنوان المؤسسة والتواصل")
            "invitation" -> listOf("الجهة الداعية", "المناسبة", "الأسماء", "التاريخ والمكان", "نص الدعوة (الداخل)", "للتأكيد")
            "notebook" -> listOf("العلامة التجارية", "العنوان", "العبارة", "السنة", "—", "التواصل")
            "billboard" -> listOf("العلامة التجارية", "العنوان الرئيسي", "العبارة", "العرض", "—", "التواصل")
            "certificate" -> listOf("الجهة المانحة", "عنوان الشهادة", "اسم المكر\u064e\u0651م", "التاريخ", "نص الشهادة", "التوقيع والمنصب")
            "invoice" -> listOf("اسم المنشأة", "عنوان المستند", "الرقم الضريبي", "بداية الترقيم", "الشروط", "العنوان والتواصل")
            else -> listOf("العلامة التجارية", "اسم المنتج", "الوصف المختصر", "الحجم / الوزن", "نص الخلف", "التواصل")
        }

    /**
     * Finds a kind by key with a linear search and never throws for a bad key. An unknown or empty
     * key silently yields the first catalog entry, carton, because kinds is never empty. Callers
     * that must tell a miss from a real carton need to compare the returned key with the one they
     * asked for.
     */
    fun kind(key: String): Kind = kinds.firstOrNull { it.key == key } ?: kinds.first()

}
