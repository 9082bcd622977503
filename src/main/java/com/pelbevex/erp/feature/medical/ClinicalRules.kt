/*
 * Holds the clinical module's business rules as stateless functions chosen by table name, working
 * on string-valued field maps and SyncedRecord rows. While a form is edited, visible decides which
 * fields show and onChange fills dependent fields in the same mutable map. labFlag and quantityOf
 * serve both that path and the save path. At save, prepare stamps users and defaults onto the
 * record, and validate returns the first blocking message. Both look up related patients,
 * practitioners, appointments and prescriptions through RecordData. The only shared state is fixed
 * formatters and regexes.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.LabTest
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RecordField
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.clinicalTables
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.pow

/** Domain rules for the clinical module: form visibility, auto-fill,
 *  lab flags, prescription safety and the checks run at save. */
object ClinicalRules {

    /**
     * Stamps written by now() follow this pattern, which is the 19-character form that at() tries
     * first when it parses a stored value back.
     */
    private val stampFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    // --- dates & numbers ---

    fun now(): String = LocalDateTime.now().format(stampFormat)
    /**
     * An ISO day string, the same form date() parses. It is used where only a day is kept, such as
     * licence verification and consent revocation.
     */
    fun today(): String = LocalDate.now().toString()

    /** Parses a stored date-time stamp, with or without seconds. */
    fun at(stamp: String): LocalDateTime? =
        runCatching { LocalDateTime.parse(stamp.take(19).replace(' ', 'T')) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(stamp.take(16).replace(' ', 'T')) }.getOrNull()

    /**
     * Only the first ten characters are read, so a full stamp from now() yields its day.
     * Unparseable text gives null, and callers treat null as no date and skip the related check.
     */
    fun date(value: String): LocalDate? =
        runCatching { LocalDate.parse(value.take(10)) }.getOrNull()

    fun fmt(value: Double, decimals: Int = 1): String =
        "%.${decimals}f".format(Locale.US, value)

    /**
     * Returns the display text paired with a stored code, or the code itself when no option
     * matches, so unknown or empty codes still print.
     */
    fun label(options: List<Pair<String, String>>, value: String): String =
        options.firstOrNull { it.first == value }?.second ?: value

    // --- form visibility ---

    fun tableOf(field: RecordField): String? =
        clinicalTables.values.firstOrNull { table -> table.fields.any { it === field } }?.name

    /** Whether a field is shown for the current values. */
    fun visible(table: String, field: RecordField, values: Map<String, String>): Boolean {
        // A missing value reads as an empty string, so a blank Status acts like an unmatched
        // state. For example, lab CollectedAt shows because "" is not "ordered".
        val status = values["Status"].orEmpty()
        // Each table has rules keyed on field name, and tables or fields without a rule stay
        // visible. This only hides fields and does not clear the values they hold.
        return when (table) {
            "MedLabOrders" -> {
                // The entry is looked up from the currently chosen test. An unknown or empty test
                // gives null, which counts as quantitative, so the numeric result and range fields
                // show.
                val test = ClinicalCatalog.labTest(values["Test"].orEmpty())
                val qualitative = test?.qualitative == true
                when (field.name) {
                    "RejectReason" -> status == "rejected"
                    "RefLow", "Result", "RefHigh", "Unit" -> !qualitative
                    "CollectedAt" -> status != "ordered"
                    "VerifiedAt", "VerifiedBy" -> status == "verified"
                    "ResultedAt" -> status in setOf("resulted", "verified")
                    "CriticalNotifiedTo" -> values["Critical"] == "1"
                    else -> true
                }
            }
            "MedAppointments" -> when (field.name) {
                "Consent", "CrossBorder" -> values["Kind"] in ClinicalCatalog.remoteKinds
                "Summary" -> status in setOf("inprogress", "done")
                "MeetingCode" -> values["Kind"] in setOf("video", "voice")
                else -> true
            }
            "MedClaims" -> when (field.name) {
                "RejectReason" -> status in setOf("rejected", "partial")
                "ApprovalNo", "RespondedAt", "PatientShare", "Approved" ->
                    status in setOf("approved", "partial", "paid", "rejected")
                "SubmittedAt" -> status != "draft"
                else -> true
            }
            "MedPosts" -> {
                // Post fields depend on Track: "cme" shows Hours plus the science reference
                // fields, and the story and question tracks show the consent and anonymity
                // toggles.
                val track = values["Track"].orEmpty()
                when (field.name) {
                    "References", "Evidence" -> track in setOf("science", "cme")
                    "Hours" -> track == "cme"
                    "ReviewedBy", "PublishedAt" -> status == "published"
                    "Answer" -> track == "question"
                    "ConsentGiven", "Anonymized" -> track in setOf("story", "question")
                    else -> true
                }
            }
            "MedPractitioners" -> when (field.name) {
                "Availability" -> values["Remote"] == "1" || values["Kind"] == "doctor"
                "VerifiedAt", "VerifiedBy" -> values["LicenseVerified"] == "1"
                else -> true
            }
            "MedConsents" -> when (field.name) {
                "RevokedAt" -> values["Revoked"] == "1"
                else -> true
            }
            "MedPrescriptions" -> when (field.name) {
                "OverrideReason" -> values["Override"] == "1"
                "DispensedQty", "DispensedAt", "DispensedBy" ->
                    status in setOf("dispensed", "partial")
                else -> true
            }
            "MedDocuments" -> field.name != "Files"
            "MedEncounters" -> when (field.name) {
                "Addendum", "SignedAt", "SignedBy" -> status == "signed"
                else -> true
            }
            else -> true
        }
    }

