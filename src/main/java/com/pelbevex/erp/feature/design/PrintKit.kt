/*
 * Holds a fixed catalog for print designs and the helpers that read and change a design's spec
 * JSON in place. The catalog covers base looks, named palettes, pattern, layout, font and shape
 * keys, sample texts for each design kind, stickers, handling symbols and box structures. `count`
 * and `look` turn a flat template index into a theme number and a variant number, then pick
 * colours, pattern and layout from these lists by modular arithmetic. `apply` writes that look,
 * and optionally the theme's sample texts, into the design JSON. The element, structure and
 * text-style helpers read keys from the same `JSONObject`, and some of them create missing
 * containers on demand, so reading through them can add keys to the design.
 */
package com.pelbevex.erp.feature.design

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Print-design catalog (looks, palettes, sample texts, stickers, symbols, box structures)
 * and helpers that edit a design's spec JSON in place.
 */
object PrintKit {

    /**
     * The look chosen for one template index. `primary`, `secondary` and `ink` are colour strings.
     * `pattern` and `layout` are keys from the `Patterns` and `Layouts` lists. `theme` is the
     * theme number that `look` derived from the index, and `apply` uses it to find the matching
     * sample texts in `Texts`.
     */
    data class Look(
        val title: String,
        val primary: String,
        val secondary: String,
        val ink: String,
        val pattern: String,
        val layout: String,
        val theme: Int,
    )

    // Base looks for variant 0, cycled by theme index: primary, secondary, ink, pattern.
    private val Looks = listOf(
        listOf("#3E2723", "#C8A165", "#F5E6D3", "stripes"), // brown + gold
        listOf("#111111", "#D4AF37", "#F5E6B3", "frame"),   // black + gold frame
        listOf("#0D47A1", "#4FC3F7", "#FFFFFF", "waves"),   // blue + white waves
        listOf("#F8BBD0", "#AD1457", "#4A0E2B", "dots"),    // pink + plum dots
        listOf("#1B5E20", "#F9A825", "#FFFFFF", "corner"),  // green + gold corners
        listOf("#FFFFFF", "#E8590C", "#212121", "split"),   // white + orange split
    )

    // Named palettes: name, primary, secondary, ink.
    private val Palettes = listOf(
        listOf("كحلي وذهبي", "#1B2A41", "#C9A227", "#FFFFFF"),
        listOf("أسود وذهبي", "#111111", "#D4AF37", "#F5E6B3"),
        listOf("بني القهوة", "#3E2723", "#C8A165", "#F5E6D3"),
        listOf("عنّابي", "#6D1B2B", "#E8C07D", "#FFF4E0"),
        listOf("أزرق ملكي", "#0D47A1", "#4FC3F7", "#FFFFFF"),
        listOf("تركوازي", "#00796B", "#FFD54F", "#FFFFFF"),
        listOf("زيتوني", "#556B2F", "#E9DFC7", "#FFFFFF"),
        listOf("أخضر الغابة", "#1B5E20", "#F9A825", "#FFFFFF"),
        listOf("وردي ناعم", "#F8BBD0", "#AD1457", "#4A0E2B"),
        listOf("بنفسجي", "#5E35B1", "#FFD54F", "#FFFFFF"),
        listOf("خوخي", "#FFCCBC", "#D84315", "#3E2723"),
        listOf("برتقالي", "#E8590C", "#212121", "#FFFFFF"),
        listOf("أحمر جريء", "#C62828", "#FFEB3B", "#FFFFFF"),
        listOf("أصفر مشمس", "#FBC02D", "#263238", "#263238"),
        listOf("سماوي", "#E1F5FE", "#0277BD", "#01579B"),
        listOf("نعناعي", "#E0F2F1", "#00897B", "#004D40"),
        listOf("بيج طبيعي", "#EFE6D8", "#8D6E63", "#3E2723"),
        listOf("فحمي", "#37474F", "#FF7043", "#FFFFFF"),
        listOf("أبيض وأحمر", "#FFFFFF", "#C62828", "#212121"),
        listOf("أبيض وأزرق", "#FFFFFF", "#1565C0", "#0D2A4D"),
        listOf("أبيض وأخضر", "#FFFFFF", "#2E7D32", "#1B3A1E"),
        listOf("كريمي وذهبي", "#FAF3E0", "#B8860B", "#4E342E"),
        listOf("ليلكي", "#EDE7F6", "#7E57C2", "#311B92"),
        listOf("فيروزي داكن", "#004D40", "#80CBC4", "#FFFFFF"),
    )

    // Pattern keys with their Arabic labels.
    private val Patterns = listOf(
        "stripes" to "خطوط", "frame" to "إطار", "waves" to "موجات",
        "dots" to "نقاط", "corner" to "دوائر", "split" to "قطع مائل",
        "grid" to "شبكة", "chevron" to "زجزاج", "rays" to "أشعة",
        "band" to "شريط", "triangle" to "مثلث", "bubbles" to "فقاعات",
        "arch" to "قوس", "ornament" to "زخرفة", "none" to "بسيط",
    )
    /**
     * Layout keys paired with display labels. `look` picks from this list by position (modulo its
     * size, 9), so the order of entries decides which layout each template index gets. Reordering,
     * inserting or removing entries changes the layout of every non-zero variant, and so does a
     * change to `Palettes` or `Patterns`.
     */
    private val Layouts = listOf(
        "classic" to "كلاسيكي", "hero" to "عنوان كبير", "top" to "للأعلى",
        "bottom" to "للأسفل", "brand" to "علامة بارزة", "left" to "لليسار",
        "right" to "لليمين", "spread" to "منتشر", "compact" to "مدمج",
    )
    /**
     * Font family names paired with display labels, exposed through `fonts`. Nothing in this
     * object reads them, so the order here affects only whoever lists them.
     */
    private val Fonts = listOf(
        "Segoe UI" to "افتراضي", "serif" to "كلاسيكي",
        "sans-serif-condensed" to "مضغوط", "monospace" to "أحادي",
        "sans-serif-black" to "عريض",
    )

