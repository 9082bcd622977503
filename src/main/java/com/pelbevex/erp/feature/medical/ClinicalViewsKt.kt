/*
 * Builds printable PelbevexReport documents from synced clinical records: a patient summary, a visit
 * report, a prescription form and a lab result. Each builder reads fields from a SyncedRecord by
 * string key and looks up related records through RecordData, such as the patient, the
 * practitioner or prescription rows. It then assembles titled sections in a fixed order, with meta
 * lines and a docCode. factsOf supplies the patient block shared by every report, and
 * summaryReport takes its alerts and grouped rows from summaryOf.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.num

private fun summaryRows(data: RecordData, key: String, table: String) =
    data.rows(table).filter { it["patientKey"] == key }

/**
 * Accepts a null patient: every value falls back to an empty string, and the final filter drops
 * blank pairs, so a null patient yields an empty list. The gender and age entry joins only the
 * parts that are non-null, e.g. a gender label and age 42 give "label • 42 سنة", and it disappears
 * when both parts are missing.
 */
private fun factsOf(patient: SyncedRecord?): List<Pair<String, String>> = listOf(
    "المريض" to (patient?.get("Name").orEmpty()),
    "الرقم الطبي" to (patient?.code.orEmpty()),
    "الجنس والعمر" to listOfNotNull(
        patient?.let { ClinicalRules.label(MedicalCatalog.genders, it["Gender"]) },
        ClinicalRules.age(patient)?.let { "$it سنة" }
    ).joinToString(" • "),
    "فصيلة الدم" to (patient?.get("BloodType").orEmpty()),
    "الحساسية" to (patient?.get("Allergies").orEmpty())
).filter { it.second.isNotBlank() }

/** A summary computed from the recorded rows, not a medical opinion. */
internal fun summaryReport(p: SyncedRecord, data: RecordData): PelbevexReport {
    // summaryOf supplies the alerts and the titled row groups; this report reads nothing else from
    // it.
    val s = summaryOf(p, data)
    val sections = buildList<ReportSection> {
        add(ReportSection.Facts("بيانات المريض",
            factsOf(p)))
        // The alerts paragraph is added only when at least one alert exists, and each alert goes
        // on its own line.
        if (s.alerts.isNotEmpty())
            add(ReportSection.Paragraph("تنبيهات",
                s.alerts.joinToString("\n")))
        // Empty groups are skipped and each group is capped at its first 15 rows, so a group of 20
        // rows prints 15 bullets; only the first element of each row pair is shown.
        s.sections.forEach { (title, rows) ->
            if (rows.isNotEmpty())
                add(ReportSection.Paragraph(title,
                    rows.take(15).joinToString("\n") { "• " + it.first }))
        }
    }
    return PelbevexReport(
        eyebrow = "الملخص الطبي",
        title = p["Name"] + " • " + p.code,
        sections = sections,
        meta = buildList {
            add("ملخص محسوب من السجلات المسجلة في النظام، وليس رأيًا طبيًا.")
        },
        docCode = "MED"
    )
}

/** تقرير الزيارة — الفحوصات والتشخيص والوصفات في مستند واحد. */
private fun encounterReport(e: SyncedRecord, data: RecordData): PelbevexReport {
    // The patient may be null; factsOf and the orEmpty in the title both tolerate that.
    val patient = data.patient(e)
    // A vital is listed only when its numeric value is above zero, so zero or unrecorded readings
    // are left out. Blood pressure is keyed on Systolic and printed as systolic/diastolic, e.g.
    // 120 and 80 give "120/80". Other vitals go through ClinicalRules.fmt, with a trailing ".0"
    // removed.
    val vitals = listOf("الحرارة" to "Temp", "النبض" to "Pulse", "الضغط" to "Systolic",
        "التنفس" to "RespRate", "SpO₂" to "SpO2", "السكر" to "Glucose", "الوزن" to "Weight")
        .filter { e.number(it.second) > 0 }
        .map { (n, k) -> n to (if (k == "Systolic")
            "${num(e.number("Systolic"))}/${num(e.number("Diastolic"))}"
        else ClinicalRules.fmt(e.number(k)).removeSuffix(".0")) }
    // Selects the prescriptions whose encounterKey equals this visit's key.
    val rx = data.rows("MedPrescriptions")
        .filter { it["encounterKey"] == e.key }
    return PelbevexReport(
        eyebrow = "تقرير زيارة",
        title = (patient?.get("Name").orEmpty()) + " • " +
            e["Date"].take(16),
        kpis = listOf(ReportKpi("الحالة",
            e.label(ClinicalCatalog.encounterStates, "Status"))),
        sections = buildList<ReportSection> {
            add(ReportSection.Facts("المريض", factsOf(patient)))
            // This section is always added, even when both complaint and history are blank, which
            // leaves an empty paragraph.
            add(ReportSection.Paragraph("الشكوى والقصة",
                listOf(e.get("Complaint"), e.get("History"))
                    .filter { !it.isNullOrBlank() }.joinToString("\n")))
            if (vitals.isNotEmpty())
                add(ReportSection.Facts("العلامات الحيوية", vitals))
            (e.get("Examination")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("الفحص السريري", it))
            }
            // Joins the ICD-10 code and the diagnosis with a dash, skipping blanks, and shows "—"
            // when both are empty.
            add(ReportSection.Paragraph("التشخيص",
                listOf(e.get("Icd10"), e.get("Diagnosis"))
                    .filter { !it.isNullOrBlank() }.joinToString(" — ")
                    .ifBlank { "—" }))
            (e.get("Plan")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("الخطة", it))
            }
            // The prescription table appears only when the visit has linked prescriptions, with
            // one row per prescription built from its title and sig().
            if (rx.isNotEmpty()) add(ReportSection.Table(
                title = "الوصفات",
                columns = listOf(ReportColumn("الدواء", 1.4f),
                    ReportColumn("الاستعمال", 2.6f)),
                rows = rx.map { ReportRow(listOf(it.title, sig(it))) }))
            (e.get("Addendum")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("ملحق", it))
            }
        },
        meta = buildList {
            // Falls back from the linked practitioner's name to SignedBy, then to "—".
            add("الطبيب: " + (data.practitioner(e)?.get("Name")
                ?: e.get("SignedBy").ifBlank { "—" }))
            e.get("FollowUp").takeIf { it.isNotBlank() }?.let { add("المتابعة: $it") }
        },
        docCode = "ENC"
    )
}