    // --- auto-fill as the user types ---

    fun onChange(table: String, name: String, value: String, values: MutableMap<String, String>) {
        // Call this after a field changes, with its new value; it edits values in place. Computed
        // fields (lab range, Flag, PatientShare, Quantity) are overwritten. Time stamps and
        // defaults are filled only while blank, so a later change never moves an existing stamp.
        when (table) {
            "MedLabOrders" -> {
                // The test is read from values, not from value, so the caller must already have
                // written the new Test into the map. Otherwise the previous test's specimen and
                // range would be copied.
                val test = ClinicalCatalog.labTest(values["Test"].orEmpty())
                if (name == "Test" && test != null) {
                    values["Specimen"] = test.specimen
                    values["Unit"] = test.unit
                    // A catalogue test without a low or high limit empties that field, so no limit
                    // from the previously chosen test is left behind.
                    values["RefLow"] = test.low?.let { it.toBigDecimal().toPlainString() }.orEmpty()
                    values["RefHigh"] = test.high?.let { it.toBigDecimal().toPlainString() }.orEmpty()
                }
                // The flag is recomputed after the range fill above, so a change of test is judged
                // against the new range. This step only sets Critical to "1"; it is not cleared
                // here when a later result falls back in range.
                if (name in setOf("Result", "Test", "RefLow", "RefHigh", "ResultText")) {
                    val flag = labFlag(values)
                    values["Flag"] = flag
                    if (flag in setOf("LL", "HH")) values["Critical"] = "1"
                }
                if (name == "Status") {
                    // Leaving "ordered" stamps collection time, and resulted or verified stamp
                    // their own step. Jumping straight to verified fills all three stamps at once.
                    if (value != "ordered" && values["CollectedAt"].isNullOrBlank())
                        values["CollectedAt"] = now()
                    if (value in setOf("resulted", "verified") && values["ResultedAt"].isNullOrBlank())
                        values["ResultedAt"] = now()
                    if (value == "verified" && values["VerifiedAt"].isNullOrBlank())
                        values["VerifiedAt"] = now()
                }
            }
            "MedAppointments" -> {
                if (name == "Kind" && value in setOf("video", "voice") && values["MeetingCode"].isNullOrBlank())
                    // The code is a random six-digit number after "MED-". It is made only while
                    // MeetingCode is blank, so switching kind back and forth keeps the first code.
                    values["MeetingCode"] = "MED-" + (100000..999999).random()
            }
            "MedClaims" -> {
                // Patient share is what remains of the amount after the approved part.
                if (name in setOf("Amount", "Approved")) {
                    // Example: Amount 1000 and Approved 800 give PatientShare "200.00", and an
                    // approved value above the amount gives "0.00". While Approved is empty or
                    // zero, the share is left as it was.
                    val amount = values["Amount"]?.toDoubleOrNull() ?: 0.0
                    val approved = values["Approved"]?.toDoubleOrNull() ?: 0.0
                    if (approved > 0.0) values["PatientShare"] = fmt((amount - approved).coerceAtLeast(0.0), 2)
                }
            }
            "MedPosts" -> {
                if (name == "Status" && value == "published" && values["PublishedAt"].isNullOrBlank())
                    values["PublishedAt"] = now()
            }
            "MedPractitioners" -> {
                if (name == "LicenseVerified" && value == "1" && values["VerifiedAt"].isNullOrBlank())
                    values["VerifiedAt"] = today()
            }
            "MedConsents" -> {
                if (name == "Revoked" && value == "1" && values["RevokedAt"].isNullOrBlank())
                    values["RevokedAt"] = today()
            }
            "MedPrescriptions" -> {
                if (name in setOf("Dose", "Frequency", "Days")) {
                    // Quantity is replaced only when quantityOf yields a total; otherwise the
                    // previous quantity stays. Zero decimals turn a total of 23.0 into "23".
                    quantityOf(values)?.let { values["Quantity"] = fmt(it, 0) }
                }
                if (name == "Status" && value in setOf("dispensed", "partial")) {
                    if (values["DispensedAt"].isNullOrBlank()) values["DispensedAt"] = now()
                    // A full dispense with no positive dispensed amount copies the prescribed
                    // Quantity. A partial dispense leaves the amount for the user to enter.
                    if (value == "dispensed" && (values["DispensedQty"]?.toDoubleOrNull() ?: 0.0) <= 0.0)
                        values["DispensedQty"] = values["Quantity"].orEmpty()
                }
            }
            "MedEncounters" -> {
                if (name == "Status" && value == "signed" && values["SignedAt"].isNullOrBlank())
                    values["SignedAt"] = now()
            }
        }
    }

