/*
 * Holds the fixed vocabularies of the clinical domain as (code, Arabic label) pairs, where the
 * code is the stored value and the label is what a picker shows. It also holds reference data: lab
 * test definitions, drug-interaction rules, pregnancy-avoid terms and allergy families, whose term
 * lists carry English and Arabic spellings, sometimes several variants of one drug. flagOf reads a
 * LabTest's range and critical limits to grade one numeric result, and egfr derives kidney
 * function from a creatinine value. Everything is read-only and built once, when the object is
 * first touched, so no call order matters. remoteKinds is a subset of the appointmentKinds codes.
 */
package com.pelbevex.erp.data.model

/**
 * The vocabularies for the clinical domain, as (code, Arabic label) pairs.
 */
object ClinicalCatalog {

    // ── Countries ──
    val countries: List<Pair<String, String>> = listOf(
        "YE" to "اليمن", "SA" to "السعودية", "AE" to "الإمارات", "OM" to "عُمان",
        "QA" to "قطر", "KW" to "الكويت", "BH" to "البحرين", "EG" to "مصر",
        "JO" to "الأردن", "IQ" to "العراق", "SD" to "السودان", "OT" to "أخرى",
    )

    // ── Practitioner ──
    val practitionerKinds: List<Pair<String, String>> = listOf(
        "doctor" to "طبيب", "dentist" to "طبيب أسنان", "nurse" to "تمريض",
        "pharmacist" to "صيدلي", "lab" to "أخصائي مختبر", "radiographer" to "فني أشعة",
        "therapist" to "علاج طبيعي / تأهيل", "nutrition" to "تغذية علاجية",
    )

    /**
     * Codes are unique only within their own list: "lab", "dental" and "other" also appear in
     * practitionerKinds, facilityKinds or drugForms, so a code must always be read together with
     * the list it came from.
     */
    val specialties: List<Pair<String, String>> = listOf(
        "gp" to "طب عام", "family" to "طب الأسرة", "internal" to "باطنية",
        "pediatrics" to "أطفال", "obgyn" to "نساء وولادة", "surgery" to "جراحة عامة",
        "ortho" to "عظام", "cardio" to "قلب", "neuro" to "مخ وأعصاب",
        "derma" to "جلدية", "ent" to "أنف وأذن وحنجرة", "ophtha" to "عيون",
        "uro" to "مسالك بولية", "psych" to "نفسية", "endo" to "غدد وسكري",
        "nephro" to "كلى", "gastro" to "جهاز هضمي", "pulmo" to "صدرية",
        "onco" to "أورام", "radiology" to "أشعة", "lab" to "مختبرات",
        "dental" to "أسنان", "emergency" to "طوارئ", "anesthesia" to "تخدير",
        "pharmacy" to "صيدلة", "nursing" to "تمريض", "other" to "أخرى",
    )

    /**
     * List order is kept as written, so pickers built from it show pending first and left last;
     * nothing here enforces which state may follow which.
     */
    val practitionerStates: List<Pair<String, String>> = listOf(
        "pending" to "قيد التحقق", "active" to "نشط",
        "suspended" to "موقوف", "left" to "غادر",
    )

    // ── Facility ──
    val facilityKinds: List<Pair<String, String>> = listOf(
        "hospital" to "مستشفى", "clinic" to "عيادة / مجمع عيادات",
        "lab" to "مختبر", "pharmacy" to "صيدلية", "imaging" to "مركز أشعة",
        "dental" to "مركز أسنان", "rehab" to "مركز تأهيل", "online" to "عيادة عن بعد",
    )

    /**
     * Shares the "active" and "suspended" codes with practitionerStates but has its own labels, so
     * look the label up in this list rather than the practitioner one.
     */
    val facilityStates: List<Pair<String, String>> = listOf(
        "active" to "تعمل", "suspended" to "موقوفة", "closed" to "مغلقة",
    )

    // ── Care path ──
    val appointmentKinds: List<Pair<String, String>> = listOf(
        "visit" to "زيارة حضورية", "video" to "استشارة فيديو",
        "voice" to "استشارة صوتية", "text" to "استشارة نصية",
        "followup" to "متابعة", "procedure" to "إجراء",
        "home" to "زيارة منزلية",
    )

    /** Appointment kinds that are held remotely. */
    val remoteKinds: Set<String> = setOf("video", "voice", "text")