    // Sample texts of one theme.
    data class T(
        val title: String,
        val brand: String,
        val product: String,
        val subtitle: String,
        val size: String,
    )

    /**
     * Each theme yields this many template indexes. Index = theme * 12 + variant, so `count` and
     * `look` both depend on this value. Changing it moves every index past the first theme onto a
     * different theme and variant.
     */
    private val Variants = 12 // each theme fans out into this many designs

    // Six sample themes per design kind.
    private val Texts = mapOf(
        "carton" to listOf(
            T("قهوة", "بُن الديرة", "قهوة عربية", "محمّصة بعناية مع الهيل", "500 جم"),
            T("عطر فاخر", "أريج", "عود ملكي", "ماء عطر مركّز", "100 مل"),
            T("منظفات", "صفاء", "منظف متعدد الاستخدام", "برائحة النسيم", "1 لتر"),
            T("عناية", "نقاء", "كريم مرطب", "للبشرة الحساسة", "50 مل"),
            T("شاي", "واحة", "شاي أخضر", "بالنعناع الطبيعي", "25 كيس"),
            T("صيدلية", "فارما", "فيتامين C", "1000 ملجم", "30 قرص"),
        ),
        "shipping" to listOf(
            T("بضائع عامة", "NOVIXA", "شحنة تجارية", "يُحفظ بعيدًا عن الرطوبة", "20 كجم"),
            T("هدايا", "لمسة", "هدايا فاخرة", "تعامل بعناية", "5 كجم"),
            T("إلكترونيات", "تقنية", "أجهزة إلكترونية", "قابل للكسر", "8 كجم"),
            T("أزياء", "روز", "ملابس", "متجر إلكتروني", "3 كجم"),
            T("أغذية", "مزرعة", "منتجات طبيعية", "يُحفظ في مكان بارد", "12 كجم"),
            T("تصدير", "NOVIXA Export", "Made in KSA", "للتصدير", "25 كجم"),
        ),
        "shoppingbag" to listOf(
            T("مخبز", "فرن الحارة", "مخبوزات طازجة", "كل صباح", ""),
            T("مجوهرات", "لؤلؤة", "مجوهرات وساعات", "منذ 1990", ""),
            T("صيدلية", "دواؤك", "صيدلية", "صحتك أولًا", ""),
            T("أزياء", "روز", "أزياء نسائية", "تشكيلة الموسم", ""),
            T("عضوي", "حقل", "متجر عضوي", "من المزرعة إليك", ""),
            T("متجر عصري", "NOVIXA", "Shop", "تسوّق بذكاء", ""),
        ),
        "plasticbag" to listOf(
            T("سوبرماركت", "التوفير", "سوبرماركت", "أسعار تناسبك", ""),
            T("بوتيك", "فخامة", "بوتيك", "أناقة كل يوم", ""),
            T("إلكترونيات", "تقنية", "معرض الأجهزة", "ضمان سنتين", ""),
            T("ألعاب", "فرح", "عالم الألعاب", "لكل الأعمار", ""),
            T("خضار وفواكه", "بستان", "خضار وفواكه", "طازج يوميًا", ""),
            T("عروض", "NOVIXA", "عروض الأسبوع", "خصومات حتى 50%", ""),
        ),
        "pouch" to listOf(
            T("قهوة مختصة", "بُن الديرة", "قهوة مختصة", "تحميص متوسط", "250 جم"),
            T("مكسرات", "ذهبي", "مكسرات مشكّلة", "فاخرة محمّصة", "500 جم"),
            T("بروتين", "فِت", "بروتين", "نكهة الفانيلا", "1 كجم"),
            T("حلويات", "سكّر", "حلوى جيلي", "بنكهات الفواكه", "200 جم"),
            T("أعشاب", "واحة", "أعشاب طبيعية", "مزيج للهضم", "100 جم"),
            T("طعام أطفال", "بيبي", "وجبة أطفال", "من 6 أشهر", "120 جم"),
        ),
        "sachet" to listOf(
            T("قهوة سريعة", "بُن", "قهوة 3 في 1", "سريعة التحضير", "20 جم"),
            T("عينة عطر", "أريج", "عينة عطر", "تجربة مجانية", "2 مل"),
            T("مشروب", "ريّان", "مشروب طاقة", "بنكهة الليمون", "25 جم"),
            T("شامبو", "حرير", "شامبو", "للشعر الجاف", "10 مل"),
            T("شاي", "واحة", "شاي أعشاب", "بالبابونج", "2 جم"),
            T("دواء", "فارما", "مسحوق فوّار", "فيتامين C", "5 جم"),
        ),
        "cup" to listOf(
            T("كافيه", "ركن القهوة", "Coffee", "قهوتك كما تحبها", ""),
            T("لاونج", "لاونج", "Coffee & Tea", "منذ 2010", ""),
            T("عصائر", "ريّان", "عصير طازج", "فواكه موسمية", ""),
            T("آيسكريم", "ثلج", "آيسكريم", "بنكهة الفراولة", ""),
            T("صحي", "حقل", "Smoothie", "طبيعي 100%", ""),
            T("عصري", "NOVIXA", "To Go", "خذها معك", ""),
        ),
        "tent" to listOf(
            T("مطعم", "سفرة", "طبق الشيف", "اسأل عن عرض اليوم", ""),
            T("فندق", "لؤلؤة", "مرحبًا بكم", "خدمة الغرف 24 ساعة", ""),
            T("مؤتمر", "ملتقى", "المنصة 1", "المتحدثون الرئيسيون", ""),
            T("مقهى", "روز", "امسح للطلب", "القائمة الرقمية", ""),
            T("عروض", "حقل", "عرض خاص", "اشترِ 2 واحصل على 1", ""),
            T("تقويم", "NOVIXA", "تقويم 2027", "كل عام وأنتم بخير", ""),
        ),
        "flyer" to listOf(
            T("مطعم", "سفرة", "افتتاح الفرع الجديد", "خصم 30% على كل الوجبات", "حتى نهاية الشهر"),
            T("عقار فاخر", "مساكن", "فلل فاخرة للبيع", "حي الياسمين", "تبدأ من 1.2 مليون"),
            T("تدريب", "أكاديمية", "دورة التسويق الرقمي", "شهادة معتمدة", "يبدأ 1 ديسمبر"),
            T("تجميل", "روز", "صالون روز", "عروض العرائس", "احجزي الآن"),
            T("صحة", "عيادة الحياة", "فحص شامل", "باقة العائلة", "299 ريال"),
            T("تقنية", "NOVIXA", "نظام ERP متكامل", "محاسبة ومبيعات ومخزون", "جرّب مجانًا"),
        ),
        "card" to listOf(
            T("مقهى", "بُن الديرة", "سالم أحمد", "مدير الفرع", "0501234567"),
            T("فاخر", "شركة الأفق", "محمد أحمد", "المدير التنفيذي", "0500000000"),
            T("تقني", "تقنية", "ريم خالد", "مطوّرة برمجيات", "0555555555"),
            T("تجميل", "روز", "سارة علي", "خبيرة تجميل", "0544444444"),
            T("زراعي", "بستان", "فهد ناصر", "مدير المبيعات", "0533333333"),
            T("عصري", "NOVIXA", "سامر", "المؤسس", "0520000000"),
        ),
        "label" to listOf(
            T("تمر", "واحة", "تمر سكري", "فاخر", "1 كجم"),
            T("عطر", "أريج", "دهن عود", "أصلي", "12 مل"),
            T("ماء", "نقاء", "مياه شرب", "معدنية طبيعية", "330 مل"),
            T("مربى", "فراولة", "مربى فراولة", "بدون مواد حافظة", "300 جم"),
            T("زيت", "زيتونة", "زيت زيتون", "بكر ممتاز", "1 لتر"),
            T("صابون", "صفاء", "صابون طبيعي", "بزيت الزيتون", "120 جم"),
        ),
        "sticker-round" to listOf(
            T("مخبز", "فرن الحارة", "طازج", "", ""),
            T("فاخر", "لؤلؤة", "Premium", "", ""),
            T("شكرًا", "NOVIXA", "شكرًا لك", "", ""),
            T("هدية", "روز", "هدية لك", "", ""),
            T("طبيعي", "حقل", "100% طبيعي", "", ""),
            T("عرض", "NOVIXA", "خصم 50%", "", ""),
        ),
        "employee" to listOf(
            T("شركة", "شركة الأفق", "محمد أحمد العتيبي", "مدير المبيعات", "EMP-1024"),
            T("مستشفى", "مستشفى الحياة", "د. سارة علي", "طبيبة باطنية", "MED-2207"),
            T("مصنع", "مصنع الخليج", "فهد ناصر", "مشرف إنتاج", "FAC-0318"),
            T("مدرسة", "مدارس الرواد", "ريم خالد", "معلمة", "SCH-0091"),
            T("فندق", "فندق لؤلؤة", "أحمد سالم", "استقبال", "HTL-0456"),
            T("تقنية", "NOVIXA", "سامر", "المؤسس", "NVX-0001"),
        ),
        "invoice" to listOf(
            T("مقهى", "بُن الديرة", "فاتورة ضريبية مبسطة", "الرقم الضريبي 300000000000003", "000001"),
            T("فاخر", "مؤسسة الأفق التجارية", "فاتورة ضريبية", "الرقم الضريبي 300000000000003", "000001"),
            T("سند قبض", "تقنية", "سند قبض", "الرقم الضريبي 300000000000003", "000001"),
            T("صالون", "روز", "فاتورة", "الرقم الضريبي 300000000000003", "000001"),
            T("سند تسليم", "بستان", "سند تسليم", "الرقم الضريبي 300000000000003", "000001"),
            T("عرض سعر", "NOVIXA", "عرض سعر", "الرقم الضريبي 300000000000003", "000001"),
        ),
        "letterhead" to listOf(
            T("تجاري", "مؤسسة بُن الديرة", "للتجارة والتموين", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("قابضة", "شركة الأفق القابضة", "استثمار وتطوير عقاري", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("تقني", "شركة تقنية", "حلول تقنية المعلومات", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("تجميل", "مركز روز", "للتجميل والعناية", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("زراعي", "مؤسسة بستان", "للمنتجات الزراعية", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("عصري", "NOVIXA", "أنظمة الأعمال", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
        ),
        "brochure" to listOf(
            T("مطعم", "سفرة", "قائمة الطعام", "مأكولات شرقية وغربية", "منذ 2005"),
            T("عقار", "مساكن", "مشروع الياسمين", "فلل وشقق فاخرة", "التسليم 2027"),
            T("تعليم", "أكاديمية", "برامجنا التدريبية", "تعلّم بثقة", "+50 دورة"),
            T("تجميل", "روز", "خدماتنا", "جمالك بين أيدٍ أمينة", "باقات العرائس"),
            T("سياحة", "رحلات", "وجهات الشتاء", "عروض العائلة", "من 1999 ريال"),
            T("تقنية", "NOVIXA", "حلول الأعمال", "ERP متكامل", "تجربة مجانية"),
        ),
        "booklet" to listOf(
            T("كتالوج", "بُن الديرة", "كتالوج المنتجات", "2027", ""),
            T("تقرير سنوي", "شركة الأفق", "التقرير السنوي", "2026", ""),
            T("دليل", "تقنية", "دليل المستخدم", "الإصدار الثاني", ""),
            T("مجلة", "روز", "مجلة الجمال", "العدد 12", ""),
            T("زراعي", "بستان", "دليل المزارع", "الموسم الشتوي", ""),
            T("ملف تعريفي", "NOVIXA", "الملف التعريفي", "من نحن وماذا نقدم", ""),
        ),
        "invitation" to listOf(
            T("زفاف", "عائلة آل محمد", "حفل زفاف", "أحمد  ❖  سارة", "الخميس 20 نوفمبر — قاعة الأفراح"),
            T("تكريم", "شركة الأفق", "حفل تكريم", "الموظفين المتميزين", "الأحد 1 ديسمبر — فندق لؤلؤة"),
            T("تخرّج", "مدرسة الرواد", "حفل تخرّج", "دفعة 2027", "الثلاثاء 10 يونيو — مسرح المدرسة"),
            T("مولود", "عائلة آل سالم", "حفل استقبال مولود", "ريم", "السبت 5 ديسمبر — المنزل"),
            T("عشاء", "عائلة آل ناصر", "دعوة عشاء", "بمناسبة العيد", "الجمعة 8 مساءً"),
            T("إطلاق", "NOVIXA", "حفل إطلاق", "NOVIXA ERP 2", "قاعة المؤتمرات — 10 صباحًا"),
        ),
        "banner" to listOf(
            T("افتتاح", "بُن الديرة", "افتتاح", "قهوتك المفضلة", "خصم 30%"),
            T("فاخر", "لؤلؤة", "تشكيلة الذهب", "أناقة لا تنتهي", "جديد"),
            T("معرض", "تقنية", "معرض التقنية", "أحدث الأجهزة", "خصم 40%"),
            T("صيف", "روز", "عروض الصيف", "على كل المنتجات", "خصم 50%"),
            T("عضوي", "حقل", "منتجات عضوية", "من المزرعة إليك", "طبيعي"),
            T("عصري", "NOVIXA", "NOVIXA ERP", "نظام أعمالك المتكامل", "جرّب مجانًا"),
        ),
        "social" to listOf(
            T("عرض", "NOVIXA", "عرض نهاية الأسبوع", "على كل المنتجات", "خصم 40%"),
            T("مطعم", "سفرة", "طبق اليوم", "مشويات مشكّلة", "49 ريال"),
            T("فعالية", "ملتقى", "ملتقى رواد الأعمال", "سجّل الآن", "مجانًا"),
            T("تجميل", "روز", "باقة العروس", "جمالك يبدأ هنا", "احجزي الآن"),
            T("عقار", "مساكن", "شقق للبيع", "حي الياسمين", "تبدأ من 650 ألف"),
            T("تهنئة", "NOVIXA", "عيد مبارك", "كل عام وأنتم بخير", ""),
        ),
        "poster" to listOf(
            T("معرض", "NOVIXA", "معرض الأعمال 2027", "الحدث الأكبر في المنطقة", "15 — 17 مارس"),
            T("حفلة", "ليالي", "أمسية موسيقية", "على المسرح الكبير", "الجمعة 9 مساءً"),
            T("رياضة", "نادي الأبطال", "بطولة الشتاء", "سجّل فريقك", "حتى 30 ديسمبر"),
            T("توعية", "وزارة الصحة", "صحتك أولًا", "افحص مبكرًا", "حملة وطنية"),
            T("تعليم", "أكاديمية", "التسجيل مفتوح", "للفصل الدراسي الثاني", "مقاعد محدودة"),
            T("سينما", "شاشة", "العرض الأول", "فيلم الموسم", "قريبًا"),
        ),
        "billboard" to listOf(
            T("افتتاح", "NOVIXA", "افتتاح الفرع الجديد", "تجربة تسوّق مختلفة", "خصم 30%"),
            T("عقار", "مساكن", "حياة أرقى", "فلل الياسمين", "تملّك الآن"),
            T("سيارات", "سرعة", "الطراز الجديد 2027", "قوة وأناقة", "اطلبها اليوم"),
            T("اتصالات", "شبكة", "إنترنت بلا حدود", "سرعة 5G", "99 ريال"),
            T("مطعم", "سفرة", "طعم لا يُنسى", "على بعد 500 م", "يمين"),
            T("بنك", "الأفق", "تمويلك أسهل", "بدون رسوم إدارية", "تقدّم الآن"),
        ),
        "certificate" to listOf(
            T("تقدير", "شركة الأفق", "شهادة تقدير", "محمد أحمد العتيبي", "1 ديسمبر 2026"),
            T("شكر", "مستشفى الحياة", "شهادة شكر", "د. سارة علي", "15 نوفمبر 2026"),
            T("دورة", "أكاديمية", "شهادة إتمام دورة", "ريم خالد", "20 أكتوبر 2026"),
            T("تفوّق", "مدارس الرواد", "شهادة تفوّق", "فهد ناصر", "10 يونيو 2026"),
            T("موظف الشهر", "NOVIXA", "موظف الشهر", "أحمد سالم", "نوفمبر 2026"),
            T("مشاركة", "ملتقى", "شهادة مشاركة", "سامر", "1 ديسمبر 2026"),
        ),
        "menu" to listOf(
            T("مطعم", "سفرة", "قائمة الطعام", "مأكولات شرقية وغربية", ""),
            T("مقهى", "ركن القهوة", "قائمة المشروبات", "قهوة مختصة وحلويات", ""),
            T("مخبز", "فرن الحارة", "المخبوزات", "طازجة كل صباح", ""),
            T("برجر", "سمّاش", "المنيو", "برجر على الفحم", ""),
            T("صحي", "حقل", "القائمة الصحية", "طبيعي 100%", ""),
            T("حلويات", "سكّر", "الحلويات", "حلويات شرقية وغربية", ""),
        ),
        "envelope" to listOf(
            T("تجاري", "مؤسسة بُن الديرة", "للتجارة والتموين", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("قابضة", "شركة الأفق القابضة", "استثمار وتطوير عقاري", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("تقني", "شركة تقنية", "حلول تقنية المعلومات", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("تجميل", "مركز روز", "للتجميل والعناية", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("زراعي", "مؤسسة بستان", "للمنتجات الزراعية", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
            T("عصري", "NOVIXA", "أنظمة الأعمال", "س.ت 1010000000  •  الرقم الضريبي 300000000000003", ""),
        ),
        "giftcard" to listOf(
            T("تجميل", "روز", "كرت هدية", "هدية تليق بمن تحب", "500 ريال"),
            T("مقهى", "بُن الديرة", "قسيمة قهوة", "قهوتك علينا", "10 أكواب"),
            T("متجر", "NOVIXA", "بطاقة هدايا", "اختر ما يعجبك", "300 ريال"),
            T("مطعم", "سفرة", "قسيمة عشاء", "لشخصين", "250 ريال"),
            T("عطور", "أريج", "كرت هدية", "عطرك المفضل", "400 ريال"),
            T("سبا", "نقاء", "جلسة استرخاء", "تجربة لا تُنسى", "جلسة كاملة"),
        ),
        "mug" to listOf(
            T("صباح", "NOVIXA", "صباحك إنجاز", "قهوتك مع NOVIXA", ""),
            T("مقهى", "بُن الديرة", "قهوة الديرة", "منذ 1990", ""),
            T("تحفيز", "NOVIXA", "ابدأ الآن", "لا تؤجّل حلمك", ""),
            T("هدية", "روز", "أجمل أم", "كل عام وأنتِ بخير", ""),
            T("شركة", "شركة الأفق", "فريق الأفق", "معًا نصنع الفرق", ""),
            T("مناسبة", "ملتقى", "ملتقى 2027", "شكرًا لحضوركم", ""),
        ),
        "bottle" to listOf(
            T("ماء", "نقاء", "مياه شرب", "معدنية طبيعية", "330 مل"),
            T("عصير", "ريّان", "عصير برتقال", "طازج 100%", "250 مل"),
            T("رياضي", "فِت", "مشروب رياضي", "بالإلكتروليات", "500 مل"),
            T("حليب", "مزرعة", "حليب طازج", "كامل الدسم", "1 لتر"),
            T("حافظة", "NOVIXA", "حافظة حرارية", "تحفظ 12 ساعة", "750 مل"),
            T("زيت", "زيتونة", "زيت زيتون", "بكر ممتاز", "500 مل"),
        ),
        "tshirt" to listOf(
            T("فريق", "NOVIXA", "فريق واحد", "نحو هدف واحد", "10"),
            T("فعالية", "ملتقى", "ملتقى رواد الأعمال", "2027", ""),
            T("رياضي", "نادي الأبطال", "الأبطال", "بطولة الشتاء", "7"),
            T("تطوع", "أيادي", "متطوع", "العطاء يجمعنا", ""),
            T("مقهى", "بُن الديرة", "Coffee Crew", "بُن الديرة", ""),
            T("عائلي", "عائلة آل محمد", "ملتقى العائلة", "2027", ""),
        ),
        "tote" to listOf(
            T("طبيعي", "حقل", "من المزرعة إليك", "منتجات طبيعية 100%", ""),
            T("مكتبة", "كتاب", "اقرأ أكثر", "مكتبة الحي", ""),
            T("بيئة", "NOVIXA", "وداعًا للبلاستيك", "حقيبة صديقة للبيئة", ""),
            T("فعالية", "ملتقى", "ملتقى 2027", "هدية المشاركين", ""),
            T("أزياء", "روز", "روز", "أناقة كل يوم", ""),
            T("سوق", "التوفير", "تسوّق بذكاء", "سوبرماركت التوفير", ""),
        ),
        "notebook" to listOf(
            T("شركة", "NOVIXA", "دفتر الملاحظات", "أفكارك تستحق مكانًا", "2027"),
            T("مؤتمر", "ملتقى", "ملتقى 2027", "دفتر المشارك", "2027"),
            T("مدرسة", "مدارس الرواد", "دفتر الطالب", "تعلّم بشغف", "2027"),
            T("مخطط", "روز", "مخطط الأسبوع", "نظّمي يومك", "2027"),
            T("فاخر", "شركة الأفق", "المذكرات", "التنفيذية", "2027"),
            T("قهوة", "بُن الديرة", "يوميات قهوة", "مع كل فنجان فكرة", "2027"),
        ),
        "calendar" to listOf(
            T("شركة", "NOVIXA", "تقويم 2027", "كل عام وأنتم بخير", "2027"),
            T("فاخر", "شركة الأفق", "التقويم السنوي", "عام من الإنجاز", "2027"),
            T("مقهى", "بُن الديرة", "تقويم القهوة", "قهوة كل شهر", "2027"),
            T("طبيعة", "بستان", "مواسم الزراعة", "تقويم المزارع", "2027"),
            T("تعليم", "مدارس الرواد", "التقويم الدراسي", "العام الدراسي", "2027"),
            T("صحة", "عيادة الحياة", "تقويم الصحة", "صحتك كل يوم", "2027"),
        ),
    )

    /**
     * Exposes the palette rows unchanged. Position 0 is the display name and positions 1 to 3 are
     * primary, secondary and ink, the same layout `look` reads with `pal[1]` to `pal[3]`.
     */
    val palettes: List<List<String>> get() = Palettes
    /**
     * Pairs of pattern key and label. `Look.pattern` stores only the key (`first`).
     */
    val patterns get() = Patterns
    /**
     * Pairs of layout key and label. `look` writes only the key into `Look.layout`.
     */
    val layouts get() = Layouts
    /**
     * Pairs of font family name and label, in catalog order.
     */
    val fonts get() = Fonts

    // Shape keys with their Arabic labels.
    private val Shapes = listOf(
        "rect" to "مستطيل", "circle" to "دائرة", "star" to "نجمة",
        "burst" to "ختم", "badge" to "شارة", "ribbon" to "شريط",
        "arrow" to "سهم", "line" to "خط", "frame" to "إطار",
        "triangle" to "مثلث", "diamond" to "معيّن", "hexagon" to "سداسي",
        "heart" to "قلب", "bubble" to "فقاعة كلام", "shield" to "درع",
        "pill" to "كبسولة", "ring" to "حلقة", "check" to "علامة صح",
        "wave" to "موجة", "tag" to "بطاقة سعر", "corner" to "زاوية",
    )
    /**
     * Pairs of shape key and label, in catalog order. Nothing else in this object reads this list.
     */
    val shapes get() = Shapes

    /**
     * A ready-made sticker: its text, a shape `kind` string, and fill and text colours as hex
     * strings. Most `kind` values here also appear as keys in `Shapes`, but `"sticker"` does not.
     */
    data class Sticker(val text: String, val kind: String, val fill: String, val textColor: String)

    // Ready-made stickers: text, shape kind, fill and text color.
    private val Stickers = listOf(
        Sticker("جديد", "burst", "#E53935", "#FFFFFF"),
        Sticker("عرض خاص", "ribbon", "#C62828", "#FFFFFF"),
        Sticker("خصم 20%", "burst", "#F9A825", "#212121"),
        Sticker("حلال", "badge", "#2E7D32", "#FFFFFF"),
        Sticker("100% طبيعي", "badge", "#558B2F", "#FFFFFF"),
        Sticker("صنع في السعودية", "sticker", "#1B5E20", "#FFFFFF"),
        Sticker("بدون سكر", "sticker", "#0277BD", "#FFFFFF"),
        Sticker("♻ قابل للتدوير", "sticker", "#00897B", "#FFFFFF"),
        Sticker("★★★★★", "sticker", "#212121", "#FFD54F"),
        Sticker("هدية", "ribbon", "#AD1457", "#FFFFFF"),
        Sticker("الأكثر مبيعًا", "ribbon", "#3E2723", "#F5E6D3"),
        Sticker("فاخر", "badge", "#111111", "#D4AF37"),
        Sticker("عضوي", "badge", "#33691E", "#F1F8E9"),
        Sticker("مجانًا", "burst", "#6A1B9A", "#FFFFFF"),
        Sticker("محدود", "sticker", "#37474F", "#FFFFFF"),
        Sticker("للأطفال", "sticker", "#FF7043", "#FFFFFF"),
        Sticker("طازج", "badge", "#43A047", "#FFFFFF"),
        Sticker("صحي", "sticker", "#7CB342", "#FFFFFF"),
        Sticker("سعر مميز", "tag", "#D32F2F", "#FFFFFF"),
        Sticker("جديد كليًا", "ribbon", "#1565C0", "#FFFFFF"),
        Sticker("1 + 1 مجانًا", "burst", "#FF6F00", "#FFFFFF"),
        Sticker("توصيل مجاني", "pill", "#00838F", "#FFFFFF"),
        Sticker("ضمان سنة", "shield", "#283593", "#FFFFFF"),
        Sticker("منتج وطني", "badge", "#00695C", "#FFFFFF"),
        Sticker("نباتي", "badge", "#689F38", "#FFFFFF"),
        Sticker("خالٍ من الجلوتين", "sticker", "#8D6E63", "#FFFFFF"),
        Sticker("حار 🌶", "pill", "#BF360C", "#FFFFFF"),
        Sticker("محمّص طازج", "ribbon", "#4E342E", "#F5E6D3"),
        Sticker("يُحفظ مبردًا ❄", "sticker", "#0288D1", "#FFFFFF"),
        Sticker("صناعة يدوية", "badge", "#6D4C41", "#FFF8E1"),
        Sticker("إصدار محدود", "shield", "#212121", "#D4AF37"),
        Sticker("VIP", "badge", "#000000", "#D4AF37"),
        Sticker("✓ موثوق", "pill", "#2E7D32", "#FFFFFF"),
        Sticker("تخفيضات", "corner", "#E53935", "#FFFFFF"),
        Sticker("انتبه: قابل للكسر", "tag", "#F9A825", "#212121"),
    )
    /**
     * Returns the sticker catalog in its listed order.
     */
    val stickers get() = Stickers

    /**
     * A handling symbol. `key` is a short identifier, `glyph` is the character or word to draw,
     * and `title` is its display label.
     */
    data class Symbol(val key: String, val glyph: String, val title: String)

    /** Universal packaging symbols / handling icons. */
    private val Symbols = listOf(
        Symbol("recycle", "♻", "قابل لإعادة التدوير"),
        Symbol("keepdry", "☂", "يحفظ جافًا"),
        Symbol("upright", "⇈", "هذا الاتجاه للأعلى"),
        Symbol("fragile", "⚠", "قابل للكسر"),
        Symbol("foodsafe", "🍴", "آمن للأغذية"),
        Symbol("estimated", "℮", "الوزن الصافي التقديري"),
        Symbol("nolitter", "🗑", "ضعه في المكان المخصص"),
        Symbol("halal", "حلال", "حلال"),
        Symbol("nosun", "☀", "بعيدًا عن الشمس"),
        Symbol("cold", "❄", "يحفظ مبردًا"),
    )
    /**
     * Returns the symbol catalog in its listed order.
     */
    val symbols get() = Symbols

    /**
     * An unknown or misspelled kind yields an empty list rather than null. Callers such as `count`
     * and `look` then see zero themes instead of failing.
     */
    fun themes(kind: String): List<T> = Texts[kind].orEmpty()
    /**
     * Total template indexes for a kind: themes times `Variants`. For "carton", 6 themes × 12
     * gives 72, so valid indexes run from 0 to 71. An unknown kind gives 0.
     */
    fun count(kind: String): Int = themes(kind).size * Variants

    /**
     * Deterministic look for a template index. Variant 0 keeps the theme's base look with
     * the classic layout; the other variants pick a palette, pattern and layout from the
     * theme and variant numbers.
     */
    fun look(kind: String, index: Int): Look {
        // May be empty for an unknown kind. In that case the title lookups below use `getOrNull`
        // and end up as an empty string.
        val themes = themes(kind)
        // Integer division selects the theme. For example, index 25 with 12 variants gives theme
        // 2.
        val theme = index / Variants
        // The remainder selects the variant within that theme. Index 25 gives variant 1, and index
        // 24 gives variant 0.
        val variant = index % Variants
        // Variant 0 bypasses the palette, pattern and layout formulas. This makes the first
        // template of each theme its fixed base look.
        if (variant == 0) {
            // Base looks cycle every 6 themes. Theme 2 takes `Looks[2]`, which is blue with white
            // waves, and theme 7 would wrap around to `Looks[1]`. Each row holds primary,
            // secondary, ink and pattern key in that order.
            val l = Looks[theme % Looks.size]
            // The title is just the theme's title, with no palette suffix. The layout is always
            // "classic" for variant 0.
            return Look(themes.getOrNull(theme)?.title.orEmpty(), l[0], l[1], l[2], l[3], "classic", theme)
        }
        // Mixes theme and variant so that neighbouring indexes land on different palettes. Theme
        // 2, variant 1 gives (10 + 7) % 24 = 17, which is the charcoal row with primary `#37474F`.
        val pal = Palettes[(theme * 5 + variant * 7) % Palettes.size]
        // Theme 2, variant 1 gives (4 + 4) % 15 = 8, which is "rays". Only the key is kept. The
        // label stays in the list.
        val pat = Patterns[(theme * 2 + variant * 4) % Patterns.size].first
        // Theme 2, variant 1 gives (3 + 2) % 9 = 5, which is "left". Because variant is multiplied
        // by 3 and 9 is a multiple of 3, a given theme reaches only three of the nine layouts
        // across its variants.
        val lay = Layouts[(variant * 3 + theme) % Layouts.size].first
        // The title joins the theme title and the palette's display name with an em dash. If the
        // theme index is past the end of `themes`, the theme part is empty and the title starts
        // with the dash.
        val title = themes.getOrNull(theme)?.title.orEmpty() + " — " + pal[0]
        // The palette's three colours fill primary, secondary and ink in that order. The `theme`
        // number is passed through so that `apply` can find the sample texts.
        return Look(title, pal[1], pal[2], pal[3], pat, lay, theme)
    }

    /** Apply a template look (and optionally its sample texts) to a design's spec JSON. */
    fun apply(data: JSONObject, index: Int, withTexts: Boolean = true) {
        // A design with no "Kind" key is treated as "carton". The same default is used here and in
        // `structureOf`.
        val kind = data.optString("Kind", "carton")
        // The look is derived purely from kind and index, so the same index always yields the same
        // colours, pattern and layout.
        val l = look(kind, index)
        // Overwrites the colour, pattern and layout keys. "Template" records the source as
        // "kind:index", for example "carton:25". The index's meaning depends on the current order
        // of the catalog lists.
        data.put("Primary", l.primary).put("Secondary", l.secondary).put("Ink", l.ink)
            .put("Pattern", l.pattern).put("Layout", l.layout).put("Template", "$kind:$index")
        // When the theme number has no sample texts (unknown kind or an index beyond the theme
        // count), the look is still written but the method stops before touching any text fields.
        val t = themes(kind).getOrNull(l.theme) ?: return
        // With `withTexts` false, the existing Brand, Product, Subtitle and Size values are kept.
        // Only the visual style changes.
        if (withTexts) {
            // Copies the theme's sample texts into the design. The theme's `title` is not copied
            // here; it only feeds `Look.title`. An empty `size` (as in the bag themes) writes an
            // empty string over any existing Size.
            data.put("Brand", t.brand).put("Product", t.product).put("Subtitle", t.subtitle).put("Size", t.size)
        }
    }

    // ── Design elements ──

    val fieldKeys = listOf("brand", "product", "subtitle", "size", "back", "contact")

    /**
     * Returns the design's "Elements" array. If the array is missing, an empty one is created and
     * stored in `data` first, so anything the caller adds to the returned array is already part of
     * the design.
     */
    fun elements(data: JSONObject): JSONArray =
        data.optJSONArray("Elements") ?: JSONArray().also { data.put("Elements", it) }

    /**
     * Builds a new element as a standalone JSON object. It is not added to any design; a caller
     * must put it into `elements(data)` itself. The Id is a random UUID with the dashes removed
     * (32 hex characters). X and Y start at 0.5, Rotation at 0 and Opacity at 1. Mode starts as
     * "front", ImagePath, Face and Font start empty, and Bold starts true.
     */
    fun newElement(
        kind: String,
        text: String = "",
        fill: String = "#C96442",
        textColor: String = "#FFFFFF",
        size: Double = 0.30,
    ) = JSONObject()
        .put("Id", UUID.randomUUID().toString().replace("-", ""))
        .put("Kind", kind).put("Text", text).put("Fill", fill).put("TextColor", textColor)
        .put("ImagePath", "").put("X", 0.5).put("Y", 0.5).put("Size", size)
        .put("Rotation", 0.0).put("Opacity", 1.0)
        .put("Mode", "front").put("TextScale", 1.0).put("Face", "").put("Font", "").put("Bold", true)

    /** Whether the kind is a packaging kind. */
    fun isPackaging(kind: String) = kind in setOf("carton", "shipping", "pouch", "sachet")

    /** Kinds with a die-cut box template. */
    fun hasDieline(kind: String) = kind == "carton" || kind == "shipping"

    // ── Box structures ──

    data class Structure(val key: String, val title: String, val note: String, val steps: List<String>)

    /**
     * Box structure options, each with a key, a title, a short note and ordered assembly steps.
     * The keys are what a design's "Structure" value is matched against in `structureOf`.
     */
    private val Structures = listOf(
        Structure(
            "rte", "طي عكسي (RTE)",
            "لسان الغطاء من الخلف ولسان القاعدة من الأمام؛ الأكثر شيوعًا في علب المنتجات.",
            listOf(
                "اطوِ كل خطوط الطي مسبقًا على الآلة.",
                "الصق لسان اللصق على داخل الجانب الأخير لتكوين الأنبوب، وتُشحن العلب مسطحة.",
                "اثنِ أذني الغبار السفليتين ثم أدخل لسان القاعدة.",
                "عبّئ المنتج.",
                "اثنِ أذني الغبار العلويتين ثم أدخل لسان الغطاء.",
            ),
        ),
        Structure(
            "ste", "طي مستقيم (STE)",
            "لسانا الغطاء والقاعدة من اللوح نفسه؛ واجهة أمامية نظيفة بلا حواف.",
            listOf(
                "اطوِ خطوط الطي.",
                "الصق لسان اللصق لتكوين الأنبوب.",
                "اثنِ أذني الغبار السفليتين ثم أدخل لسان القاعدة الخلفي.",
                "عبّئ المنتج.",
                "أغلق الغطاء بلسانه الخلفي.",
            ),
        ),
        Structure(
            "crash", "قاعدة مقفلة تلقائيًا",
            "قاعدة تنقفل وحدها عند فتح العلبة؛ أسرع في خطوط التعبئة وتحمل وزنًا أكبر.",
            listOf(
                "اطوِ خطوط الطي.",
                "الصق لسان الجانب ونقاط لصق القاعدة الأربع، وتُشحن مسطحة.",
                "افتح العلبة فتنبسط القاعدة وتنقفل تلقائيًا.",
                "عبّئ المنتج.",
                "اثنِ أذني الغبار ثم أدخل لسان الغطاء.",
            ),
        ),
        Structure(
            "rsc", "كرتون مشقوق عادي (RSC)",
            "قلابات بنصف العرض تلتقي في المنتصف؛ المعيار في كراتين الشحن.",
            listOf(
                "الصق أو دبّس لسان التجميع.",
                "اثنِ القلابين الصغيرين للقاعدة ثم الكبيرين.",
                "اختم القاعدة بشريط لاصق على خط الالتقاء.",
                "عبّئ ثم أغلق القلابات العلوية بالطريقة نفسها واختمها.",
            ),
        ),
        Structure(
            "fol", "تراكب كامل (FOL)",
            "القلابات الكبيرة بعرض العلبة كله فتتراكب؛ قاعدة وغطاء مضاعفان للأحمال الثقيلة.",
            listOf(
                "الصق أو دبّس لسان التجميع.",
                "اثنِ القلابين الصغيرين ثم القلابين الكبيرين متراكبين.",
                "اختم بالشريط على الحافة.",
                "عبّئ وأغلق الغطاء بالطريقة نفسها.",
            ),
        ),
        Structure(
            "hsc", "نصف مشقوق بلا غطاء (HSC)",
            "قاعدة بقلابات ومن غير غطاء؛ يُغطى بغطاء منفصل أو يُستعمل صينية عرض.",
            listOf(
                "الصق أو دبّس لسان التجميع.",
                "اثنِ قلابات القاعدة واختمها.",
                "عبّئ وضع الغطاء المنفصل.",
            ),
        ),
    )
    /**
     * All six structures, regardless of kind.
     */
    val structures get() = Structures

    /** Structure options that apply to a packaging kind (shipping = RSC family, else retail flaps). */
    fun structures(kind: String): List<Structure> {
        // Only "shipping" gets the corrugated family. Every other kind gets the retail tuck-end
        // family, including non-packaging kinds and a missing kind.
        val keys = if (kind == "shipping") setOf("rsc", "fol", "hsc") else setOf("rte", "ste", "crash")
        // Filtering keeps the catalog order rather than the set's order, so the first entry is
        // "rte" for retail kinds and "rsc" for shipping. Both key sets match existing entries, so
        // the result is never empty.
        return Structures.filter { it.key in keys }
    }

    /** The design's chosen structure, or the first one allowed for its kind. */
    fun structureOf(data: JSONObject): Structure {
        // Uses the same "carton" default as `apply` when Kind is missing.
        val list = structures(data.optString("Kind", "carton"))
        // `optString` gives an empty string when "Structure" is absent, so nothing matches. A key
        // that belongs to the other family, such as "rsc" on a carton, also falls back. In both
        // cases the first allowed structure is returned. `first()` cannot throw here because
        // `structures` always returns three entries.
        return list.firstOrNull { it.key == data.optString("Structure") } ?: list.first()
    }

    /** The per-field style object (scale + offsets), creating it if missing. */
    fun style(data: JSONObject, field: String): JSONObject {
        // Creates and stores an empty "TextStyles" map when it is missing. Calling `style`, even
        // just to read, therefore changes the design.
        val map = data.optJSONObject("TextStyles") ?: JSONObject().also { data.put("TextStyles", it) }
        // A field seen for the first time gets Scale 1.0 and zero offsets, and that object is
        // stored under the field name. Later edits to the returned object write straight into the
        // design. `fieldScale` and `fieldBold` read without creating anything.
        return map.optJSONObject(field)
            ?: JSONObject().put("Scale", 1.0).put("OffsetX", 0.0).put("OffsetY", 0.0).also { map.put(field, it) }
    }

    /** A field's text scale multiplier (1.0 = default). */
    fun fieldScale(data: JSONObject, field: String): Double =
        data.optJSONObject("TextStyles")?.optJSONObject(field)?.optDouble("Scale", 1.0)
            ?.takeIf { !it.isNaN() && it > 0.0 } ?: 1.0

    /** A field style's bold flag, or the caller's fallback when never set. */
    fun fieldBold(data: JSONObject, field: String, fallback: Boolean): Boolean {
        // A missing "TextStyles" map or a missing field entry returns the caller's fallback.
        // Nothing is created in this case.
        val s = data.optJSONObject("TextStyles")?.optJSONObject(field) ?: return fallback
        // A key that is absent or holds JSON null means "never set" and yields the fallback. A
        // stored true or false overrides it, so a field can be explicitly un-bolded even when the
        // fallback is true.
        return if (s.has("Bold") && !s.isNull("Bold")) s.optBoolean("Bold", fallback) else fallback
    }
}
