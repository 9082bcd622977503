/*
 * A singleton holds a fixed catalogue of imaging and diagnostic modalities. Each entry carries
 * descriptive text, typical uses, preparation and safety notes, and a list of named exams.
 * Alongside it sit code-to-label pairs that feed choice lists for orders, devices, maintenance and
 * patients. Records are matched by modality code. Two helpers read a SyncedRecord: one estimates
 * effective dose from the DLP, DAP or injected activity field chosen by modality, and one derives
 * a patient's age in whole years from a birth date. Nothing here changes after creation, though
 * the computed choice lists are rebuilt on each access.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import java.time.Period

/**
 * كتالوج الأشعة والتصوير
 */
object MedicalCatalog {

    /**
     * The first argument of each entry is the code that modality(), the choice lists and
     * effectiveDose match against. The list order is the order shown in the dropdowns. The fifth
     * argument is true for exactly the entries whose dose text is not "0": DX, DXA, CT, CTA, XA,
     * NM, MG and PX.
     */
    val modalities: List<MedModality> = listOf(
        MedModality("DX", "الأشعة السينية", "العظام والهيكل العظمي", "إشعاع سيني",
            true, "≈0.001 للأطراف • ≈0.1 للصدر • ≈1.5 للعمود القطني", "دقائق",
            "حزمة أشعة سينية تعبر الجسم إلى مستشعر رقمي؛ العظم يمتصها فيظهر أبيض، والأنسجة الرخوة رمادية، والهواء أسود.",
            listOf("الكسور وتحديد نوعها ومكانها", "خلع المفاصل وتشوهات العمود الفقري", "الصدر: الالتهاب والسوائل وتضخم القلب"),
            "سريع ومنخفض التكلفة ومتوفر في كل مركز.", "صورة ثنائية الأبعاد لا تُظهر الأربطة والغضاريف والأنسجة الرخوة بوضوح.",
            "نزع المعادن والحلي من منطقة الفحص.", "التحقق من الحمل للنساء في سن الإنجاب، وتقليل الجرعة للأطفال، وتغطية الأعضاء الحساسة.",
            listOf("الصدر PA", "الصدر جانبي", "اليد", "الرسغ", "الكوع", "الكتف", "الركبة", "الكاحل", "القدم", "الحوض", "العمود العنقي", "العمود القطني", "البطن")),

        MedModality("DXA", "قياس كثافة العظام DEXA", "العظام والهيكل العظمي", "أشعة سينية ثنائية الطاقة بجرعة منخفضة جدًا", true,
            "≈0.001", "10–20 دقيقة",
            "أشعة سينية بطاقتين تقيس محتوى الكالسيوم والمعادن في العمود القطني وعنق الفخذ، وتعطي قيمتي T وZ.",
            listOf("تشخيص هشاشة العظام ونقص الكتلة العظمية", "تقدير خطر الكسور مستقبلًا", "متابعة فعالية علاج الهشاشة"),
            "يكشف ضعف العظم قبل وقوع الكسر، بجرعة ضئيلة جدًا.",
            "لا يصلح لتشخيص الكسور الحادة.",
            "إيقاف مكملات الكالسيوم 24 ساعة قبل الفحص، وتجنب فحص باريوم أو طب نووي في الأسبوع السابق.",
            "التحقق من الحمل.", listOf("العمود القطني والورك", "الساعد", "كامل الجسم")),

        MedModality("CT", "التصوير المقطعي المحوسب", "الأعضاء والأنسجة الداخلية", "إشعاع سيني مع معالجة حاسوبية", true,
            "≈2 للرأس • ≈6 للصدر • ≈1.5 للصدر منخفض الجرعة • ≈10 للبطن والحوض",
            "ثوانٍ إلى دقائق", "أنبوب الأشعة والمستشعرات يدوران حلزونيًا حول المريض، ويبني الحاسوب شرائح عرضية وطولية ونماذج ثلاثية الأبعاد.",
            listOf("الكسور المعقدة: الجمجمة والحوض والعمود الفقري", "الطوارئ والحوادث: النزيف الداخلي وإصابات الأعضاء", "الأورام: الحجم والموقع والانتشار", "حصوات الكلى والجلطات الرئوية"),
            "فائق السرعة ودقيق في العظام والنزيف والأعضاء.", "جرعة إشعاعية أعلى من الأشعة العادية.",
            "صيام 4 ساعات عند استخدام الصبغة، وشرب الصبغة الفموية لفحوص البطن عند الطلب.", "الصبغة اليودية: وظائف الكلى (eGFR) والحساسية والميتفورمين. التحقق من الحمل. تسجيل CTDIvol وDLP لكل فحص.",
            listOf("الرأس بدون صبغة", "الرأس بالصبغة", "الصدر", "الصدر منخفض الجرعة", "البطن والحوض", "حصوات المسالك KUB", "العمود الفقري", "الجيوب الأنفية", "الجلطة الرئوية CTPA", "الطوارئ — الإصابات المتعددة")),

        MedModality("MR", "الرنين المغناطيسي", "الأعضاء والأنسجة الداخلية", "مجال مغناطيسي وموجات راديو", false,
            "0", "15–45 دقيقة",
            "مجال مغناطيسي قوي وموجات راديوية تؤثر في ذرات الهيدروجين في ماء الأنسجة، وتُحوَّل الإشارات المرتدة إلى صور عالية التباين.",
            listOf("الدماغ والحبل الشوكي: الجلطات والتصلب اللويحي والانزلاق الغضروفي", "المفاصل والأربطة والغضاريف", "العضلات والأوتار وأورام الأنسجة الرخوة"),
            "بلا إشعاع، وأوضح تفاصيل الأنسجة الرخوة والأعصاب.", "مدة أطول، ويتطلب خلو الجسم من المعادن المغناطيسية وبعض الأجهزة المزروعة.",
            "نزع كل المعادن، واستبيان السلامة المغناطيسية، والصيام عند استخدام الصبغة.", "منظمات ضربات القلب وزراعات القوقعة والشظايا المعدنية قبل الدخول إلى المنطقة الرابعة. صبغة الجادولينيوم: وظائف الكلى.",
            listOf("الدماغ", "الدماغ بالصبغة", "العمود العنقي", "العمود القطني", "الركبة", "الكتف", "الحوض", "البطن", "القلب")),

        MedModality("US", "الموجات فوق الصوتية", "الأعضاء والأنسجة الداخلية", "موجات صوتية عالية التردد", false,
            "0", "15–30 دقيقة",
            "مسبار يرسل موجات صوتية تنعكس عن حدود الأعضاء، فتتحول فورًا إلى صورة حية متحركة.",
            listOf("متابعة الحمل ونمو الجنين", "الكبد والمرارة والكلى والطحال والبنكرياس والمثانة", "الغدة الدرقية والأنسجة السطحية", "توجيه الخزعات وسحب السوائل"),
            "آمن تمامًا وفوري وبلا ألم.", "لا تخترق الموجات العظم الكثيف والغازات المعوية جيدًا.",
            "صيام 6 ساعات لفحص البطن العلوي، ومثانة ممتلئة لفحص الحوض.", "لا إشعاع.",
            listOf("البطن كامل", "الحوض", "الحمل", "الغدة الدرقية", "الكلى والمسالك", "الثدي", "الأنسجة السطحية", "خزعة موجهة")),

        MedModality("DOP", "الدوبلر الملون", "الأوعية الدموية", "موجات صوتية (تأثير دوبلر)", false,
            "0", "20–40 دقيقة",
            "يقيس تغير تردد الموجات المرتدة عن كريات الدم المتحركة، فيُظهر اتجاه الجريان وسرعته بالأحمر والأزرق.",
            listOf("جلطات الأوردة العميقة DVT", "تضيق الشرايين السباتية وشرايين الأطراف", "دوالي الساقين"),
            "يرى حركة الدم حيًا بلا إشعاع.", "يعتمد على خبرة الفاحص.",
            "لا تحضير غالبًا.", "لا إشعاع.",
            listOf("أوردة الساقين", "شرايين الساقين", "الشرايين السباتية", "الدوالي", "الكلى")),

        MedModality("CTA", "تصوير الأوعية المقطعي والرنين CTA/MRA", "الأوعية الدموية", "أشعة مقطعية أو رنين مع صبغة", true,
            "≈8–12 لشرايين القلب",
            "دقائق", "صبغة في الوريد تجعل الدم داخل الشرايين يضيء أثناء التصوير المقطعي السريع أو الرنين.",
            listOf("خريطة ثلاثية الأبعاد لشرايين القلب والدماغ والأورطي والأطراف", "التمددات الشريانية والانسدادات والتشوهات الوعائية دون قسطرة"),
            "دقيق وغير تداخلي.", "يحتاج صبغة؛ CTA فيه إشعاع.",
            "صيام 4 ساعات، وضبط نبض القلب لفحوص الشرايين التاجية.", "وظائف الكلى والحساسية للصبغة؛ التحقق من الحمل في CTA.",
            listOf("الشرايين التاجية", "شرايين الدماغ", "الأورطي", "شرايين الأطراف", "شرايين الكلى")),

        MedModality("XA", "القسطرة والتصوير الوعائي", "الأوعية الدموية", "أشعة سينية حية (تنظير)", true,
            "≈5–15 حسب المدة والإجراء", "30–90 دقيقة",
            "أشعة سينية مستمرة كالفيديو الحي، وقسطرة رفيعة في الشريان تحقن صبغة لمتابعة مسار الدم لحظة بلحظة.",
            listOf("تشخيص انسدادات شرايين القلب والدماغ والأطراف", "العلاج في الجلسة نفسها: البالون والدعامات وإيقاف النزيف"),
            "تشخيص وعلاج معًا.", "إجراء تداخلي؛ جرعة إشعاعية تزيد بطول الإجراء.",
            "صيام 6 ساعات، وتحاليل الدم والتخثر، وموافقة خطية.", "إقرار موافقة، ووظائف الكلى، والحساسية، وتسجيل DAP وزمن التنظير.",
            listOf("قسطرة تشخيصية للقلب", "قسطرة علاجية ودعامة", "قسطرة الدماغ", "قسطرة الأطراف", "إيقاف نزيف")),

        MedModality("VF", "كاشف الأوردة بالأشعة تحت الحمراء", "الأوعية الدموية", "أشعة تحت حمراء قريبة", false,
            "0", "لحظي",
            "ضوء تحت أحمر قريب يمتصه الهيموغلوبين وتعكسه الأنسجة، فيُعرض مسار الأوردة السطحية على الجلد.",
            listOf("سحب الدم وتركيب الكانيولا للأطفال وكبار السن ومرضى الأورام"),
            "آمن تمامًا وسريع.", "للأوردة السطحية فقط.",
            "لا تحضير.", "ضوء غير مؤين.",
            listOf("تحديد وريد لسحب الدم", "تركيب كانيولا")),

        MedModality("NM", "الطب النووي PET / SPECT", "الطب النووي والوظائف الحيوية", "مواد تتبع مشعة", true,
            "≈25 لـ PET-CT • ≈10 لتروية القلب",
            "1–4 ساعات", "مادة تتبع مشعة مرتبطة بجزيء حيوي (كالجلوكوز) ويلتقط الجهاز إشعاعها من داخل الجسم لتقييم النشاط الخلوي.",
            listOf("تشخيص الأورام ونشاطها واستجابتها للعلاج", "حيوية عضلة القلب وترويتها", "الصرع وأمراض الذاكرة"),
            "يُظهر الوظيفة لا الشكل فقط، ويكشف الانتشار المبكر.", "إشعاع داخلي، وتحضير وانتظار طويلان.",
            "صيام 6 ساعات وضبط سكر الدم لفحص FDG، والراحة قبل الحقن.", "التحقق من الحمل والرضاعة، وتسجيل النشاط المحقون (MBq)، وإرشاد المريض بعد الفحص.",
            listOf("PET-CT للأورام FDG", "تروية القلب SPECT", "مسح العظام", "الغدة الدرقية", "الكلى")),

        MedModality("ECG", "التخطيط الكهربائي ECG / EEG / EMG", "الطب النووي والوظائف الحيوية", "قياس الإشارات الكهربائية", false,
            "0", "10–60 دقيقة",
            "أقطاب سطحية أو دقيقة تلتقط النشاط الكهربائي للقلب والدماغ والعضلات والأعصاب.",
            listOf("ECG: نظم القلب والجلطات واضطرابات التوصيل", "EEG: الصرع واضطرابات النوم", "EMG/NCS: سرعة التوصيل العصبي وانضغاط الأعصاب"),
            "بلا إشعاع، وسريع.", "يقيس الوظيفة الكهربائية لا الشكل.",
            "جلد نظيف بلا كريمات، ونوم أقل في الليلة السابقة لـ EEG عند الطلب.", "لا إشعاع.",
            listOf("تخطيط القلب 12 قطب", "هولتر 24 ساعة", "اختبار الجهد", "تخطيط الدماغ", "تخطيط العضلات والأعصاب")),

        MedModality("MG", "تصوير الثدي الشعاعي (الماموجرام)", "العظام والهيكل العظمي", "أشعة سينية منخفضة الطاقة", true,
            "≈0.4", "15–20 دقيقة",
            "أشعة سينية منخفضة الطاقة مع ضغط الثدي، ثنائية أو ثلاثية الأبعاد (Tomosynthesis).",
            listOf("الكشف المبكر عن سرطان الثدي", "تقييم الكتل والتكلسات"),
            "الفحص المرجعي للكشف المبكر.", "الثدي الكثيف يقلل الحساسية.",
            "بلا مزيل عرق أو بودرة يوم الفحص.", "التحقق من الحمل؛ التقرير بنظام BI-RADS.",
            listOf("ماموجرام كشفي", "ماموجرام تشخيصي", "توموسينثيسيس")),

        MedModality("ECHO", "إيكو القلب", "الطب النووي والوظائف الحيوية", "موجات صوتية", false,
            "0", "30–45 دقيقة",
            "موجات فوق صوتية للقلب تُظهر حجراته وصماماته وقوة ضخه (الكسر القذفي) وتدفق الدم.",
            listOf("قوة عضلة القلب والكسر القذفي", "أمراض الصمامات", "العيوب الخلقية"),
            "آمن وفوري.", "قد يحتاج مسبارًا عبر المريء لصور أدق.",
            "لا تحضير للفحص عبر الصدر؛ صيام 6 ساعات للفحص عبر المريء.", "لا إشعاع.",
            listOf("إيكو عبر الصدر", "إيكو عبر المريء", "إيكو الجهد")),

        MedModality("PX", "أشعة الأسنان البانورامية والمقطعية المخروطية CBCT", "العظام والهيكل العظمي", "إشعاع سيني", true,
            "≈0.01 للبانورامية • 0.02–0.2 للمخروطية", "دقائق",
            "صورة بانورامية للفكين، أو مقطعية مخروطية ثلاثية الأبعاد للأسنان والعظم.",
            listOf("زراعة الأسنان وتقييم العظم", "الأسنان المطمورة والقنوات"),
            "جرعة منخفضة.", "محدود للفكين.",
            "نزع المعادن من الرأس.", "التحقق من الحمل، وواقي الغدة الدرقية.",
            listOf("بانورامية", "مقطعية مخروطية CBCT"))
    )

