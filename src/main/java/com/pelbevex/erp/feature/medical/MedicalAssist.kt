/*
 * Provides deterministic and AI-assisted helpers for medical reporting. It holds static tables of
 * normal-study radiology templates, BI-RADS categories, a regex glossary of reporting terms and
 * lab-test meanings, plus functions built on them. templatesFor filters the templates by an
 * order's modality and ranks them by body region. glossaryExplanation and labExplanation build
 * patient-facing Arabic notes from the glossary, from LabMeaning and from a record's own fields,
 * with no network call. The prompt builders produce text for askMedicalAssistant, which sends it
 * to the AI gateway and collapses every kind of failure into null. All tables are immutable
 * top-level values that these functions share.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.SyncedRecord

/**
 * askMedicalAssistant searches replies for this substring, and any reply that contains it anywhere
 * counts as a failure and becomes null.
 */
private const val EngineDown = "تعذر الوصول إلى محرك"

/** Radiology report building blocks: normal findings in standard phrasing, per modality and region. */
val ReportTemplates: List<ReportTemplate> = listOf(
    // Plain radiography
    ReportTemplate(setOf("DX"), setOf("chest"), "صدر طبيعي",
        "The trachea is central. The cardiomediastinal silhouette is within normal limits. Both lungs " +
        "are clear with no focal consolidation, mass or pneumothorax. No pleural effusion; the " +
        "costophrenic angles are sharp. The visualized bones and soft tissues are unremarkable.",
        "No acute cardiopulmonary abnormality."),
    ReportTemplate(setOf("DX"), setOf("limbs"), "طرف طبيعي",
        "No fracture or dislocation. Normal alignment and bone density. Joint spaces are preserved. " +
        "Soft tissues are unremarkable.",
        "No acute bony abnormality."),
    ReportTemplate(setOf("DX"), setOf("spine"), "عمود فقري طبيعي",
        "Normal vertebral alignment and vertebral body heights. Disc spaces are preserved. No " +
        "fracture, spondylolisthesis or destructive lesion. Paravertebral soft tissues are unremarkable.",
        "Normal spine radiographs."),
    // CT
    ReportTemplate(setOf("CT"), setOf("head"), "مقطعية دماغ طبيعية",
        "No intracranial haemorrhage, mass effect or midline shift. Grey–white matter differentiation " +
        "is preserved. The ventricles and sulci are normal for age. The basal cisterns are patent. No " +
        "calvarial fracture. The visualized paranasal sinuses and mastoid air cells are clear.",
        "No acute intracranial abnormality."),
    ReportTemplate(setOf("CT", "CTA"), setOf("chest"), "مقطعية صدر طبيعية",
        "No pulmonary nodule, mass or consolidation. The central airways are patent. No pleural or " +
        "pericardial effusion. No mediastinal, hilar or axillary lymphadenopathy. The heart size is " +
        "normal. The visualized upper abdomen and bones are unremarkable.",
        "No significant abnormality in the chest."),
    ReportTemplate(setOf("CT"), setOf("abdomen"), "مقطعية بطن وحوض طبيعية",
        "The liver, gallbladder, pancreas, spleen and adrenal glands are unremarkable. Both kidneys " +
        "enhance symmetrically with no hydronephrosis or calculi. The bowel is of normal calibre. No " +
        "free fluid or free air. No lymphadenopathy. The urinary bladder is unremarkable. No " +
        "aggressive bony lesion.",
        "No acute abnormality in the abdomen and pelvis."),
    // Ultrasound
    ReportTemplate(setOf("US"), setOf("abdomen"), "سونار بطن طبيعي",
        "The liver is normal in size with homogeneous echotexture and no focal lesion. The gallbladder " +
        "is well distended with no stones or wall thickening; the common bile duct is not dilated. The " +
        "pancreas and spleen are unremarkable. Both kidneys are normal in size and echogenicity with " +
        "preserved corticomedullary differentiation, no hydronephrosis or calculi. The urinary bladder " +
        "is unremarkable. No free fluid.",
        "Normal abdominal ultrasound."),
    ReportTemplate(setOf("US"), setOf("abdomen", "body"), "سونار حوض (أنثى)",
        "The uterus is anteverted and normal in size (__ × __ × __ cm) with homogeneous myometrium. " +
        "The endometrium measures __ mm. Both ovaries are normal in size and appearance. No adnexal " +
        "mass. No free fluid in the pouch of Douglas.",
        "Normal pelvic ultrasound."),
    ReportTemplate(setOf("US"), setOf("abdomen", "body"), "سونار حمل",
        "Single live intrauterine pregnancy. Fetal cardiac activity is present (FHR __ bpm). Biometry: " +
        "BPD __ mm, HC __ mm, AC __ mm, FL __ mm, corresponding to __ weeks __ days. Estimated fetal " +
        "weight __ g. The placenta is __ and not low lying. Amniotic fluid is adequate (AFI __ cm).",
        "Single live intrauterine pregnancy of about __ weeks __ days."),
    ReportTemplate(setOf("US"), setOf("neck"), "سونار غدة درقية",
        "The right lobe measures __ cm and the left lobe __ cm; the isthmus __ mm. Homogeneous " +
        "echotexture with normal vascularity. No focal nodule. No cervical lymphadenopathy.",
        "Normal thyroid ultrasound (no nodule for ACR TI-RADS scoring)."),
    ReportTemplate(setOf("DOP", "US"), setOf("limbs"), "دوبلر أوردة الساق",
        "The common femoral, femoral, popliteal and calf veins are fully compressible with normal " +
        "phasic flow and augmentation. No intraluminal thrombus.",
        "No sonographic evidence of deep vein thrombosis."),
    // MRI and mammography
    ReportTemplate(setOf("MR"), setOf("head"), "رنين دماغ طبيعي",
        "No restricted diffusion to suggest acute infarction. No haemorrhage, mass or abnormal " +
        "enhancement. The ventricles and sulci are normal for age. Normal flow voids in the major " +
        "vessels. The posterior fossa and craniocervical junction are unremarkable.",
        "Normal MRI of the brain."),
    ReportTemplate(setOf("MR"), setOf("spine"), "رنين قطني",
        "Normal lumbar lordosis and alignment. Vertebral body heights and marrow signal are " +
        "preserved. The conus ends at L1. L4–L5: __. L5–S1: __. No significant canal or foraminal " +
        "stenosis at the other levels.",
        "__"),
    ReportTemplate(setOf("MG"), setOf("chest", "body"), "ماموجرام سلبي",
        "Breast composition: ACR category __. No suspicious mass, architectural distortion or " +
        "suspicious calcifications. The skin and nipples are normal. No suspicious axillary lymph nodes.",
        "BI-RADS 1: Negative. Routine screening."),
    // Cardiology
    ReportTemplate(setOf("ECHO"), setOf("heart"), "إيكو طبيعي",
        "Normal left ventricular size and wall thickness with normal systolic function, ejection " +
        "fraction __%. No regional wall motion abnormality. Normal diastolic function. The right " +
        "heart is normal. The valves are structurally normal without significant stenosis or " +
        "regurgitation. No pericardial effusion.",
        "Normal echocardiogram."),
    ReportTemplate(setOf("ECG"), setOf("heart"), "تخطيط طبيعي",
        "Sinus rhythm at __ bpm. Normal axis. PR __ ms, QRS __ ms, QTc __ ms. No ST-segment or " +
        "T-wave abnormality. No pathological Q waves.",
        "Normal ECG."),
    // Dental
    ReportTemplate(setOf("PX"), setOf("head"), "بانوراما أسنان",
        "Both temporomandibular joints are symmetric. The maxillary sinuses are clear. Teeth present: " +
        "__. Caries: __. Restorations: __. No periapical radiolucency. Alveolar bone levels are " +
        "within normal limits. No cystic or destructive lesion of the jaws.",
        "__"),
)