    /**
     * The seven codes cover the whole appointment life, from booking to the end states done,
     * noshow and cancelled; the kind of an appointment is kept in appointmentKinds, not here.
     */
    val appointmentStates: List<Pair<String, String>> = listOf(
        "booked" to "محجوز", "confirmed" to "مؤكد", "arrived" to "حضر",
        "inprogress" to "جارٍ", "done" to "تم", "noshow" to "لم يحضر",
        "cancelled" to "ملغى",
    )

    /** Appointment states that no longer count for the day's schedule. */
    val appointmentDeadStates: Set<String> = setOf("noshow", "cancelled")

    /**
     * An encounter has just these two states, so any check on it is a plain draft-or-signed test.
     */
    val encounterStates: List<Pair<String, String>> = listOf(
        "draft" to "مسودة", "signed" to "موقّع",
    )

    // ── Prescribing ──
    val drugForms: List<Pair<String, String>> = listOf(
        "tab" to "أقراص", "cap" to "كبسولات", "syrup" to "شراب",
        "susp" to "معلق", "inj" to "حقن", "drops" to "قطرة",
        "cream" to "كريم / مرهم", "inhaler" to "بخاخ", "supp" to "تحاميل",
        "sachet" to "أكياس", "other" to "أخرى",
    )

    /**
     * Codes are short route abbreviations kept as typed; only the Arabic label is meant for
     * display.
     */
    val routes: List<Pair<String, String>> = listOf(
        "po" to "بالفم", "iv" to "وريدي", "im" to "عضلي", "sc" to "تحت الجلد",
        "top" to "موضعي", "inh" to "استنشاق", "oph" to "بالعين",
        "otic" to "بالأذن", "nasal" to "بالأنف", "pr" to "شرجي", "sl" to "تحت اللسان",
    )

    /**
     * Every code here except "prn" has a count in perDay, so a perDay lookup for "prn" gives null
     * while "stat" gives 0.0. For example, tid or q8h for 5 days is 3.0 × 5 = 15 doses, and weekly
     * for 14 days is 14/7 = 2.
     */
    val frequencies: List<Pair<String, String>> = listOf(
        "od" to "مرة يوميًا", "bid" to "مرتين يوميًا", "tid" to "3 مرات يوميًا",
        "qid" to "4 مرات يوميًا", "q8h" to "كل 8 ساعات", "q12h" to "كل 12 ساعة",
        "hs" to "عند النوم", "prn" to "عند الحاجة", "stat" to "جرعة واحدة فورًا",
        "weekly" to "أسبوعيًا",
    )

    /** Doses per day of each frequency. */
    val perDay: Map<String, Double> = mapOf(
        "od" to 1.0, "bid" to 2.0, "tid" to 3.0, "qid" to 4.0, "q8h" to 3.0,
        "q12h" to 2.0, "hs" to 1.0, "stat" to 0.0, "weekly" to 1.0 / 7.0,
    )

    /**
     * "partial" sits between active and dispensed, marking a prescription that was only partly
     * filled.
     */
    val rxStates: List<Pair<String, String>> = listOf(
        "active" to "نشطة", "dispensed" to "صُرفت", "partial" to "صُرفت جزئيًا",
        "stopped" to "أُوقفت", "cancelled" to "ملغاة",
    )

    // ── Laboratory ──

    val labStates: List<Pair<String, String>> = listOf(
        "ordered" to "مطلوب", "collected" to "سُحبت العينة", "received" to "استُلمت بالمختبر",
        "resulted" to "صدرت النتيجة", "verified" to "معتمدة", "rejected" to "عينة مرفوضة",
        "cancelled" to "ملغى",
    )

    /** Result interpretation flags; blank means no flag. */
    val labFlags: List<Pair<String, String>> = listOf(
        "" to "—", "N" to "طبيعي", "L" to "منخفض", "H" to "مرتفع",
        "LL" to "منخفض حرج", "HH" to "مرتفع حرج", "POS" to "إيجابي", "NEG" to "سلبي",
    )

