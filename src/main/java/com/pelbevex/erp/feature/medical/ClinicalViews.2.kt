/*
 * Renders a clinical record as a card by switching on the record's table name and giving
 * DefaultRecordCard a list of detail lines, a status label paired with a colour, the shared
 * actions, and optional extra content. Status labels come from ClinicalCatalog lookups, while each
 * colour is picked here from the raw Status value. Related names for facility, patient and
 * practitioner are looked up through RecordData each time the card composes. A failed lookup
 * returns null, so that line falls back to an empty string.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.num

// Chooses the detail lines, status and extra content of the record card for each kind of clinical record.
@Composable
fun ClinicalCard(record: SyncedRecord, data: RecordData, actions: RecordActions) {
    // Table names must match exactly, and any table not listed reaches the empty else branch, so a
    // new clinical table shows no card until it gets a branch here.
    when (record.table) {
        "MedPractitioners" -> {
            // The check mark needs both flags, so a practitioner with only one verified gets no
            // mark, though the body line still shows each flag on its own.
            val verified = record.bool("LicenseVerified") && record.bool("IdentityVerified")
            // Any Status other than active or pending, blank included, is coloured red.
            val stateColor = when (record.get("Status")) {
                "active" -> green
                "pending" -> amber
                else -> red
            }
            // The lambda passed after actions draws the check mark only when verified, and the
            // trailing block adds a line showing each flag separately.
            DefaultRecordCard(
                record,
                listOf(
                    record.label(ClinicalCatalog.specialties, "Specialty"),
                    record.get("SubSpecialty"),
                    data.find("MedFacilities", record.get("facilityKey"))?.get("Name").orEmpty(),
                    "ترخيص ${record.get("LicenseNo")} • ${record.label(ClinicalCatalog.countries, "LicenseCountry")}"
                ),
                record.label(ClinicalCatalog.practitionerStates, "Status") to stateColor,
                actions,
                { if (verified) Text("✓", fontSize = 12.sp, fontWeight = FontWeight.Black, color = green) }
            ) {
                Text(
                    "ترخيص " + (if (record.bool("LicenseVerified")) "✓" else "✗") +
                        " • هوية " + (if (record.bool("IdentityVerified")) "✓" else "✗"),
                    fontSize = 10.sp
                )
            }
        }

        "MedConsents" -> {
            val active = consentActive(record)
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    record.get("Grantee"),
                    listOf(record.get("StartDate"), record.get("EndDate")).filter { it.isNotBlank() }.joinToString(" ← ")
                ),
                when {
                    // The branch order decides the label: Revoked wins even when consentActive is
                    // true, then active, then unsigned, and every remaining case takes the last
                    // label.
                    record.bool("Revoked") -> "مسحوبة"
                    active -> "سارية"
                    !record.bool("Signed") -> "غير موقّعة"
                    else -> "منتهية"
                } to when {
                    active -> green
                    record.bool("Revoked") -> red
                    else -> amber
                },
                actions
            )
        }

        "MedEncounters" -> {
            // The flags from ClinicalRules are shown as one warning line only when the list is
            // non-empty, so an encounter with no flags has no body text.
            val flags = ClinicalRules.vitalFlags(record)
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    record.get("Date").take(16),
                    listOf(record.get("Icd10"), record.get("Diagnosis")).filter { it.isNotBlank() }.joinToString(" "),
                    data.practitioner(record)?.get("Name").orEmpty()
                ),
                record.label(ClinicalCatalog.encounterStates, "Status") to (if (record.get("Status") == "signed") green else amber),
                actions
            ) {
                if (flags.isNotEmpty()) Text(
                    "⚠ " + flags.joinToString(" • "),
                    fontSize = 10.sp, fontWeight = FontWeight.Black, color = amber
                )
            }
        }

        "MedPrescriptions" -> {
            val stateColor = when (record.get("Status")) {
                "active" -> amber
                "dispensed" -> green
                "partial" -> blue
                else -> slate
            }
            // sig(record) is used twice, once as a detail line and again as the body text.
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    sig(record),
                    data.practitioner(record)?.get("Name").orEmpty(),
                    record.code
                ),
                record.label(ClinicalCatalog.rxStates, "Status") to stateColor,
                actions
            ) {
                Text(sig(record), fontSize = 10.sp)
            }
        }

        "MedLabOrders" -> {
            // cancelled and rejected share slate, and any unlisted Status, blank included, falls
            // to blue.
            val stateColor = when (record.get("Status")) {
                "verified" -> green
                "resulted" -> teal
                "ordered" -> amber
                "cancelled", "rejected" -> slate
                else -> blue
            }
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    resultLine(record),
                    record.get("CreatedAt").take(10),
                    record.code
                ),
                record.label(ClinicalCatalog.labStates, "Status") to stateColor,
                actions,
                { Text(record.code, fontSize = 10.sp, color = teal) }
            ) {
                Text(resultLine(record), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }

        "MedAppointments" -> {
            val stateColor = when (record.get("Status")) {
                "done" -> green
                "arrived", "inprogress" -> teal
                "confirmed" -> blue
                "noshow", "cancelled" -> slate
                else -> amber
            }
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    data.practitioner(record)?.get("Name").orEmpty(),
                    record.label(ClinicalCatalog.appointmentKinds, "Kind"),
                    record.get("StartAt").take(16)
                ),
                record.label(ClinicalCatalog.appointmentStates, "Status") to stateColor,
                actions,
                { Text(record.get("StartAt").drop(11).take(5), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = blue) }
            ) {
                Text(record.code, fontSize = 10.sp)
            }
        }

        "MedClaims" -> {
            val stateColor = when (record.get("Status")) {
                "paid" -> green
                "approved" -> blue
                "partial" -> teal
                "rejected" -> red
                "submitted" -> amber
                else -> slate
            }
            DefaultRecordCard(
                record,
                listOf(
                    data.patient(record)?.get("Name").orEmpty(),
                    record.label(ClinicalCatalog.claimKinds, "Kind"),
                    "مطالب ${num(record.number("Amount"))}",
                    record.number("Approved").takeIf { it > 0 }?.let { "مقبول ${num(it)}" }.orEmpty()
                ),
                record.label(ClinicalCatalog.claimStates, "Status") to stateColor,
                actions
            )
        }

        "MedFacilities" -> {
            // Beds follow the same rule, and a zero or negative count gives an empty line.
            val beds = record.number("Beds").takeIf { it > 0 }?.let { "${num(it)} سرير" }.orEmpty()
            // Staff is counted by scanning every MedPractitioners row on each composition for a
            // facilityKey equal to this facility's key, and a facility with none still shows a
            // count of 0.
            val staff = data.rows("MedPractitioners").count { it.get("facilityKey") == record.key }
            DefaultRecordCard(
                record,
                listOf(
                    record.label(ClinicalCatalog.facilityKinds, "Kind"),
                    record.get("City"), beds, "$staff ممارس"
                ),
                record.label(ClinicalCatalog.facilityStates, "Status")
                    to (if (record.get("Status") == "active") green else red),
                actions
            )
        }

        "MedDocuments" -> DefaultRecordCard(
            record,
            listOf(
                data.patient(record)?.get("Name").orEmpty(),
                record.get("Source"), record.get("Date"),
                record.number("Files").takeIf { it > 0 }?.let { "${num(it)} ملف" }.orEmpty()
            ),
            record.label(ClinicalCatalog.documentKinds, "Kind") to teal,
            actions
        ) {
            Text(record.get("Source"), fontSize = 10.sp)
        }

        "MedPosts" -> {
            // Only published, review and rejected have their own colours, and every other Status
            // falls to slate.
            val stateColor = when (record.get("Status")) {
                "published" -> green
                "review" -> amber
                "rejected" -> red
                else -> slate
            }
            DefaultRecordCard(
                record,
                listOf(
                    record.label(ClinicalCatalog.postTracks, "Track"),
                    record.label(ClinicalCatalog.specialties, "Specialty"),
                    record.get("Author"),
                    record.get("PublishedAt").take(10)
                ),
                record.label(ClinicalCatalog.postStates, "Status") to stateColor,
                actions
            ) {
                Text(record.get("Author"), fontSize = 10.sp)
            }
        }

        else -> {}
    }
}