    // --- lab flags ---

    /** Flag a result against the catalogue reference range (lab overrides
     *  win when the user typed their own), or a read for qualitative tests. */
    fun labFlag(values: Map<String, String>): String {
        // Qualitative tests are judged on ResultText words, and all others on the numeric Result
        // against a range. The catalogue test is looked up the same way as in onChange.
        val test = ClinicalCatalog.labTest(values["Test"].orEmpty())
        if (test?.qualitative == true) {
            val text = values["ResultText"].orEmpty().lowercase()
            return when {
                text.isBlank() -> ""
                // Negative words are checked before positive ones, and this order matters. "not
                // detected" also contains "detected", so it must match NEG first. Text that
                // matches neither list gives an empty flag.
                listOf("سلب", "neg", "لا يوجد", "not detected").any { it in text } -> "NEG"
                listOf("إيجاب", "ايجاب", "pos", "detected", "موجب").any { it in text } -> "POS"
                else -> ""
            }
        }
        // A missing or non-numeric result gives an empty flag rather than a guess.
        val value = values["Result"]?.trim()?.toDoubleOrNull() ?: return ""
        // A typed limit wins over the catalogue one, field by field. For example, with a catalogue
        // low of 3.5 and a typed RefHigh of "6", a result of 5.8 is judged against 3.5 to 6.
        val low = values["RefLow"]?.toDoubleOrNull() ?: test?.low
        val high = values["RefHigh"]?.toDoubleOrNull() ?: test?.high
        // Without a catalogue test, a blank LabTest carries only the range, so flagOf can still
        // judge a free-typed test. With a test, a copy gets the merged limits.
        return ClinicalCatalog.flagOf(test?.copy(low = low, high = high) ?: LabTest("", "", "", "", low, high), value)
    }

    // --- prescriptions ---

    /** Total units from the sig: dose amount × times a day × days. */
    fun quantityOf(values: Map<String, String>): Double? {
        // Commas become dots, and only leading digits and dots are kept. "1,5 tab" reads 1.5 and
        // "2 tabs" reads 2, while a dose that starts with words gives null.
        val dose = values["Dose"]?.trim()?.replace(',', '.')
            ?.takeWhile { it.isDigit() || it == '.' }?.toDoubleOrNull() ?: return null
        // An unknown Frequency or a non-numeric Days returns null. Days must therefore parse even
        // for "stat", which then returns the single dose.
        val perDay = ClinicalCatalog.perDay[values["Frequency"]] ?: return null
        val days = values["Days"]?.toDoubleOrNull() ?: return null
        if (values["Frequency"] == "stat") return dose
        // Part units round up. If the catalogue gives 3 a day, dose 1.5 for 5 days gives
        // ceil(22.5) = 23. A total of zero becomes null.
        return kotlin.math.ceil(dose * perDay * days).takeIf { it > 0 }
    }

