/*
 * Renders the extra section beneath a record form, branching on the record's table name to pick
 * cards and buttons for lab orders, appointments, posts, practitioners, prescriptions and
 * encounters. Related rows are found by scanning data.rows for another table and matching a key
 * field such as appointmentKey, practitionerKey or encounterKey against record.key. PDF buttons
 * pass a built report, along with the composition's scope and context, to share, while navigation
 * goes through actions. Most buttons and linked lists are gated on isNew being false, so an
 * unsaved record shows only the cards computed from its own fields.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.records.RecordActions

// Extra cards and actions shown under a clinical record, chosen by the record's table.
@Composable
fun ClinicalExtra(
    record: SyncedRecord,
    isNew: Boolean,
    data: RecordData,
    actions: RecordActions,
    onOpenPage: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered across recompositions, so every onClick below launches its share work in the same
    // scope, which is cancelled when ClinicalExtra leaves the composition.
    val scope = rememberCoroutineScope()
    // A table not matched by any branch here renders nothing at all.
    when (record.table) {
        "MedLabOrders" -> {
            val test = ClinicalCatalog.labTest(record.get("Test"))
            val patient = data.patient(record)
            PurchaseCard { labOrderSummary(test, data, record, patient, actions) }
            // The result card shows when either the structured result or the free-text result has
            // content; a value that is only whitespace counts as empty.
            if (record.get("Result").isNotBlank() || record.get("ResultText").isNotBlank()) {
                PurchaseCard { labResultDetail(record) }
            }
            // Only saved orders in status resulted or verified get the report button; any other
            // status, including a blank one, hides it.
            if (!isNew && record.get("Status") in setOf("resulted", "verified")) {
                OutlinedButton(onClick = { share(scope, context, labReport(record, data)) }, modifier = Modifier.fillMaxWidth()) { Text("Lab report PDF") }            }
        }

        "MedAppointments" -> {
            if (!isNew) {
                if (record.get("Kind") in setOf("video", "voice")) {
                    PurchaseCard { videoCallCard(record, onOpenPage) }
                }
                // Takes the first matching encounter, or null when there is none; that same value
                // drives both the click handler and the button label, so the two always agree.
                val encounter = data.rows("MedEncounters").firstOrNull { it.get("appointmentKey") == record.key }
                OutlinedButton(onClick = { openEncounter(actions, encounter, record) }, modifier = Modifier.fillMaxWidth()) {
                    encounterButtonContent(encounter)
                }
            }
        }

        "MedPosts" -> {
            // The card is skipped entirely when no personal data is found.
            val personal = ClinicalRules.personalData(record.values, data)
            if (personal.isNotEmpty()) PurchaseCard { personalDataCard(personal) }
        }

        "MedPractitioners" -> {
            if (!isNew) {
                // The full appointment rows are passed to the card, but encounters are only
                // counted.
                val appointments = data.rows("MedAppointments").filter { it.get("practitionerKey") == record.key }
                val encounters = data.rows("MedEncounters").count { it.get("practitionerKey") == record.key }
                PurchaseCard { practitionerCard(record, appointments, encounters) }
            }
        }

        "MedPrescriptions" -> {
            // Unlike the other cards, the alerts card is drawn even when the alert list is empty.
            val alerts = ClinicalRules.rxAlerts(record, data)
            PurchaseCard { rxAlertsCard(alerts, record) }
            if (!isNew) {
                OutlinedButton(onClick = { share(scope, context, prescriptionReport(record, data)) }, modifier = Modifier.fillMaxWidth()) { Text("Prescription PDF") }            }
        }

        "MedEncounters" -> {
            val bmi = ClinicalRules.bmi(record.number("Weight"), record.number("Height"))
            val flags = ClinicalRules.vitalFlags(record)
            // A signed encounter shows the vitals card even when there is no BMI and there are no
            // flags.
            if (bmi != null || flags.isNotEmpty() || record.get("Status") == "signed") {
                PurchaseCard { vitalsCard(record, bmi, flags) }
            }
            if (!isNew) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { openRecordVitals(actions, record) }, modifier = Modifier.weight(1f)) {
                        Text("Record vitals")
                    }
                    // The new lab order copies the patient and practitioner keys from this
                    // encounter. Its catalog fields fall back to empty strings when labTest
                    // returns null, and the reference limits are formatted through
                    // ClinicalRules.fmt.
                    OutlinedButton(onClick = {
                        // pre-fill a lab order for this encounter
                        val lab = SyncedRecord.create("MedLabOrders")
                            .with("patientKey", record.get("patientKey"))
                            .with("practitionerKey", record.get("practitionerKey"))
                        val test = ClinicalCatalog.labTest(lab.get("Test"))
                        actions.open(
                            lab
                                .with("Specimen", test?.specimen ?: "")
                                .with("Unit", test?.unit ?: "")
                                .with("RefLow", test?.low?.let { ClinicalRules.fmt(it) } ?: "")
                                .with("RefHigh", test?.high?.let { ClinicalRules.fmt(it) } ?: ""),
                            true,
                        )
                    }, modifier = Modifier.weight(1f)) { Text("Order lab") }
                    OutlinedButton(onClick = { openVitalsHistory(actions, record, data) }, modifier = Modifier.weight(1f)) {
                        Text("Vitals history")
                    }
                }
                // Prescriptions are linked to this encounter by encounterKey, and the card is left
                // out when none match.
                val rx = data.rows("MedPrescriptions").filter { it.get("encounterKey") == record.key }
                if (rx.isNotEmpty()) PurchaseCard { rxCard(rx, actions) }
                OutlinedButton(onClick = { share(scope, context, encounterReport(record, data)) }, modifier = Modifier.fillMaxWidth()) { Text("Encounter note PDF") }            }
        }
    }
}
