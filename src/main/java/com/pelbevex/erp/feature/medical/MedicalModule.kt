/*
 * Supplies the per-table behaviour of the Med* record screens: filter choices, list order, field
 * visibility, auto-filled values, save validation, pre-save preparation, delete rules and the
 * composables drawn for metrics, cards and editor extras. Every override first checks whether the
 * table is one of the clinical tables and, if so, hands off to ClinicalRules or the clinical
 * composables; the imaging order logic in this class covers only the remaining tables. onChange
 * keeps the editor's value map consistent while typing, validate stops a save with the first
 * Arabic message that applies, and prepare finalises the record that is stored.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.runtime.Composable
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RecordField
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.clinicalTables
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.RecordModule

/** وحدة الأشعة والعيادة: الفرز والظهور والتحقق والبطاقات لجداول Med*. */
internal class MedicalModule(
    private val graph: AppGraph,
    private val tenant: String,
    private val onOpenPage: (String) -> Unit,
) : RecordModule({ teal }, "لا توجد سجلات بعد.") {

    // Returns the field a table's list can be filtered on, paired with its catalog of
    // value-to-label options; tables not listed get null and show no filter.
    override fun filterOptions(table: String): Pair<String, List<Pair<String, String>>>? = when (table) {
        "MedPatients" -> "Gender" to MedicalCatalog.genders
        "MedOrders" -> "Status" to MedicalCatalog.orderStates
        "MedDevices" -> "Status" to MedicalCatalog.deviceStates
        "MedMaintenance" -> "Kind" to MedicalCatalog.maintenanceKinds
        // العيادة
        "MedPractitioners" -> "Status" to ClinicalCatalog.practitionerStates
        "MedFacilities" -> "Kind" to ClinicalCatalog.facilityKinds
        "MedAppointments" -> "Status" to ClinicalCatalog.appointmentStates
        "MedEncounters" -> "Status" to ClinicalCatalog.encounterStates
        "MedPrescriptions" -> "Status" to ClinicalCatalog.rxStates
        "MedLabOrders" -> "Status" to ClinicalCatalog.labStates
        "MedConsents" -> "Purpose" to ClinicalCatalog.consentPurposes
        "MedDocuments" -> "Kind" to ClinicalCatalog.documentKinds
        "MedClaims" -> "Status" to ClinicalCatalog.claimStates
        "MedPosts" -> "Track" to ClinicalCatalog.postTracks
        else -> null
    }

    // Boolean sort keys put false before true, so each "finished" test pushes closed rows below
    // open ones. For MedOrders, negating the priority's catalog index puts later catalog entries
    // first, and an unknown priority (index -1, key 1) goes after all known ones; ties then fall
    // back to ScheduledAt, or CreatedAt when that is blank, oldest first.
    override fun sort(table: String, rows: List<SyncedRecord>): List<SyncedRecord> = when (table) {
        "MedPatients" -> rows.sortedByDescending { it["CreatedAt"] }
        "MedOrders" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] in setOf("signed", "cancelled") }
                .thenBy { -MedicalCatalog.priorities.indexOfFirst { p -> p.first == it["Priority"] } }
                .thenBy { it["ScheduledAt"].ifBlank { it["CreatedAt"] } },
        )
        "MedDevices" -> rows.sortedWith(compareBy<SyncedRecord> { it["Status"] == "working" }.thenBy { it["Name"] })
        "MedMaintenance" -> rows.sortedByDescending { it["Date"] }
        // العيادة
        "MedAppointments" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] in setOf("done", "cancelled", "noshow") }
                .thenBy { it["StartAt"] },
        )
        "MedEncounters" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] == "signed" }.thenByDescending { it["Date"] },
        )
        "MedLabOrders" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] in setOf("verified", "rejected", "cancelled") }
                .thenByDescending { it.bool("Critical") }
                .thenBy { it["Priority"] == "routine" }
                .thenByDescending { it["CreatedAt"] },
        )
        "MedPrescriptions" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] != "active" }.thenByDescending { it["CreatedAt"] },
        )
        "MedConsents" -> rows.sortedWith(
            compareBy<SyncedRecord> { !consentActive(it) }.thenByDescending { it["StartDate"] },
        )
        "MedDocuments" -> rows.sortedByDescending { it["Date"].ifBlank { it["CreatedAt"] } }
        "MedClaims" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] == "paid" }.thenByDescending { it["SubmittedAt"] },
        )
        "MedPosts" -> rows.sortedWith(
            compareBy<SyncedRecord> { it["Status"] != "review" }
                .thenByDescending { it["PublishedAt"].ifBlank { it["CreatedAt"] } },
        )
        else -> rows.sortedBy { it.title }
    }

    // A missing key reads as an empty string, so an unset Modality or Status hides every field
    // that depends on it.
    override fun visible(field: RecordField, values: Map<String, String>): Boolean {
        // When ClinicalRules maps the field to a table, its answer is final and the imaging rules
        // below are skipped.
        ClinicalRules.tableOf(field)?.let { return ClinicalRules.visible(it, field, values) }
        val modality = values["Modality"].orEmpty()
        val status = values["Status"].orEmpty()
        // Contrast is stored as the string "1" when ticked; any other value counts as no contrast.
        val contrast = values["Contrast"] == "1"
        return when (field.name) {
            "StartedAt" -> status in MedicalCatalog.examStates
            "CompletedAt" -> status in setOf("completed", "reported", "signed")
            "ContrastAgent", "ContrastVolume" -> contrast
            "RenalChecked" -> contrast
            "AllergyChecked" -> contrast
            "Pregnant" -> values["Gender"] == "F"
            "PregnancyChecked" -> MedicalCatalog.modality(modality)?.ionizing == true
            "CTDIvol", "DLP" -> modality == "CT" || modality == "CTA"
            "DAP" -> modality in setOf("XA", "DX", "MG", "PX")
            "FluoroMinutes" -> modality == "XA"
            "EffectiveDose" -> MedicalCatalog.modality(modality)?.ionizing == true
            "Activity" -> modality == "NM"
            "MetalScreened" -> modality == "MR"
            "ConsentSigned" -> contrast || modality == "XA"
            "MppsUid", "StudyUid", "Images" -> false
            "Impression", "Findings", "PatientExplanation", "Radiologist", "ReportedAt", "Critical" ->
                status in setOf("completed", "reported", "signed")
            // يظهر عند تعليم النتيجة حرجة فقط
            "CriticalNotifiedTo" -> values["Critical"] == "1"
            else -> true
        }
    }

    // Mutates the editor's value map in place and only ever fills blanks, so re-selecting a status
    // never overwrites a time the user already has.
    override fun onChange(table: String, name: String, value: String, values: MutableMap<String, String>) {
        if (table in com.pelbevex.erp.data.model.clinicalTables) {
            ClinicalRules.onChange(table, name, value, values)
            return
        }
        // Only imaging orders have automatic fields outside the clinical tables.
        if (table != "MedOrders") return
        if (name == "Status") {
            // A status that jumps straight ahead stamps each earlier missing time as well; for
            // example, choosing "reported" fills CompletedAt and ReportedAt at once if both are
            // empty.
            if (value in MedicalCatalog.examStates && values["StartedAt"].isNullOrBlank()) values["StartedAt"] = now()
            if (value in setOf("completed", "reported", "signed") && values["CompletedAt"].isNullOrBlank())
                values["CompletedAt"] = now()
            if (value in setOf("reported", "signed") && values["ReportedAt"].isNullOrBlank())
                values["ReportedAt"] = now()
            if (value == "scheduled" && values["ScheduledAt"].isNullOrBlank())
                values["ScheduledAt"] = now()
        }
        if (name == "Contrast" && value == "1" && values["ContrastAgent"].isNullOrBlank()) {
            // Suggests a default agent by modality: MR gets "gadolinium", NM gets "tracer", and
            // everything else gets "iodine". It does this only when no agent has been entered.
            values["ContrastAgent"] = when (values["Modality"]) { "MR" -> "gadolinium"; "NM" -> "tracer"; else -> "iodine" }
        }
        // إعادة حساب الجرعة فقط عند تغيّر مدخلاتها.
        if (name in setOf("DLP", "DAP", "Activity", "BodyRegion", "Modality", "Exam")) {
            // A temporary record is built from a snapshot of the map because effectiveDose reads a
            // SyncedRecord. If it returns null, the previous EffectiveDose stays.
            MedicalCatalog.effectiveDose(SyncedRecord("MedOrders", "", values.toMap()))?.let {
                // Locale.US keeps the decimal point a dot whatever the device locale, with three
                // decimals, so 1.23456 becomes "1.235".
                values["EffectiveDose"] = java.lang.String.format(java.util.Locale.US, "%.3f", it)
            }
        }
    }

    // Returns the first failing message or null, so the order of checks decides which problem the
    // user sees first.
    override fun validate(record: SyncedRecord, data: RecordData): String? {
        if (record.table in com.pelbevex.erp.data.model.clinicalTables) return ClinicalRules.validate(record, data)
        if (record.table == "MedMaintenance" && record["deviceKey"].isBlank()) return "اختر الجهاز."
        if (record.table != "MedOrders") return null
        val status = record["Status"]
        val patient = patientOf(data, record)
        val modality = record["Modality"]
        val hot = status in MedicalCatalog.examStates
        // Device checks run only when a device is linked. An order cannot be scheduled, arrived or
        // in progress on a device whose status is not "working".
        deviceOf(data, record)?.let { device ->
            if (status in setOf("scheduled", "arrived", "inprogress") && device["Status"] != "working")
                return "الجهاز «${device["Name"]}» ${device.label(MedicalCatalog.deviceStates, "Status")}؛ اختر جهازًا يعمل."
            // Besides an exact modality match, a DOP order may use a US device and a CTA order a
            // CT or MR device.
            val compatible = device["Modality"] == modality ||
                (modality == "DOP" && device["Modality"] == "US") ||
                (modality == "CTA" && device["Modality"] in setOf("CT", "MR"))
            if (!compatible) return "الجهاز «${device["Name"]}» ليس من نوع ${MedicalCatalog.modality(modality)?.name}."
        }
        // The safety checks below apply only while the status is one of the exam states.
        if (hot) {
            val age = MedicalCatalog.ageOf(patient)
            // An unknown age is treated as child-bearing age, so a missing birth date still forces
            // the pregnancy check; the range 10 to 55 is inclusive.
            val fertile = age == null || age in 10..55
            if (ionizing(record.values) && patient?.get("Gender") == "F" && fertile && !record.bool("PregnancyChecked"))
                return "فحص بإشعاع مؤين لامرأة في سن الإنجاب: تحقق من الحمل أولًا."
            if (modality == "MR" && !record.bool("MetalScreened"))
                // Any implants recorded on the patient are appended to the message to guide the MR
                // safety screening.
                return "أكمل استبيان السلامة المغناطيسية قبل الرنين" +
                    (patient?.get("Implants")?.takeIf { it.isNotBlank() }?.let { " (المريض لديه: $it)" } ?: "") + "."
            if (record.bool("Contrast") && !record.bool("RenalChecked")) return "تحقق من وظائف الكلى قبل الصبغة."
            if (record.bool("Contrast") && !record.bool("AllergyChecked")) return "تحقق من الحساسية قبل الصبغة."
            if ((record.bool("Contrast") || modality == "XA") && !record.bool("ConsentSigned"))
                return "إقرار الموافقة غير موقّع."
        }
        // Reporting and signing both require an impression, and a critical result also requires
        // the person notified.
        if (status in setOf("reported", "signed") && record["Impression"].isBlank()) return "اكتب الخلاصة قبل اعتماد التقرير."
        if (status in setOf("reported", "signed") && record.bool("Critical") && record["CriticalNotifiedTo"].isBlank())
            return "نتيجة حرجة: سجّل من أُبلغ بها قبل اعتماد التقرير."
        if (status == "signed" && record["Radiologist"].isBlank()) return "اكتب اسم الطبيب المقرِّر."
        return null
    }

    // Runs on save, after validation passes.
    override fun prepare(record: SyncedRecord, data: RecordData, user: AuthUser?): SyncedRecord {
        if (record.table in com.pelbevex.erp.data.model.clinicalTables) return ClinicalRules.prepare(record, data, user)
        if (record.table != "MedOrders") return record
        var out = record
        // The dose is recomputed from the final values even if onChange already set it, so
        // imported or bulk-edited orders get the same three-decimal figure.
        MedicalCatalog.effectiveDose(out)?.let { out = out.with("EffectiveDose", java.lang.String.format(java.util.Locale.US, "%.3f", it)) }
        // A signed order without a radiologist takes the current user's full name, or an empty
        // string when there is no user.
        if (out["Status"] == "signed" && out["Radiologist"].isBlank()) out = out.with("Radiologist", user?.fullName.orEmpty())
        return out
    }

    // Deleting a device also returns its maintenance rows, matched by deviceKey, to be removed
    // with it; every other table has no cascade.
    override fun cascade(record: SyncedRecord, data: RecordData): List<SyncedRecord> =
        if (record.table == "MedDevices") data.rows("MedMaintenance").filter { it["deviceKey"] == record.key } else emptyList()

    /** الزيارة الموقّعة لا تُحذف. */
    override fun canDelete(record: SyncedRecord): Boolean =
        record.table != "MedEncounters" || record["Status"] != "signed"

    // Text shown in the delete confirmation. An empty string means the table has no extra note.
    override fun deleteNote(record: SyncedRecord): String = when (record.table) {
        "MedPractitioners" -> "تبقى مواعيده وزياراته في السجل."
        "MedDocuments" -> "تبقى ملفاته المرفوعة على الخادم."
        "MedDevices" -> "يُحذف معه سجل صيانته."
        "MedPatients" -> "تبقى فحوصه وزياراته ووصفاته وتحاليله في السجل."
        else -> ""
    }

    @Composable
    override fun Metrics(table: String, data: RecordData) {
        // Clinical tables get clinical tiles and all other Med tables get imaging tiles, drawn
        // through the shared MetricTiles.
        MetricTiles(
            if (table in clinicalTables) clinicalTiles(table, data) else medicalTiles(table, data)
        )
    }

    @Composable
    override fun Card(record: SyncedRecord, data: RecordData, actions: RecordActions) {
        if (record.table in clinicalTables) ClinicalCard(record, data, actions) else MedicalCard(record, data, actions)
    }

    @Composable
    override fun EditorExtra(
        record: SyncedRecord,
        isNew: Boolean,
        data: RecordData,
        actions: RecordActions,
    ) {
        // Documents are dispatched before the clinical branch, so they always get DocumentExtra
        // with graph and tenant access rather than ClinicalExtra.
        if (record.table == "MedDocuments") {
            DocumentExtra(record, data, graph, tenant, actions)
            return
        }
        if (record.table in clinicalTables) {
            ClinicalExtra(record, isNew, data, actions, onOpenPage)
            return
        }
        // Patient summaries and device history need existing data, so they appear only for saved
        // records, not for new ones.
        when (record.table) {
            "MedOrders" -> OrderExtra(record, isNew, data, graph, tenant, actions)
            "MedDevices" -> { GatewayCard(graph, tenant, record["AeTitle"]); if (!isNew) DeviceHistory(record, data) }
            "MedPatients" -> if (!isNew) PatientSummary(record, data, actions)
        }
    }
}

/** A local time stamp to the minute, as the order's time fields store it. */
private fun now(): String = java.time.LocalDateTime.now().withSecond(0).withNano(0).toString()

private fun patientOf(data: RecordData, record: SyncedRecord): SyncedRecord? = data.find("MedPatients", record["patientKey"])

private fun deviceOf(data: RecordData, record: SyncedRecord): SyncedRecord? = data.find("MedDevices", record["deviceKey"])

/** Whether the order's modality uses ionizing radiation (unknown modalities do not). */
private fun ionizing(values: Map<String, String>): Boolean = MedicalCatalog.modality(values["Modality"].orEmpty())?.ionizing == true