/** ACR BI-RADS categories (breast), each with a plain-Arabic meaning. */
val BiRads: List<Pair<String, Pair<String, String>>> = listOf(
    "0" to ("Incomplete — needs additional imaging evaluation." to "يحتاج صورًا إضافية للحكم"),
    "1" to ("Negative. Routine screening." to "سليم؛ الفحص الدوري"),
    "2" to ("Benign finding. Routine screening." to "تغير حميد؛ الفحص الدوري"),
    "3" to ("Probably benign. Short-interval (6-month) follow-up." to "غالبًا حميد؛ متابعة بعد 6 أشهر"),
    "4" to ("Suspicious abnormality. Tissue diagnosis (biopsy) recommended." to "مشتبه؛ تُنصح الخزعة"),
    "5" to ("Highly suggestive of malignancy. Biopsy and appropriate action." to "احتمال كبير لورم؛ خزعة وإجراء"),
    "6" to ("Known biopsy-proven malignancy. Appropriate action." to "ورم مثبت بالخزعة"),
)

/** Plain-Arabic meaning of radiology/medical reporting terms, matched by regex. */
val Glossary: List<Pair<Regex, String>> = listOf(
    "unremarkable|within normal limits|no acute|normal study" to "طبيعي، لا يوجد ما يلفت النظر",
    "consolidation" to "منطقة في الرئة امتلأت بسوائل أو التهاب بدل الهواء (كما في الالتهاب الرئوي)",
    "pleural effusion|effusion" to "تجمع سوائل حول العضو (مثل الرئة أو القلب)",
    "pneumothorax" to "هواء بين الرئة وجدار الصدر قد يضغط على الرئة",
    "atelectasis" to "انكماش جزء صغير من الرئة",
    "opacity|opacities|infiltrate" to "ظل أو منطقة أكثر بياضًا في الصورة تحتاج تفسيرًا من الطبيب",
    "cardiomegaly" to "تضخم في حجم القلب",
    "nodule" to "عقدة صغيرة؛ أغلبها حميد وقد يحتاج متابعة",
    "mass" to "كتلة؛ تحتاج تقييمًا إضافيًا لمعرفة طبيعتها",
    "lesion" to "منطقة مختلفة عن النسيج الطبيعي؛ كلمة عامة لا تعني بالضرورة شيئًا خطيرًا",
    "cyst" to "كيس يحتوي سائلًا، غالبًا حميد",
    "calcul|stone" to "حصوة",
    "hydronephrosis" to "انتفاخ في الكلية بسبب تجمع البول",
    "fracture" to "كسر في العظم",
    "dislocation" to "خلع في المفصل",
    "degenerative|spondylosis|osteophyte" to "تغيرات تآكل وخشونة مع العمر",
    "disc bulge|protrusion|herniation|prolapse" to "بروز أو انزلاق في الغضاريف بين الفقرات",
    "stenosis" to "تضيق (في قناة أو وعاء)",
    "edema|oedema" to "تورم بسبب تجمع السوائل",
    "haemorrhage|hemorrhage|bleed" to "نزيف",
    "infarct|ischemi|ischaemi" to "نقص تروية أو جلطة أصابت نسيجًا",
    "atrophy" to "ضمور أو صغر في الحجم",
    // body organs & US-specific
    "hepatomegaly" to "تضخم الكبد",
    "splenomegaly" to "تضخم الطحال",
    "fatty liver|steatosis|fatty infiltration" to "دهون على الكبد",
    "cholelithiasis|gallstone" to "حصوات في المرارة",
    "cirrhosis" to "تليف الكبد",
    "ascites" to "تجمع سوائل في البطن",
    "lymphadenopathy|enlarged lymph node" to "تضخم في الغدد الليمفاوية",
    "benign" to "حميد (غير سرطاني)",
    "malignan" to "خبيث (يحتاج متابعة عاجلة مع الطبيب)",
    "metasta" to "انتشار لورم من مكان آخر",
    "echogenic|hyperechoic" to "يظهر أكثر بياضًا في السونار",
    "hypoechoic" to "يظهر أغمق في السونار",
    "hyperdense" to "يظهر أكثر بياضًا في المقطعية",
    "hypodense" to "يظهر أغمق في المقطعية",
    "enhancement|enhancing" to "تشرب الصبغة في المنطقة",
    "thickening" to "زيادة في السماكة",
    "fibroid|leiomyoma" to "ورم ليفي حميد في الرحم",
    "polyp" to "زائدة لحمية صغيرة",
    "aneurysm" to "توسع في جدار وعاء دموي",
    "thrombus|thrombosis|dvt" to "جلطة داخل وعاء دموي",
    "sinusitis|mucosal thickening" to "التهاب أو احتقان في الجيوب الأنفية",
    "scoliosis" to "انحناء جانبي في العمود الفقري",
    "osteoporosis|osteopenia" to "هشاشة أو نقص في كثافة العظم",
    // echo / ECG / mammo
    "ejection fraction|\\bef\\b" to "نسبة ضخ القلب للدم (الطبيعي غالبًا 55% فأكثر)",
    "regurgitation" to "ارتجاع في أحد صمامات القلب",
    "bi-?rads" to "تصنيف عالمي لنتيجة فحص الثدي من 0 إلى 6",
    "ti-?rads" to "تصنيف عالمي لعقد الغدة الدرقية",
    "follow-?up|recommend" to "يوصي التقرير بمتابعة أو فحص إضافي",
    "sinus rhythm" to "نظم القلب طبيعي",
    "atrial fibrillation" to "رجفان أذيني: نظم قلب غير منتظم",
    "st elevation|st depression|st-t changes" to "تغيرات في التخطيط قد تتعلق بتروية القلب",
).map { Regex("(?i)\\b(?:${it.first})") to it.second }