    /**
     * Returns the first entry whose code equals the argument. The codes in the list are distinct,
     * so at most one can match. The comparison is case-sensitive, so "ct" or the extra "WS" device
     * code gives null.
     */
    fun modality(code: String): MedModality? = modalities.firstOrNull { it.code == code }

    // ---- قوائم منسدلة ----
    val modalityChoices: List<Pair<String, String>>
        get() = modalities.map { it.code to "${it.name} (${it.code})" }

    /**
     * Rebuilt on every read from modalityChoices, with a workstation option appended last. "WS"
     * has no catalogue entry, so callers passing a device kind to modality() must handle null.
     */
    val deviceKinds: List<Pair<String, String>>
        get() = modalityChoices + ("WS" to "محطة عرض وتشخيص (WS)")

    /**
     * In every pair list here, the first value is the stored key and the second is the label shown
     * to the user.
     */
    val priorities = listOf("routine" to "روتيني", "urgent" to "عاجل", "stat" to "طارئ STAT")
    /**
     * The keys follow the order's life from request through scheduling, arrival, scanning,
     * completion, reporting and sign-off, with cancellation last. Code that compares states should
     * use these exact lowercase keys.
     */
    val orderStates = listOf(
        "requested" to "مطلوب", "scheduled" to "مجدول", "arrived" to "وصل المريض",
        "inprogress" to "قيد الفحص", "completed" to "مكتمل", "reported" to "مُقرَّر",
        "signed" to "معتمد", "cancelled" to "ملغى")
    /**
     * Holds the orderStates keys from "inprogress" onward, leaving out "requested", "scheduled",
     * "arrived" and "cancelled". It is a Set so membership checks are direct.
     */
    val examStates = setOf("inprogress", "completed", "reported", "signed")
    /**
     * These eight keys are exactly the keys of CtK. For any region chosen from this list,
     * effectiveDose finds a specific CT factor, and the 0.015 fallback applies only to blank or
     * unlisted regions.
     */
    val regions = listOf("head" to "الرأس", "neck" to "الرقبة", "chest" to "الصدر",
        "abdomen" to "البطن والحوض", "spine" to "العمود الفقري", "limbs" to "الأطراف",
        "heart" to "القلب", "body" to "كامل الجسم")
    /**
     * The first entry has an empty key, so a record with no contrast value stored maps to the
     * no-contrast label.
     */
    val contrastAgents = listOf("" to "بلا صبغة", "iodine" to "يودية",
        "gadolinium" to "جادولينيوم", "barium" to "باريوم", "tracer" to "مادة تتبع مشعة")
    /**
     * Only two keys, "M" and "F". Any other stored value has no label in this list.
     */
    val genders = listOf("M" to "ذكر", "F" to "أنثى")
    /**
     * As with contrastAgents, the empty key pairs with the unspecified label. The other keys are
     * written the same as their labels.
     */
    val bloodTypes = listOf("" to "غير محدد", "A+" to "A+", "A-" to "A-", "B+" to "B+",
        "B-" to "B-", "AB+" to "AB+", "AB-" to "AB-", "O+" to "O+", "O-" to "O-")
    /**
     * Device status keys. "retired" is kept separate from "down", so the two are listed as
     * distinct states.
     */
    val deviceStates = listOf("working" to "يعمل", "maintenance" to "تحت الصيانة",
        "down" to "متوقف", "retired" to "خارج الخدمة")
    /**
     * Kinds of maintenance entry. The "qa" and "radiation" keys sit beside routine service and
     * repair in one list.
     */
    val maintenanceKinds = listOf("preventive" to "صيانة وقائية", "repair" to "إصلاح عطل",
        "calibration" to "معايرة", "qa" to "اختبار جودة QA", "radiation" to "فحص إشعاعي ورقابي")
    /**
     * Outcome keys for a maintenance entry. "followup" lies between a pass and a fail.
     */
    val maintenanceResults = listOf("pass" to "ناجح", "followup" to "يحتاج متابعة", "fail" to "فشل")