/** نموذج الوصفة الطبية. */
private fun prescriptionReport(rx: SyncedRecord, data: RecordData): PelbevexReport {
    // When no practitioner is found, the name shows "—" and the license line becomes null, which
    // filterNotNull removes.
    val doctor = data.practitioner(rx)
    return PelbevexReport(
        eyebrow = "وصفة طبية",
        title = rx.code,
        sections = buildList<ReportSection> {
            add(ReportSection.Facts("المريض", factsOf(data.patient(rx))))
            // A single-row table: title and Brand are joined with " / " when non-blank, followed
            // by the usage from sig() and the quantity formatted by num.
            add(ReportSection.Table(
                title = "الدواء",
                columns = listOf(ReportColumn("الدواء", 1.4f),
                    ReportColumn("الاستعمال", 2.2f),
                    ReportColumn("الكمية", 0.7f)),
                rows = listOf(ReportRow(listOf(
                    listOf(rx.title, rx.get("Brand"))
                        .filter { !it.isNullOrBlank() }.joinToString(" / "),
                    sig(rx), num(rx.number("Quantity")))))))
            (rx.get("Instructions")?.takeIf { it.isNotBlank() })?.let {
                add(ReportSection.Paragraph("تعليمات", it))
            }
        },
        meta = listOf(
            "الطبيب: " + (doctor?.get("Name") ?: "—"),
            doctor?.let { "ترخيص " + it.get("LicenseNo") },
            "التكرارات: " + num(rx.number("Refills"))
        ).filterNotNull(),
        docCode = "RX"
    )
}

/** تقرير التحليل — القيمة والمدى والتقييم + الشرح المبسّط. */
private fun labReport(lab: SyncedRecord, data: RecordData): PelbevexReport {
    // اختبار نصي (موجب/سلبي): لا قيمة رقمية ولا رنج مرجعي
    val qualitative = ClinicalCatalog.labTest(lab["Test"])?.qualitative == true
    // The critical KPI is added only when Critical is true and shows who was notified, or "—". In
    // meta, take(16) keeps at most the first 16 characters of each timestamp.
    return PelbevexReport(
        eyebrow = "نتيجة تحليل",
        title = (ClinicalCatalog.labTest(lab["Test"])?.name ?: lab["Test"]) +
            " • " + lab.code,
        kpis = listOfNotNull(
            ReportKpi("الحالة",
                lab.label(ClinicalCatalog.labStates, "Status")),
            if (lab.bool("Critical"))
                ReportKpi("نتيجة حرجة", lab.get("CriticalNotifiedTo")
                    .ifBlank { "—" }) else null
        ),
        sections = buildList<ReportSection> {
            add(ReportSection.Facts("المريض", factsOf(data.patient(lab))))
            // The result column prefers Result and falls back to ResultText when Result is blank.
            // For non-qualitative tests the range is "low – high" with each missing bound shown as
            // "—", e.g. RefLow 3.5 and no RefHigh give "3.5 – —".
            add(ReportSection.Table(
                title = "النتيجة",
                columns = listOf(ReportColumn("التحليل", 1.4f),
                    ReportColumn("النتيجة", 1.0f), ReportColumn("الوحدة", 0.7f),
                    ReportColumn("المدى", 1.0f), ReportColumn("التقييم", 0.8f)),
                rows = listOf(ReportRow(listOf(
                    ClinicalCatalog.labTest(lab["Test"])?.name ?: lab["Test"],
                    lab.get("Result").ifBlank { lab.get("ResultText") },
                    lab.get("Unit"),
                    if (qualitative) "—" else
                        (lab.get("RefLow").ifBlank { "—" }) + " – " +
                            (lab.get("RefHigh").ifBlank { "—" }),
                    lab.label(ClinicalCatalog.labFlags, "Flag"))))))
            // The plain-language paragraph from labExplanation is always added, after the result
            // table.
            add(ReportSection.Paragraph(
                "شرح مبسط للمريض", labExplanation(lab)))
        },
        meta = listOf(
            "العينة: " + lab.get("Specimen") + " • سُحبت " +
                lab.get("CollectedAt").take(16),
            "اعتمدها: " + (lab.get("VerifiedBy").ifBlank { "—" }) +
                " " + lab.get("VerifiedAt").take(16)
        ),
        docCode = "LAB"
    )
}