    /** A doctor with a lapsed licence must not be bookable. Null when fine. */
    fun licenceProblem(p: SyncedRecord?, on: LocalDate = LocalDate.now()): String? {
        // A null practitioner yields no problem. Any status other than "active" blocks first, and
        // its label appears in the message. Then a LicenseEnd strictly before the given day
        // blocks, so a licence ending on that day still counts. A missing or unreadable end date
        // passes.
        if (p == null) return null
        if (p["Status"] != "active")
            return "«${p["Name"]}» ${label(ClinicalCatalog.practitionerStates, p["Status"])}؛ لا يُحجز له حتى يُفعّل."
        val end = date(p["LicenseEnd"])
        if (end != null && end.isBefore(on))
            return "ترخيص «${p["Name"]}» منتهٍ منذ ${p["LicenseEnd"]}."
        return null
    }

    /** The safety engine: what's dangerous about prescribing [rx] to its
     *  patient, given everything else in the clinical tables. */
    fun rxAlerts(rx: SyncedRecord, data: RecordData): List<String> {
        // Collects every warning for this prescription: allergy, pregnancy and kidney checks
        // against the linked patient, then duplicate and interaction checks against the patient's
        // other orders. All matching is by substring on the lower-cased Drug and Brand text.
        // Patient checks are skipped when no patient is found.
        val patient = data.find("MedPatients", rx["patientKey"])
        val drug = (rx["Drug"] + " " + rx["Brand"]).lowercase()
        // When both names are blank the joined text is a single space, which isBlank treats as
        // blank, so an unnamed drug gets no alerts.
        if (drug.isBlank()) return emptyList()
        val out = mutableListOf<String>()

        if (patient != null) {
            val allergies = patient["Allergies"].lowercase()
            if (allergies.isNotBlank()) {
                // Each allergy family pairs trigger words with drug words. An alert needs a
                // trigger word in the patient's note and a family word in the drug text, and the
                // message names the family's first trigger word.
                for ((words, family) in ClinicalCatalog.allergyFamilies) {
                    if (words.any { allergies.contains(it.lowercase()) } && mentions(drug, family))
                        out += "المريض لديه حساسية مسجلة (${words.first()}) تشمل هذا الدواء"
                }
                // As a fallback, the note is split on Latin and Arabic commas, newlines and
                // semicolons. Any piece of four or more characters found in the drug text is
                // reported, but only while no allergy alert exists yet, so a family match
                // suppresses these.
                allergies.split(',', '،', '\n', ';').map { it.trim() }
                    .filter { it.length >= 4 }
                    .forEach { token ->
                        if (drug.contains(token) && out.none { "حساسية" in it })
                            out += "حساسية مسجلة: $token"
                    }
            }
            if (patient.bool("Pregnant") && mentions(drug, ClinicalCatalog.pregnancyAvoid))
                out += "المريضة حامل وهذا الدواء يُتجنب في الحمل"
            // Both kidney checks fire only for an eGFR between 0.1 and 29.9, so a zero reading is
            // not flagged. For example, 25 with metformin adds a warning.
            val eGfr = patient.number("Egfr")
            if (eGfr in 0.1..29.9 && mentions(drug, listOf("metformin", "ميتفورمين")))
                out += "eGFR ${fmt(eGfr, 0)}: الميتفورمين غير مناسب تحت 30"
            if (eGfr in 0.1..29.9 && mentions(drug, listOf("ibuprofen", "diclofenac", "naproxen",
                    "ايبوبروفين", "ديكلوفيناك")))
                out += "eGFR ${fmt(eGfr, 0)}: تجنب مضادات الالتهاب غير الستيرويدية"
        }

        // Duplicate therapy or a known interaction pair with another active order.
        val others = data.rows("MedPrescriptions").filter {
            // Only the same patient's orders still in force (active, dispensed or partial) are
            // compared. The record itself is excluded by key, so re-saving an order never matches
            // itself.
            it.key != rx.key && it["patientKey"] == rx["patientKey"] &&
                it["Status"] in setOf("active", "dispensed", "partial")
        }
        for (other in others) {
            val otherDrug = (other["Drug"] + " " + other["Brand"]).lowercase()
            // Duplicate therapy compares the trimmed generic Drug names case-insensitively. A
            // matching brand alone does not count.
            if (other["Drug"].isNotBlank() && other["Drug"].trim().equals(rx["Drug"].trim(), ignoreCase = true))
                out += "الدواء موصوف للمريض من قبل (${other.code})"
            for (pair in ClinicalCatalog.interactions) {
                // Each interaction pair is tested both ways, so either drug of the pair can be the
                // one being prescribed.
                val hits = (pair.first.any { drug.contains(it.lowercase()) } && pair.second.any { otherDrug.contains(it.lowercase()) }) ||
                    (pair.second.any { drug.contains(it.lowercase()) } && pair.first.any { otherDrug.contains(it.lowercase()) })
                if (hits) out += "تداخل مع ${other["Drug"]}: ${pair.effect}"
            }
        }
        // distinct drops repeated lines, for example when two other orders of the same drug
        // produce the same interaction text.
        return out.distinct()
    }