    // ---- حاسبة جرعة التأثير ----
    // معامل تحويل DLP إلى جرعة تأثير للفحص المقطعي حسب المنطقة
    val CtK = mapOf("head" to 0.0021, "neck" to 0.0059, "chest" to 0.014,
        "abdomen" to 0.015, "spine" to 0.015, "limbs" to 0.0008, "heart" to 0.014, "body" to 0.015)

    /**
     * Returns null when the modality is not one of the handled codes or the needed measurement is
     * not positive. That covers MR, US, DOP, VF, ECG, ECHO and DXA in every case. Otherwise the
     * branch for the modality multiplies its measured value by a fixed factor. The when branches
     * are tested in order and the first true one decides.
     */
    fun effectiveDose(order: SyncedRecord): Double? {
        val mod = order["Modality"]
        return when {
            // CT and CTA use DLP times the region factor from CtK. For example, a chest scan with
            // DLP 500 gives 500 × 0.014 = 7.0, a head scan with the same DLP gives 1.05, and a
            // blank region falls back to 0.015, giving 7.5. DLP is read twice, once for the check
            // and once for the product.
            mod in setOf("CT", "CTA") && order.number("DLP") > 0 ->
                order.number("DLP") * (CtK[order["BodyRegion"]] ?: 0.015)
            // All four projection and fluoroscopy codes share one flat factor, whatever the body
            // region. A DAP of 10 gives 2.0, and a DAP of 0 skips this branch, so the result is
            // null.
            mod in setOf("XA", "DX", "MG", "PX") && order.number("DAP") > 0 ->
                order.number("DAP") * 0.2
            // Activity is the injected amount recorded for nuclear medicine (MBq in the
            // catalogue's NM notes). The factor is 0.019 if the exam name contains "PET" or "FDG"
            // in any letter case, and 0.008 otherwise. For example, 370 gives 7.03 for an FDG
            // study and 2.96 for a bone scan.
            mod == "NM" && order.number("Activity") > 0 ->
                order.number("Activity") * (if (order["Exam"].contains("PET", true) ||
                    order["Exam"].contains("FDG", true)) 0.019 else 0.008)
            else -> null
        }
    }

    /**
     * A null patient, a missing BirthDate, or text that is not an ISO yyyy-MM-dd date all give
     * null, because runCatching turns parse errors into null. take(10) keeps only the date part,
     * so a stored timestamp that starts with such a date still parses. Period.between counts
     * completed years up to today's date in the system default zone. A birth date after today
     * gives a negative or zero age rather than null.
     */
    fun ageOf(patient: SyncedRecord?): Int? = patient?.get("BirthDate")?.take(10)
        ?.let { runCatching { Period.between(LocalDate.parse(it),
            LocalDate.now()).years }.getOrNull() }
}