/** Arabic meaning for common lab tests — what it measures, what high/low means, plain. */
val LabMeaning: Map<String, Triple<String, String, String>> = mapOf(
    // test code to Triple(meaning, highMeans, lowMeans)
    "GLU" to Triple("سكر الدم بعد صيام", "ارتفاع قد يدل على السكري أو ما قبله", "انخفاض السكر يحتاج انتباهًا"),
    "RBS" to Triple("سكر الدم في أي وقت", "ارتفاع قد يدل على السكري", "انخفاض السكر يحتاج انتباهًا"),
    "HBA1C" to Triple("متوسط السكر خلال 3 أشهر", "5.7–6.4% ما قبل السكري، و6.5% فأكثر يتوافق مع السكري", ""),
    "CREA" to Triple("وظيفة الكلى", "قد يدل على ضعف في وظيفة الكلى", ""),
    "UREA" to Triple("وظيفة الكلى ومستوى السوائل", "قد يدل على جفاف أو ضعف الكلى", ""),
    "NA" to Triple("ملح الصوديوم في الدم", "غالبًا جفاف", "قد يسبب دوخة وتعبًا ويحتاج تقييمًا"),
    "K" to Triple("البوتاسيوم (مهم لعمل القلب والعضلات)", "قد يؤثر على نظم القلب", "قد يسبب ضعف العضلات واضطراب النظم"),
    "HGB" to Triple("الهيموجلوبين (حامل الأكسجين في الدم)", "قد يرتبط بالجفاف أو التدخين أو أمراض الدم", "فقر دم (أنيميا)"),
    "WBC" to Triple("كريات الدم البيضاء (المناعة)", "غالبًا التهاب أو عدوى", "ضعف في المناعة يحتاج تقييمًا"),
    "PLT" to Triple("الصفائح (تخثر الدم)", "قد يرتبط بالتهاب أو نقص الحديد", "قد يزيد قابلية النزيف"),
    "ALT" to Triple("إنزيم الكبد", "التهاب أو إجهاد في الكبد", ""),
    "AST" to Triple("إنزيم الكبد والعضلات", "التهاب في الكبد أو إجهاد العضلات", ""),
    "TBIL" to Triple("البيليروبين (صبغة الصفراء)", "قد يسبب اصفرار الجلد والعينين", ""),
    "TSH" to Triple("هرمون منظم للغدة الدرقية", "غالبًا خمول في الغدة الدرقية", "غالبًا نشاط زائد في الغدة الدرقية"),
    "CHOL" to Triple("الكوليسترول الكلي", "يرفع خطر أمراض القلب مع الوقت", ""),
    "LDL" to Triple("الكوليسترول الضار", "يرفع خطر أمراض القلب والشرايين", ""),
    "TG" to Triple("الدهون الثلاثية", "يرتبط بالسكريات والدهون في الغذاء", ""),
    "CRP" to Triple("مؤشر الالتهاب في الجسم", "يوجد التهاب أو عدوى", ""),
    "INR" to Triple("سرعة تخثر الدم (مهم لمن يتناول الوارفارين)", "الدم أبطأ تخثرًا: خطر نزيف", "الدم أسرع تخثرًا"),
    "ESR" to Triple("سرعة الترسيب (مؤشر التهاب عام)", "يوجد التهاب", ""),
    "UA" to Triple("حمض اليوريك", "قد يسبب النقرس أو الحصوات", ""),
    "VITD" to Triple("فيتامين د", "", "نقص فيتامين د"),
    "MAL" to Triple("طفيل الملاريا في الدم", "", ""),
    "DENG" to Triple("فيروس حمى الضنك", "", ""),
    "HBSAG" to Triple("فيروس التهاب الكبد B", "", ""),
    "HCV" to Triple("فيروس التهاب الكبد C", "", ""),
    "WIDAL" to Triple("أجسام مضادة للتيفوئيد (يحتاج تفسيرًا مع الأعراض)", "", ""),
    "URINE" to Triple("البول: التهاب، سكر، بروتين، دم", "", ""),
    "STOOL" to Triple("البراز: طفيليات، دم، التهاب", "", ""),
    "PREG" to Triple("هرمون الحمل", "", ""),
)