    /**
     * Known lab tests with their specimen, unit, reference range and critical limits.
     * Tests without any range are qualitative.
     */
    val labTests: List<LabTest> = listOf(
        LabTest("GLU",   "سكر صائم", "دم (مصل)", "mg/dL", 70.0, 99.0, 40.0, 450.0),
        LabTest("RBS",   "سكر عشوائي", "دم (مصل)", "mg/dL", 70.0, 140.0, 40.0, 450.0),
        LabTest("HBA1C", "السكر التراكمي HbA1c", "دم كامل EDTA", "%", 4.0, 5.6),
        LabTest("CREA",  "الكرياتينين", "دم (مصل)", "mg/dL", 0.6, 1.3, null, 7.0),
        LabTest("UREA",  "اليوريا BUN", "دم (مصل)", "mg/dL", 7.0, 20.0, null, 100.0),
        LabTest("NA",    "الصوديوم", "دم (مصل)", "mmol/L", 135.0, 145.0, 120.0, 160.0),
        LabTest("K",     "البوتاسيوم", "دم (مصل)", "mmol/L", 3.5, 5.1, 2.8, 6.2),
        LabTest("HGB",   "الهيموجلوبين", "دم كامل EDTA", "g/dL", 12.0, 17.5, 7.0, 20.0),
        LabTest("WBC",   "كريات الدم البيضاء", "دم كامل EDTA", "10³/µL", 4.0, 11.0, 2.0, 30.0),
        LabTest("PLT",   "الصفائح الدموية", "دم كامل EDTA", "10³/µL", 150.0, 450.0, 50.0, 1000.0),
        LabTest("ALT",   "إنزيم الكبد ALT", "دم (مصل)", "U/L", 7.0, 56.0),
        LabTest("AST",   "إنزيم الكبد AST", "دم (مصل)", "U/L", 10.0, 40.0),
        LabTest("TBIL",  "البيليروبين الكلي", "دم (مصل)", "mg/dL", 0.1, 1.2, null, 15.0),
        LabTest("TSH",   "هرمون الغدة الدرقية TSH", "دم (مصل)", "mIU/L", 0.4, 4.0),
        LabTest("CHOL",  "الكوليسترول الكلي", "دم (مصل)", "mg/dL", 0.0, 200.0),
        LabTest("LDL",   "الكوليسترول الضار LDL", "دم (مصل)", "mg/dL", 0.0, 100.0),
        LabTest("TG",    "الدهون الثلاثية", "دم (مصل)", "mg/dL", 0.0, 150.0),
        LabTest("CRP",   "بروتين سي التفاعلي CRP", "دم (مصل)", "mg/L", 0.0, 5.0),
        LabTest("INR",   "سيولة الدم INR", "دم سترات", "", 0.8, 1.2, null, 5.0),
        LabTest("ESR",   "سرعة الترسيب ESR", "دم كامل", "mm/h", 0.0, 20.0),
        LabTest("UA",    "حمض اليوريك", "دم (مصل)", "mg/dL", 3.5, 7.2),
        LabTest("VITD",  "فيتامين د", "دم (مصل)", "ng/mL", 30.0, 100.0),
        LabTest("MAL",   "فحص الملاريا", "دم كامل", ""),
        LabTest("DENG",  "حمى الضنك NS1", "دم (مصل)", ""),
        LabTest("HBSAG", "التهاب الكبد B (HBsAg)", "دم (مصل)", ""),
        LabTest("HCV",   "التهاب الكبد C", "دم (مصل)", ""),
        LabTest("WIDAL", "التيفوئيد (ويدال)", "دم (مصل)", ""),
        LabTest("URINE", "تحليل بول كامل", "بول", ""),
        LabTest("STOOL", "تحليل براز", "براز", ""),
        LabTest("PREG",  "اختبار الحمل β-hCG", "دم أو بول", ""),
    )

    /** For the picker — (code, name). */
    val labTestChoices: List<Pair<String, String>> get() = labTests.map { it.code to it.name }

    /** The definition of a test by code — null when the code is unknown. */
    fun labTest(code: String): LabTest? = labTests.firstOrNull { it.code == code }

    /**
     * The automatic interpretation of a value against its test.
     * Qualitative or missing data → no flag.
     */
    fun flagOf(test: LabTest?, value: Double?): String {
        // The empty string returned here is the same code as the blank "—" entry in labFlags, so
        // an unknown code from labTest(), a missing value and a qualitative test all end up with
        // no flag.
        if (test == null || value == null || test.qualitative) return ""
        // Branches are tried in order, so the critical limits win over the normal range. For K
        // (normal 3.5–5.1, critical 2.8–6.2), 3.0 gives "L" and 2.5 gives "LL". All comparisons
        // are strict, so a value equal to a limit, such as exactly 3.5, gives "N".
        return when {
            // A null critical limit skips its branch. CREA has no critical low, so 0.3 falls
            // through to the normal range and gives "L", never "LL".
            test.criticalLow != null && value < test.criticalLow -> "LL"
            test.criticalHigh != null && value > test.criticalHigh -> "HH"
            // Tests with a 0.0 lower bound, such as CHOL or CRP, can only flag "L" for a negative
            // value, so in practice they flag high or normal.
            test.low != null && value < test.low -> "L"
            test.high != null && value > test.high -> "H"
            else -> "N"
        }
    }

