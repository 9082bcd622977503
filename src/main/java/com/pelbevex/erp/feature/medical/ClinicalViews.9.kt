/*
 * Builds a patient's clinical summary by pulling each record table's rows for the patient key
 * through summaryOfRows, then filtering them by status and sorting them newest first. The
 * resulting lists feed two outputs: short alert strings taken from patient fields and critical
 * labs, and titled sections. Each section pairs a display line with its source row. All sorting
 * compares raw text fields, so it follows chronology only when dates share one format.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.num
import java.time.LocalDateTime

// ── Patient snapshot derived live from the records ────────────────────

// الملف الطبي الموحَّد مشتقّ من السجلات وقت العرض — لا يُخزَّن
// (المصدر الواحد): فحص جديد يظهر في الملخص تلقائياً.
private fun summaryOf(p: SyncedRecord, data: RecordData): Summary {
    val pk = p.key
    // Visits are ordered newest first, and later steps depend on that order: the vitals and
    // diagnosis picks keep the first matching row.
    val intake = summaryOfRows(data, pk, "MedEncounters")
        .sortedByDescending { it.get("Date") }
    val activeRx = summaryOfRows(data, pk, "MedPrescriptions")
        .filter { it.get("Status") in setOf("active", "dispensed", "partial") }
        .sortedByDescending { it.get("CreatedAt") }
    val labs = summaryOfRows(data, pk, "MedLabOrders")
        .filter { it.get("Status") in setOf("resulted", "verified") }
        .sortedByDescending { it.get("ResultedAt") }
    val imaging = summaryOfRows(data, pk, "MedOrders")
        .filter { it.get("Status") != "cancelled" }
        .sortedByDescending { it.get("CompletedAt").ifBlank { it.get("CreatedAt") } }
    val now = LocalDateTime.now()
    val upcoming = summaryOfRows(data, pk, "MedAppointments")
        .filter {
            // A StartAt that fails to parse yields null, and `== true` then excludes that
            // appointment.
            it.get("Status") in setOf("booked", "confirmed") &&
                (ClinicalRules.at(it.get("StartAt"))?.isAfter(now) == true)
        }
        .sortedBy { it.get("StartAt") }
    val consents = summaryOfRows(data, pk, "MedConsents").filter(::consentActive)

    // تنبيهات سريرية
    val alerts = buildList {
        if (p.get("Allergies").isNotBlank()) add("حساسية: ${p.get("Allergies").replace('\n', '،')}")
        if (p.bool("ContrastAllergy")) add("حساسية من الصبغة")
        if (p.bool("Pregnant")) add("حامل")
        // Only values from 0.1 to 59.9 raise an alert. For example, 45 gives "eGFR 45", while 60,
        // 0 and a missing value give nothing.
        p.number("Egfr")?.takeIf { it in 0.1..59.9 }?.let { add("eGFR ${num(it)}") }
        if (p.get("Implants").isNotBlank()) add("مزروعات: ${p.get("Implants")}")
        // Because labs are sorted newest first, this picks the most recent critical result.
        labs.firstOrNull { it.bool("Critical") }?.let { add("آخر نتيجة حرجة: ${resultLine(it)}") }
    }

    // A visit counts as having vitals only if systolic, temperature or SpO2 is positive, so a row
    // with pulse alone is skipped.
    val latestVitals = intake.firstOrNull {
        it.number("Systolic") > 0.0 || it.number("Temp") > 0.0 || it.number("SpO2") > 0.0
    }
    val chronicList = p.get("Chronic").split('\n', '،', ',')
        .map { it.trim() }.filter(String::isNotBlank)
    val dxList = intake.filter { it.get("Diagnosis").isNotBlank() || it.get("Icd10").isNotBlank() }
        .distinctBy { it.get("Icd10").ifBlank { it.get("Diagnosis") } }
    val latestLabs = labs.distinctBy { it.get("Test") }
        .sortedBy { it.get("Flag").let { f -> if (f in setOf("", "N", "NEG")) 1 else 0 } }

    // مجموع الجرعة التراكمية للأشعة المؤينة.
    val cumulative = imaging.sumOf { it.number("EffectiveDose") }

    val sections = listOf(
        "الأمراض المزمنة" to chronicList.map { it to null },
        "آخر العلامات الحيوية" to listOfNotNull(
            latestVitals?.let {
                buildList {
                    // Diastolic is printed only together with a positive systolic; the lambda
                    // ignores its argument and reads both fields.
                    it.number("Systolic").takeIf { v -> v > 0.0 }?.let { _ ->
                        add("ضغط ${num(it.number("Systolic"))}/${num(it.number("Diastolic"))}")
                    }
                    it.number("Pulse").takeIf { v -> v > 0.0 }?.let { add("نبض ${num(it)}") }
                    it.number("Temp").takeIf { v -> v > 0.0 }?.let { add("حرارة ${ClinicalRules.fmt(it)}") }
                    it.number("SpO2").takeIf { v -> v > 0.0 }?.let { add("SpO₂ ${num(it)}%") }
                    it.number("Glucose").takeIf { v -> v > 0.0 }?.let { add("سكر ${num(it)}") }
                    ClinicalRules.bmi(it.number("Weight"), it.number("Height"))
                        ?.let { b -> add("BMI ${ClinicalRules.fmt(b)}") }
                }.joinToString(" • ") + " (${it.get("Date").take(10)})" to it
            }
        ),
        "التشخيصات" to dxList.map {
            buildList {
                if (it.get("Icd10").isNotBlank()) add(it.get("Icd10"))
                if (it.get("Diagnosis").isNotBlank()) add(it.get("Diagnosis"))
            }.joinToString(" ") + " — " + it.get("Date").take(10) to it
        },
        "الأدوية الحالية" to activeRx.map { "${it.title} — ${sig(it)}" to it },
        "آخر التحاليل" to latestLabs.map { "${resultLine(it)} — ${it.get("ResultedAt").take(10)}" to it },
        ("الأشعة والتشخيص" + if (cumulative > 0.0) " (جرعة تراكمية ${ClinicalRules.fmt(cumulative, 2)} mSv)" else "") to imaging.map {
            // An unknown modality code gives an empty name rather than failing.
            val modality = MedicalCatalog.modality(it.get("Modality"))?.name.orEmpty()
            "$modality — ${it.get("Exam")} • " +
                "${ClinicalRules.label(MedicalCatalog.orderStates, it.get("Status"))}" +
                (if (it.get("Impression").isBlank()) "" else ": ${it.get("Impression")}") to it
        },
        "الزيارات" to intake.map { "${it.get("Date").take(10)} — ${it.get("Complaint")}" to it },
        "المواعيد القادمة" to upcoming.map {
            "${it.get("StartAt").take(16)} — ${ClinicalRules.label(ClinicalCatalog.appointmentKinds, it.get("Kind"))}" +
                " مع ${data.find("MedPractitioners", it.get("practitionerKey"))?.get("Name").orEmpty()}" to it
        },
        "المستندات" to summaryOfRows(data, pk, "MedDocuments")
            .sortedByDescending { it.get("Date").ifBlank { it.get("CreatedAt") } }
            .map { ("${it.get("Title")} — ${ClinicalRules.label(ClinicalCatalog.documentKinds, it.get("Kind"))} " +
                it.get("Date")).trim() to it },
        "الموافقات السارية" to consents.map {
            "${ClinicalRules.label(ClinicalCatalog.consentPurposes, it.get("Purpose"))} — ${it.get("Grantee")}" to it
        }
    )
    return Summary(alerts, sections)
}