// ---------------------------------------------------------------------------------------------

/** Templates matching the order's modality, region-specific first. */
fun templatesFor(order: SyncedRecord): List<ReportTemplate> {
    // The modality is compared exactly with the set entries, so it must match codes such as "US"
    // or "CT" in case. A blank or unknown modality matches no template and gives an empty list.
    val modality = order["Modality"]
    // compareBy on a Boolean puts false before true, so templates whose regions contain BodyRegion
    // come first. sortedWith is stable, so each group keeps the ReportTemplates order. Example:
    // Modality "US" with BodyRegion "body" gives the pelvic and pregnancy templates, then the
    // abdominal, thyroid and leg Doppler ones.
    return ReportTemplates.filter { modality in it.modalities }
        .sortedWith(compareBy { order["BodyRegion"] !in it.regions })
}

/** The glossary terms found in [text], each once, as (term, meaning). */
fun termsIn(text: String): List<Pair<String, String>> =
    Glossary.mapNotNull { (re, meaning) -> re.find(text)?.value?.trim()?.let { it to meaning } }
        .distinctBy { it.second }

/** Plain-Arabic explanation of one lab result: what it is, what it means, and where it sits
 *  against the reference range (high / low / normal). Deterministic — no AI needed. */
fun labExplanation(lab: SyncedRecord): String {
    // The catalog lookup uses the raw Test code. When it returns null, the first line falls back
    // to printing that code as the test name.
    val test = ClinicalCatalog.labTest(lab["Test"])
    // LabMeaning keys are exact upper-case codes such as "K" or "HBA1C". A code missing from the
    // map gives null, which shows a dash for the meaning and adds no high or low sentence.
    val meaning = LabMeaning[lab["Test"]]
    // A numeric Result takes priority. Free-text ResultText is used only when Result is blank, and
    // if both are blank the result line is skipped.
    val value = lab["Result"].ifBlank { lab["ResultText"] }
    return buildString {
        append("${test?.name ?: lab["Test"]}: يقيس ${meaning?.first ?: "—"}.")
        // trimEnd removes the trailing space left when Unit is blank, so a unitless result reads
        // "نتيجتك: 5.2" with nothing dangling.
        if (value.isNotBlank()) append("\nنتيجتك: $value ${lab["Unit"]}".trimEnd())
        // The range is shown when at least one bound exists, and a missing bound prints as a dash.
        // Example: RefLow blank and RefHigh "5.7" give "(الطبيعي — – 5.7)". With no result value,
        // the range attaches to the first line.
        if (lab["RefLow"].isNotBlank() || lab["RefHigh"].isNotBlank())
            append(" (الطبيعي ${lab["RefLow"].ifBlank { "—" }} – ${lab["RefHigh"].ifBlank { "—" }})")
        // The flag picks the sentence. H and HH use the high meaning, L and LL the low one, and
        // the double letters add the urgent-contact clause. Example: Test "K", Result "6.1", Unit
        // "mmol/L", Flag "HH" gives "أعلى من الطبيعي" plus the urgent clause, then "؛ " and the K
        // high meaning. A blank meaning, such as CREA's low entry, adds nothing after the base
        // sentence. Any flag outside these seven codes, including blank, adds no sentence at all.
        when (lab["Flag"]) {
            "H", "HH" -> append("\nأعلى من الطبيعي${if (lab["Flag"] == "HH") " بدرجة تحتاج تواصلًا عاجلًا مع الطبيب" else ""}" +
                    (meaning?.second?.takeIf { it.isNotBlank() }?.let { "؛ $it." } ?: ""))
            "L", "LL" -> append("\nأقل من الطبيعي${if (lab["Flag"] == "LL") " بدرجة تحتاج تواصلًا عاجلًا مع الطبيب" else ""}" +
                    (meaning?.third?.takeIf { it.isNotBlank() }?.let { "؛ $it." } ?: ""))
            "N" -> append("\nضمن المعدل الطبيعي.")
            "NEG" -> append("\nسلبية: لم يُكتشف ما يُبحث عنه.")
            "POS" -> append("\nإيجابية: يحتاج الطبيب أن يراجعها معك.")
        }
        // This disclaimer is appended unconditionally, so every explanation ends by deferring to
        // the patient's physician.
        append("\nتفسير النتيجة النهائي لطبيبك مع حالتك وأعراضك.")
    }
}