    /**
     * CKD-EPI 2021 (race-free) estimated GFR; null for a non-positive creatinine or an
     * age under 18.
     */
    fun egfr(creatinine: Double, age: Int, female: Boolean): Double? {
        // Returns null instead of a number when creatinine is zero or negative, because the ratio
        // would be zero or negative and the power terms would break; ages under 18 also give null.
        if (creatinine <= 0 || age < 18) return null
        // kappa and alpha are the sex-specific constants of the equation; female selects 0.7 and
        // -0.241, otherwise 0.9 and -0.302.
        val kappa = if (female) 0.7 else 0.9
        val alpha = if (female) -0.241 else -0.302
        // The ratio splits the curve at 1.0. A female with creatinine 1.4 gives a ratio of 2.0,
        // and a male with 0.9 gives exactly 1.0.
        val ratio = creatinine / kappa
        // Only one of the two power terms differs from 1: min(ratio, 1) carries alpha below kappa,
        // and max(ratio, 1) carries -1.2 above it. For a male aged 40 with 0.9, both terms are 1,
        // so the result is 142 × 0.9938^40 ≈ 142 × 0.780 ≈ 111. For a female aged 60 with 1.4, it
        // is 142 × 2^-1.2 × 0.9938^60 × 1.012 ≈ 142 × 0.435 × 0.689 × 1.012 ≈ 43.
        return 142.0 * Math.pow(minOf(ratio, 1.0), alpha) *
                Math.pow(maxOf(ratio, 1.0), -1.200) * Math.pow(0.9938, age.toDouble()) *
                (if (female) 1.012 else 1.0)
    }

    // ── Drug-interaction dictionary ──
    /**
     * A minimal dictionary: each rule is two lists of terms (Arabic/English) and the reason
     * they conflict. This is NOT a full pharmaceutical database.
     */
    val interactions: List<DrugInteraction> = listOf(
        DrugInteraction(listOf("warfarin", "وارفارين"),
            listOf("aspirin", "أسبرين", "ibuprofen", "ايبوبروفين", "diclofenac", "ديكلوفيناك", "naproxen", "نابروكسين"),
            "خطر نزيف"),
        DrugInteraction(listOf("warfarin", "وارفارين"),
            listOf("metronidazole", "ميترونيدازول", "fluconazole", "فلوكونازول", "amiodarone", "أميودارون"),
            "ارتفاع INR وخطر نزيف"),
        DrugInteraction(listOf("sildenafil", "سيلدينافيل", "tadalafil", "تادالافيل"),
            listOf("nitroglycerin", "نيتروجليسرين", "isosorbide", "ايزوسوربيد"),
            "هبوط ضغط شديد"),
        DrugInteraction(listOf("lisinopril", "enalapril", "captopril", "ramipril", "ليزينوبريل", "اينالابريل", "كابتوبريل", "راميبريل"),
            listOf("spironolactone", "سبيرونولاكتون", "potassium", "بوتاسيوم"),
            "ارتفاع البوتاسيوم"),
        DrugInteraction(listOf("simvastatin", "سيمفاستاتين", "atorvastatin", "أتورفاستاتين"),
            listOf("clarithromycin", "كلاريثرومايسين", "itraconazole", "ايتراكونازول"),
            "خطر انحلال العضلات"),
        DrugInteraction(listOf("methotrexate", "ميثوتريكسات"),
            listOf("trimethoprim", "ترايميثوبريم", "co-trimoxazole", "كوتريموكسازول"),
            "تثبيط نخاع العظم"),
        DrugInteraction(listOf("clopidogrel", "كلوبيدوجريل"),
            listOf("omeprazole", "أوميبرازول", "esomeprazole", "ايزوميبرازول"),
            "ضعف مفعول كلوبيدوجريل"),
        DrugInteraction(listOf("fluoxetine", "sertraline", "paroxetine", "فلوكستين", "سيرترالين", "باروكستين"),
            listOf("tramadol", "ترامادول"),
            "متلازمة السيروتونين"),
        DrugInteraction(listOf("digoxin", "ديجوكسين"),
            listOf("amiodarone", "أميودارون", "verapamil", "فيراباميل"),
            "سمية الديجوكسين"),
        DrugInteraction(listOf("theophylline", "ثيوفيلين"),
            listOf("ciprofloxacin", "سيبروفلوكساسين"),
            "سمية الثيوفيلين"),
    )