    /**
     * Callers pass already lower-cased drug text, so only the catalogue words need lowering here.
     */
    private fun mentions(drug: String, words: List<String>): Boolean =
        words.any { drug.contains(it.lowercase()) }

    // --- opinions ---

    /** Scans a post's text for personal data. Returns the problems found;
     *  empty when none. */
    fun personalData(post: Map<String, String>, data: RecordData): List<String> {
        // Title, body and answer are scanned as one text, and missing parts become empty lines.
        val text = listOf(post["Title"], post["Body"], post["Answer"]).joinToString("\n") { it.orEmpty() }
        val out = mutableListOf<String>()
        // Each kind of personal data adds at most one message, however many times it occurs.
        if (Phone.containsMatchIn(text)) out += "رقم هاتف أو هوية"
        if (Email.containsMatchIn(text)) out += "بريد إلكتروني"
        // Any registered patient's full name appearing verbatim.
        data.rows("MedPatients").map { it["Name"].trim() }
            .filter { it.length >= 6 && it.contains(' ') }
            .firstOrNull { text.contains(it) }?.let { out += "اسم مريض مسجل: $it" }
        // A registered patient's file number.
        data.rows("MedPatients").map { it.code }.filter { it.length >= 5 }
            .firstOrNull { text.contains(it) }?.let { out += "رقم طبي: $it" }
        return out
    }

    /**
     * Matches at least nine characters that start and end with a digit, with digits, spaces or
     * dashes between, after an optional plus. "12 345 6789" matches, and so does any long plain
     * number.
     */
    private val Phone = Regex("(\\+?\\d[\\d\\s\\-]{7,}\\d)")
    private val Email = Regex("[\\w.+-]+@[\\w-]+\\.[\\w.]+")

    // --- editorial checks at save ---