/** Simple Arabic explanation of a report from the glossary. */
fun glossaryExplanation(title: String, text: String, conclusion: String): String {
    // termsIn makes each Glossary pattern case-insensitive and anchors it with \b only at the
    // start. Stems such as "calcul" or "metasta" therefore match "calculi" or "metastases". Each
    // pattern returns its first occurrence, trimmed and as written in the report. Hits are ordered
    // by the Glossary rather than by the text, and repeated meanings are dropped. Example: "No
    // pleural effusion." yields ("pleural effusion", meaning) because that alternative is tried
    // before "effusion". The newline join keeps the last word of the text and the first word of
    // the conclusion separate.
    val pairs = termsIn("$text\n$conclusion")
    return buildString {
        append("هذا شرح مبسط لـ $title.")
        // The heading and bullet list appear only when at least one glossary term was found.
        // Otherwise the note holds only the intro, the optional conclusion and the closing advice.
        if (pairs.isNotEmpty()) {
            append("\n\nكلمات في التقرير ومعناها:")
            pairs.forEach { (term, meaning) -> append("\n• $term: $meaning") }
        }
        // The conclusion is quoted verbatim, without rewording. Its terms are already explained in
        // the bullet list above because it was part of the scanned text.
        if (conclusion.isNotBlank()) append("\n\nخلاصة الطبيب كما كُتبت: $conclusion")
        // The closing advice is always appended, so even an empty report yields a three-part note
        // that points the patient to their doctor.
        append("\n\nناقش التقرير مع طبيبك؛ هو من يربطه بحالتك وأعراضك.")
    }
}