    // ── Pregnancy — terms best avoided (Arabic/English) ──
    val pregnancyAvoid: List<String> = listOf(
        "warfarin", "وارفارين", "isotretinoin", "ايزوتريتينوين", "methotrexate", "ميثوتريكسات",
        "valproate", "فالبروات", "lisinopril", "enalapril", "captopril", "ramipril",
        "ليزينوبريل", "اينالابريل", "كابتوبريل", "راميبريل", "doxycycline", "دوكسيسيكلين",
        "misoprostol", "ميزوبروستول",
    )

    // ── Drug allergy families — an allergy term maps to the drugs of the same class ──
    val allergyFamilies: Map<List<String>, List<String>> = mapOf(
        listOf("penicillin", "بنسلين", "البنسلين") to
            listOf("penicillin", "amoxicillin", "ampicillin", "augmentin",
                "بنسلين", "أموكسيسيلين", "اموكسيسيلين", "أمبيسيلين", "أوجمنتين"),
        listOf("sulfa", "سلفا") to
            listOf("sulfamethoxazole", "co-trimoxazole", "سلفاميثوكسازول", "كوتريموكسازول"),
        listOf("nsaid", "مسكنات", "أسبرين", "aspirin") to
            listOf("aspirin", "ibuprofen", "diclofenac", "naproxen",
                "أسبرين", "ايبوبروفين", "ديكلوفيناك", "نابروكسين"),
    )

    // ── Insurance claims ──
    val claimKinds: List<Pair<String, String>> = listOf(
        "preauth" to "موافقة مسبقة", "claim" to "مطالبة",
    )

    /**
     * "partial" means the claim was accepted in part, apart from "approved" and "rejected"; "paid"
     * is a separate state from approval.
     */
    val claimStates: List<Pair<String, String>> = listOf(
        "draft" to "مسودة", "submitted" to "مرسلة", "approved" to "مقبولة",
        "partial" to "مقبولة جزئيًا", "rejected" to "مرفوضة", "paid" to "مدفوعة",
    )

    // ── Knowledge sharing ──
    val postTracks: List<Pair<String, String>> = listOf(
        "science" to "منشور علمي للأطباء", "story" to "تجربة مريض",
        "question" to "سؤال وجواب", "cme" to "تعليم طبي مستمر",
    )

    /**
     * "review" is also a code in evidenceLevels with a different meaning there, so post states and
     * evidence levels must not be looked up in each other.
     */
    val postStates: List<Pair<String, String>> = listOf(
        "draft" to "مسودة", "review" to "قيد المراجعة", "published" to "منشور",
        "rejected" to "مرفوض",
    )

    /**
     * The blank code with the "—" label means no level has been chosen, the same rule as the blank
     * entry in labFlags.
     */
    val evidenceLevels: List<Pair<String, String>> = listOf(
        "" to "—", "guideline" to "دليل إرشادي", "rct" to "تجربة عشوائية",
        "review" to "مراجعة منهجية", "cohort" to "دراسة أترابية", "case" to "تقرير حالة",
        "opinion" to "رأي خبير",
    )

    // ── Record and permission ──
    val documentKinds: List<Pair<String, String>> = listOf(
        "radiology" to "تقرير أشعة", "lab" to "نتيجة تحليل", "prescription" to "وصفة",
        "discharge" to "ملخص خروج", "referral" to "تحويل طبي", "report" to "تقرير طبي",
        "image" to "صورة طبية", "other" to "أخرى",
    )

    /** The purposes a consent can cover. */
    val consentPurposes: List<Pair<String, String>> = listOf(
        "treatment" to "العلاج", "telemedicine" to "الاستشارة عن بعد",
        "procedure" to "إجراء / عملية", "share" to "مشاركة الملف مع جهة",
        "research" to "بحث علمي", "publication" to "نشر تجربة مجهولة الهوية",
    )
}