    fun validate(record: SyncedRecord, data: RecordData): String? {
        // Returns the first blocking message, or null to allow the save, so the order of checks
        // decides which problem the user sees. Tables without rules always pass.
        val status = record["Status"]
        when (record.table) {
            "MedLabOrders" -> {
                val test = ClinicalCatalog.labTest(record["Test"])
                // For quantitative tests, either a number or a text result counts as a result.
                val ready = if (test?.qualitative == true) record["ResultText"].isNotBlank()
                    else record["Result"].isNotBlank() || record["ResultText"].isNotBlank()
                if (status in setOf("resulted", "verified") && !ready)
                    return "اكتب النتيجة."
                if (status == "rejected" && record["RejectReason"].isBlank())
                    return "اكتب سبب رفض العينة."
                // A critical result cannot be verified until the person who was notified is
                // recorded.
                if (status == "verified" && record.bool("Critical") && record["CriticalNotifiedTo"].isBlank())
                    return "نتيجة حرجة: سجّل من أُبلغ بها قبل الاعتماد."
            }
            "MedAppointments" -> return appointmentProblem(record, data)
            "MedClaims" -> {
                // An approved amount above the claim is reported before any status-specific gap.
                if (record.number("Approved") > record.number("Amount"))
                    return "المقبول أكبر من المطالب."
                if (status in setOf("approved", "partial", "paid") && record.number("Approved") <= 0)
                    return "اكتب المبلغ المقبول."
                if (status == "partial" && record["RejectReason"].isBlank())
                    return "اكتب سبب الرفض الجزئي."
                if (status == "rejected" && record["RejectReason"].isBlank())
                    return "اكتب سبب الرفض."
                if (status != "draft" && (record.number("Amount") <= 0 || record["Services"].isBlank()))
                    return "اكتب الخدمات والمبلغ قبل الإرسال."
                if (status != "draft" && record["PolicyNo"].isBlank())
                    return "اكتب رقم البوليصة قبل الإرسال."
            }
            "MedPosts" -> {
                // "review" counts as publishing here, so personal data and story rules already
                // block sending a post for review.
                val published = status in setOf("review", "published")
                val pii = personalData(record.values, data)
                if (published && pii.isNotEmpty())
                    return "أزل البيانات الشخصية قبل النشر: " + pii.joinToString("، ") + "."
                if (published && record["Track"] == "story" && !record.bool("Anonymized"))
                    return "تجربة المريض تُنشر مجهولة الهوية فقط."
                if (published && record["Track"] == "story" && !record.bool("ConsentGiven"))
                    return "موافقة صاحب التجربة على النشر مطلوبة."
                if (status == "published" && record["Track"] == "science" && record["References"].isBlank())
                    return "المنشور العلمي يحتاج مراجعه."
                if (status == "published" && record["Track"] == "question" && record["Answer"].isBlank())
                    return "اكتب الإجابة قبل النشر."
                if (status == "published" && record["Track"] in setOf("science", "cme")) {
                    // A missing practitioner also fails, because a null status is never "active".
                    val author = data.find("MedPractitioners", record["practitionerKey"])
                    if (author?.get("Status") != "active")
                        return "المنشور العلمي يُنسب إلى ممارس موثّق نشط."
                }
            }
            "MedPractitioners" -> {
                // Activation checks run in order: identity, then licence verification, then expiry
                // against today. A licence ending today is still accepted.
                if (status == "active" && !record.bool("IdentityVerified"))
                    return "وثّق الهوية قبل تفعيل الممارس."
                if (status == "active" && !record.bool("LicenseVerified"))
                    return "وثّق الترخيص من جهته قبل تفعيل الممارس."
                if (status == "active") {
                    val end = date(record["LicenseEnd"])
                    if (end != null && end.isBefore(LocalDate.now())) return "الترخيص منتهٍ؛ لا يُفعّل."
                }
                if (record.bool("Remote") && record["LicenseCountry"].isBlank())
                    return "حدد دولة الترخيص للاستشارات عن بعد."
            }
            "MedConsents" -> {
                // Either date may be missing, and the ordering check then does not run.
                val from = date(record["StartDate"]); val to = date(record["EndDate"])
                if (from != null && to != null && to.isBefore(from)) return "تاريخ النهاية قبل البداية."
                if (record.bool("Signed") && record["SignedBy"].isBlank()) return "اكتب من وقّع الموافقة."
            }
            "MedPrescriptions" -> {
                // Alerts are computed first but reported after the duration check. prn and stat
                // orders may have no Days.
                val alerts = rxAlerts(record, data)
                if (record.number("Days") <= 0 && record["Frequency"] !in setOf("prn", "stat"))
                    return "حدد مدة العلاج."
                // One Override acknowledges all current alerts together, and the next check then
                // requires its reason.
                if (alerts.isNotEmpty() && !record.bool("Override"))
                    return "تنبيه: " + alerts.joinToString("؛ ") + ". راجعها ثم أقرّ بالوصف."
                if (record.bool("Override") && record["OverrideReason"].isBlank())
                    return "اكتب سبب الإقرار."
                if (status == "dispensed" && record.number("DispensedQty") <= 0)
                    return "اكتب الكمية المصروفة."
                // When the prescribed quantity is known, a partial dispense must stay below it;
                // for example, 20 prescribed and 20 dispensed is rejected.
                if (status == "partial" && record.number("Quantity") > 0 &&
                    record.number("DispensedQty") >= record.number("Quantity"))
                    return "الصرف الجزئي أقل من الكمية الموصوفة."
            }
            "MedEncounters" -> {
                // Once the stored copy is signed, any difference outside Addendum blocks the save.
                // Keys from both versions are compared, so a removed field also counts.
                data.find("MedEncounters", record.key)?.let { existing ->
                    if (existing["Status"] == "signed") {
                        val allowed = setOf("Addendum")
                        val edited = (record.values.keys + existing.values.keys)
                            .filter { it !in allowed && record[it] != existing[it] }
                        if (edited.isNotEmpty())
                            return "الزيارة موقّعة ولا تُعدّل؛ اكتب ما يلزم في «ملحق بعد التوقيع»."
                    }
                }
                // Codes are upper-cased before matching, so "j06.9" passes.
                val icd = record["Icd10"].trim().uppercase()
                if (icd.isNotBlank() && !icd.matches(Icd10))
                    return "رمز ICD-10 غير صحيح (مثال: J06.9)."
                // A temperature of zero counts as not entered, so only a reading that was given is
                // range-checked.
                if (record.number("Temp") > 0 && record.number("Temp") !in 30.0..45.0)
                    return "الحرارة خارج المدى الممكن."
                if (record.number("SpO2") > 100) return "تشبع الأكسجين لا يتجاوز 100%."
                if (record.number("Systolic") > 0 && record.number("Diastolic") > 0 &&
                    record.number("Systolic") <= record.number("Diastolic"))
                    return "الضغط الانقباضي أعلى من الانبساطي دائمًا."
                if (status == "signed" && record["Diagnosis"].isBlank() && icd.isBlank())
                    return "اكتب التشخيص قبل التوقيع."
                if (status == "signed" && record["Plan"].isBlank())
                    return "اكتب الخطة العلاجية قبل التوقيع."
            }
        }
        return null
    }