/** Asks the AI gateway under a medical page tag; null on failure, a blank reply or an engine-down reply. */
suspend fun askMedicalAssistant(graph: AppGraph, tenant: String, page: String, prompt: String): String? =
    runCatching {
        // The request id combines the page with the current milliseconds, so repeated calls from
        // one page carry different ids. runCatching turns both a thrown exception and a failed
        // result from getOrThrow into null. The trimmed reply is then also rejected when it is
        // blank or contains EngineDown, so a caller only ever sees usable text or null.
        graph.aiGateway.chat(AiRequest("medical-$page-${System.currentTimeMillis()}", prompt,
            tenantId = tenant, reasoningLevel = "medium",
            currentModule = "Medical", currentPage = "Medical/$page")).getOrThrow().message
    }.getOrNull()?.trim()?.takeIf { it.isNotBlank() && EngineDown !in it }

/** Prompt asking for a plain-Arabic explanation of a report or result for the patient. */
fun patientPrompt(kind: String, title: String, text: String, conclusion: String): String = buildString {
    // The Arabic instructions ask for plain Arabic under 170 words and forbid adding any diagnosis
    // or fact not in the text. They require every medical term to be explained, without alarming
    // or over-reassuring. They ask for two or three questions for the doctor at the end and forbid
    // saying the writer is an AI. kind names the thing being explained. trimIndent strips the
    // source indentation before sending.
    append("""
        اشرح $kind التالي لمريض عربي غير متخصص، بالعربية البسيطة وفي أقل من 170 كلمة.
        القواعد: لا تضف تشخيصًا أو معلومة ليست في النص. اشرح كل مصطلح طبي ورد. وضّح ما هو طبيعي وما يحتاج متابعة دون تهويل أو تطمين زائد.
        اختم بسؤالين أو ثلاثة يسألها المريض لطبيبه. لا تذكر أنك ذكاء اصطناعي.
    """.trimIndent()).append('\n')
    // The title is always sent, even when the text and conclusion are blank, so the model has at
    // least a subject.
    append("العنوان: $title").append('\n')
    // The report text is cut to its first 6000 characters to bound the prompt size. The conclusion
    // below is not truncated, and blank sections are left out entirely.
    if (text.isNotBlank()) append("النص:\n${text.take(6000)}").append('\n')
    if (conclusion.isNotBlank()) append("الخلاصة:\n$conclusion").append('\n')
}

/** Impression-drafting prompt: findings in, concise radiologist impression out. Strictly no
 *  new findings — the model condenses what the radiologist wrote. */
fun impressionPrompt(order: SyncedRecord): String = buildString {
    // An unknown modality code gives an empty name, so the examination line starts with the dash
    // separator.
    val mod = MedicalCatalog.modality(order["Modality"])?.name.orEmpty()
    // The English instructions confine the model to the given findings, in numbered points ordered
    // by importance. A follow-up recommendation is allowed only where guidelines such as
    // Fleischner, BI-RADS or TI-RADS call for one, and the output must be the impression alone.
    append("""
        You are assisting a radiologist. Draft a concise IMPRESSION in English from the findings below.
        Rules: use only the findings given; do not add any new finding; numbered points, most important first; add a standard follow-up recommendation only where guidelines call for it (e.g. Fleischner, BI-RADS, TI-RADS). Output only the impression.
    """.trimIndent()).append('\n')
    // The exam line joins the catalog modality name and the order's free-text Exam field, giving
    // the model both the technique and the specific study.
    append("Examination: $mod — ${order["Exam"]}").append('\n')
    // The clinical indication line is added only when the order has one, so the model never sees
    // an empty label.
    if (order["ClinicalIndication"].isNotBlank()) append("Clinical indication: ${order["ClinicalIndication"]}").append('\n')
    // Findings are always included and capped at 6000 characters. A blank Findings field still
    // sends the label with nothing under it.
    append("Findings:\n${order["Findings"].take(6000)}").append('\n')
}