    /**
     * Matches a letter, a digit, then a digit or letter, optionally followed by a dot and one to
     * four digits or letters. "J06.9" matches; "J6" does not.
     */
    private val Icd10 = Regex("^[A-Z][0-9][0-9A-Z](\\.[0-9A-Z]{1,4})?$")

    /**
     * Checks a booking in order: a start time and duration, the practitioner's licence, the
     * remote-consultation rules, then overlaps with other bookings. It returns the first message
     * found.
     */
    private fun appointmentProblem(a: SyncedRecord, data: RecordData): String? {
        val start = at(a["StartAt"]) ?: return "حدد وقت الموعد."
        val duration = a.number("Minutes").toLong()
        if (duration <= 0) return "حدد مدة الموعد."
        // Cancelled, no-show and done bookings skip the licence and overlap checks, but the remote
        // rules still apply to them.
        val scheduling = a["Status"] !in setOf("cancelled", "noshow", "done")
        val doctor = data.find("MedPractitioners", a["practitionerKey"])
        val patient = data.find("MedPatients", a["patientKey"])

        if (scheduling) {
            // The licence is checked against the booking's own day, so a licence lapsing before a
            // future booking blocks it.
            licenceProblem(doctor, start.toLocalDate())?.let { return it }
        }
        // Remote consultations need a remote practitioner, the patient's consent and a matching licence country.
        if (a["Kind"] in ClinicalCatalog.remoteKinds) {
            if (doctor != null && !doctor.bool("Remote"))
                return "«${doctor["Name"]}» لا يقدم استشارات عن بعد."
            if (!a.bool("Consent"))
                return "موافقة المريض على الاستشارة عن بعد مطلوبة."
            // A patient with a blank Country, or no linked patient, is taken as "YE".
            val patientCountry = patient?.get("Country")?.ifBlank { "YE" } ?: "YE"
            val doctorCountry = doctor?.get("LicenseCountry").orEmpty()
            // CrossBorder is needed only when the doctor's licence country is known and differs
            // from the patient's.
            if (doctor != null && doctorCountry.isNotBlank() && doctorCountry != patientCountry &&
                !a.bool("CrossBorder"))
                return "المريض في ${label(ClinicalCatalog.countries, patientCountry)} " +
                    "والترخيص من ${label(ClinicalCatalog.countries, doctorCountry)}؛ فعّل «استشارة عابرة للحدود» إن كانت مسموحة."
        }
        if (!scheduling) return null
        // Overlaps for either party, ignoring the record we're editing.
        val end = start.plusMinutes(duration)
        // Times are treated as half-open ranges, so back-to-back bookings do not clash. For
        // example, 10:00 for 30 minutes and 10:30 for 20 minutes pass, while a 10:20 start
        // clashes.
        val clash = data.rows("MedAppointments").firstOrNull {
            if (it.key == a.key || it["Status"] in setOf("cancelled", "noshow", "done")) return@firstOrNull false
            if (it["practitionerKey"] != a["practitionerKey"] && it["patientKey"] != a["patientKey"])
                return@firstOrNull false
            val otherStart = at(it["StartAt"]) ?: return@firstOrNull false
            // A stored booking with zero or missing minutes still occupies one minute.
            val otherEnd = otherStart.plusMinutes(it.number("Minutes").toLong().coerceAtLeast(1))
            otherStart.isBefore(end) && start.isBefore(otherEnd)
        }
        clash?.let {
            // When both parties match, the practitioner is named.
            val who = if (it["practitionerKey"] == a["practitionerKey"]) "الممارس" else "المريض"
            return "$who محجوز في ${it["StartAt"].take(16)} (${it.code})؛ اختر وقتًا آخر."
        }
        return null
    }

    // --- preparation & derivations at save ---

    fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord {
        // Returns the record with save-time fields filled. r is reassigned on each change, so
        // later steps read earlier ones. Without a user, the stamped name is empty.
        val me = user?.fullName.orEmpty()
        var r = record
        when (record.table) {
            "MedLabOrders" -> {
                if (r["Status"] == "verified" && r["VerifiedBy"].isBlank()) r = r.with("VerifiedBy", me)
                // The flag is derived only while blank, so a flag from onChange or one typed by
                // the user is kept.
                if (r["Flag"].isBlank()) r = r.with("Flag", labFlag(r.values))
            }
            "MedAppointments" -> {
                // Fee and facility default from the practitioner.
                data.find("MedPractitioners", r["practitionerKey"])?.let { doctor ->
                    if (r.number("Fee") <= 0 && doctor.number("Fee") > 0)
                        // The practitioner's fee is copied only when the booking has none, so an
                        // explicit fee wins.
                        r = r.with("Fee", doctor["Fee"])
                    if (r["facilityKey"].isBlank() && doctor["facilityKey"].isNotBlank())
                        r = r.with("facilityKey", doctor["facilityKey"])
                }
            }
            "MedPosts" -> {
                if (r["Status"] == "published" && r["ReviewedBy"].isBlank()) r = r.with("ReviewedBy", me)
                if (r["Author"].isBlank()) {
                    // Author falls back to the linked practitioner's name, and otherwise to the
                    // current user.
                    val name = data.find("MedPractitioners", r["practitionerKey"])?.get("Name") ?: me
                    r = r.with("Author", name)
                }
            }
            "MedPractitioners" -> {
                if (r.bool("LicenseVerified") && r["VerifiedBy"].isBlank()) r = r.with("VerifiedBy", me)
            }
            "MedPrescriptions" -> {
                if (r["Status"] in setOf("dispensed", "partial") && r["DispensedBy"].isBlank())
                    r = r.with("DispensedBy", me)
            }
            "MedEncounters" -> {
                if (r["Status"] == "signed" && r["SignedBy"].isBlank()) r = r.with("SignedBy", me)
                if (r["Date"].isBlank()) r = r.with("Date", now())
                val icd = r["Icd10"].trim().uppercase()
                // The code is stored upper-cased and trimmed, the same form validate matches.
                r = r.with("Icd10", icd)
                // Pull the practitioner from the booking.
                data.find("MedAppointments", r["appointmentKey"])?.let {
                    // The practitioner is pulled from the booking only when the encounter has
                    // none.
                    if (r["practitionerKey"].isBlank())
                        r = r.with("practitionerKey", it["practitionerKey"])
                }
            }
        }
        return r
    }

    // --- derived values ---

    /** Body-mass index, or null when weight or height is implausible. */
    fun bmi(weight: Double, heightCm: Double): Double? =
        if (weight > 0 && heightCm > 50) weight / (heightCm / 100).pow(2) else null

    /** Out-of-range vitals as short labels. Empty when nothing is off. */
    fun vitalFlags(e: SyncedRecord): List<String> = buildList {
        // Lower bounds such as 0.1 and 1.0 treat zero as not measured. For example, a temperature
        // of 38.5 adds a fever label, while 0 adds nothing.
        val temp = e.number("Temp"); val pulse = e.number("Pulse")
        val sys = e.number("Systolic"); val dia = e.number("Diastolic")
        val resp = e.number("RespRate"); val spo2 = e.number("SpO2")
        val sugar = e.number("Glucose")
        if (temp >= 38.0) add("حمى ${fmt(temp)}°") else if (temp in 0.1..35.0) add("انخفاض حرارة ${fmt(temp)}°")
        if (pulse > 120) add("تسرع نبض ${fmt(pulse, 0)}") else if (pulse in 1.0..49.0) add("بطء نبض ${fmt(pulse, 0)}")
        // Very high pressure is checked first. 185/100 gives only the very-high label, and 150/85
        // gives high. Low pressure depends on systolic alone.
        if (sys >= 180 || dia >= 120) add("ضغط مرتفع جدًا ${fmt(sys, 0)}/${fmt(dia, 0)}")
        else if (sys >= 140 || dia >= 90) add("ضغط مرتفع ${fmt(sys, 0)}/${fmt(dia, 0)}")
        else if (sys in 1.0..89.0) add("ضغط منخفض ${fmt(sys, 0)}/${fmt(dia, 0)}")
        if (resp > 24) add("تسرع تنفس ${fmt(resp, 0)}")
        if (spo2 in 1.0..91.0) add("نقص أكسجين ${fmt(spo2, 0)}%")
        if (sugar >= 250) add("سكر مرتفع ${fmt(sugar, 0)}")
        else if (sugar in 1.0..69.0) add("هبوط سكر ${fmt(sugar, 0)}")
    }

    /**
     * Age comes from the shared medical catalogue rule, so clinical screens and that rule agree.
     */
    fun age(patient: SyncedRecord?): Int? = MedicalCatalog.ageOf(patient)
}
