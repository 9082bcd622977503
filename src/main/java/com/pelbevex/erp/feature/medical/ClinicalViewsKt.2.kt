/*
 * Builds the clinic dashboard as one Compose screen from a single RecordData snapshot. It filters
 * the medical tables into the day's appointments, unsigned encounters, unacknowledged critical lab
 * and imaging results, expiring licences and unverified practitioners. It then shows those lists
 * as metric tiles and cards in a lazy column. Cards whose list is empty are left out. Clicking a
 * card calls onOpenPage with a page name, so moving between pages is left to the caller.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.num

// Clinic dashboard: metric tiles, critical results, the day's appointments,
// licences and verifications, and an empty-state prompt.
@Composable
private fun PlatformOverview(
    data: RecordData,
    totalCount: (String) -> Int,
    onOpenPage: (String) -> Unit,
) {
    // today is read once, so every filter below compares against the same value within one
    // composition.
    val today = today()
    // Keeps appointments whose StartAt string begins with today and whose status is not a dead
    // state. Sorting the raw StartAt strings gives time order only when every value uses the same
    // fixed-width timestamp layout.
    val appointments = data.rows("MedAppointments").filter { it.get("StartAt").startsWith(today) && it.get("Status") !in ClinicalCatalog.appointmentDeadStates }.sortedBy { it.get("StartAt") }
    // Any note status other than "draft" counts as signed here.
    val unsigned = data.rows("MedEncounters").filter { it.get("NoteStatus") == "draft" }
    // A lab order stays critical until its status becomes "verified". A Critical value of anything
    // but "1" never counts.
    val criticalLabs = data.rows("MedLabOrders").filter { it.get("Critical") == "1" && it.get("Status") != "verified" }
    // Imaging uses a different rule from labs: status "critical" marks the result, and only
    // CriticalAcknowledged == "1" clears it.
    val criticalImaging = data.rows("MedImagingOrders").filter { it.get("Status") == "critical" && it.get("CriticalAcknowledged") != "1" }
    // Compares dates as strings, so it relies on a sortable date format. Any end date up to 60
    // days past today matches, which already includes expired licences. Blank end dates are
    // excluded.
    val licences = data.rows("MedPractitioners").filter { it.get("LicenseEnd").isNotBlank() && (it.get("LicenseEnd") <= addDays(today, 60) || it.get("LicenseEnd") < today) }
    // A missing or blank VerifiedNpi also counts as unverified.
    val pendingVerification = data.rows("MedPractitioners").filter { it.get("VerifiedNpi") != "1" }

    PurchaseHeading("\u0645\u0631\u0643\u0632 \u0627\u0644\u0625\u0634\u0631\u0627\u0641")
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 10.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // Tile colours switch to green when the unsigned or critical lists are empty. The
            // claims tile totals the submitted amounts with num instead of counting rows.
            MetricTiles(
                listOf(
                    Triple("\u0645\u0648\u0627\u0639\u064a\u062f \u0627\u0644\u064a\u0648\u0645", n(appointments.size), teal),
                    Triple("\u0627\u0633\u062a\u0634\u0627\u0631\u0627\u062a \u0639\u0646 \u0628\u0639\u062f \u0627\u0644\u064a\u0648\u0645", n(appointments.count { it.get("Kind") in ClinicalCatalog.remoteKinds }), blue),
                    Triple("\u0632\u064a\u0627\u0631\u0627\u062a \u063a\u064a\u0631 \u0645\u0648\u0642\u0651\u0639\u0629", n(unsigned.size), if (unsigned.isEmpty()) green else amber),
                    Triple("\u0648\u0635\u0641\u0627\u062a \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0635\u0631\u0641", n(data.rows("MedPrescriptions").count { it.get("Status") == "active" }), amber),
                    Triple("\u062a\u062d\u0627\u0644\u064a\u0644 \u0642\u064a\u062f \u0627\u0644\u0639\u0645\u0644", n(data.rows("MedLabOrders").count { it.get("Status") in setOf("ordered", "collected", "received", "resulted") }), blue),
                    Triple("\u0646\u062a\u0627\u0626\u062c \u062d\u0631\u062c\u0629 \u0644\u0645 \u062a\u064f\u0628\u0644\u0651\u063a", n(criticalLabs.size + criticalImaging.size), if (criticalLabs.isEmpty() && criticalImaging.isEmpty()) green else red),
                    Triple("\u0645\u0637\u0627\u0644\u0628\u0627\u062a \u0642\u064a\u062f \u0627\u0644\u0631\u062f", num(data.rows("MedClaims").filter { it.get("Status") == "submitted" }.sumOf { it.number("Amount") }), slate),
                    Triple("\u0627\u0644\u0645\u0631\u0636\u0649", n(data.rows("MedPatients").size), teal),
                ),
            )
        }
        // The critical card appears only if at least one lab or imaging result is still open.
        if (criticalLabs.isNotEmpty() || criticalImaging.isNotEmpty()) {
            item {
                PurchaseCard {
                    Text("\u0646\u062a\u0627\u0626\u062c \u062d\u0631\u062c\u0629", color = PurchaseInk, fontWeight = FontWeight.Bold)
                    // For each order, the test name and the patient are found by scanning their
                    // whole tables. A missing match prints an empty name instead of failing.
                    criticalLabs.forEach { order ->
                        val test = data.rows("MedLabTests").find { it.id == order.get("LabTestId") }
                        Text(
                            "${test?.get("Name").orEmpty()} \u2014 ${data.rows("MedPatients").find { it.id == order.get("PatientId") }?.get("Name").orEmpty()}",
                            color = red, fontSize = 13.sp,
                        )
                    }
                    // Imaging lines also show the study's modality in brackets, and use the same
                    // empty-on-missing lookups.
                    criticalImaging.forEach { order ->
                        val study = data.rows("MedImagingStudies").find { it.id == order.get("ImagingStudyId") }
                        Text(
                            "${study?.get("Name").orEmpty()} [${study?.get("Modality").orEmpty()}] \u2014 ${data.rows("MedPatients").find { it.id == order.get("PatientId") }?.get("Name").orEmpty()}",
                            color = red, fontSize = 13.sp,
                        )
                    }
                }
            }
        }
        if (appointments.isNotEmpty()) {
            item {
                // Clicking anywhere on the schedule card asks the caller to open the "Visits"
                // page.
                PurchaseCard(onClick = { onOpenPage("Visits") }) {
                    Text("\u062c\u062f\u0648\u0644 \u0627\u0644\u064a\u0648\u0645", color = PurchaseInk, fontWeight = FontWeight.Bold)
                    // Only the first 12 appointments by time are listed, while the tile above
                    // counts all of them.
                    appointments.take(12).forEach { appointment ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Drops the first 11 characters of StartAt and keeps the next five.
                            // For a date-then-time timestamp, that leaves the hour and minute.
                            Text(appointment.get("StartAt").drop(11).take(5), color = PurchaseInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Icon(kindIcon(appointment.get("Kind")), null, modifier = Modifier.size(16.dp), tint = teal)
                            Text(
                                "${data.patient(appointment)?.get("Name").orEmpty()} \u2014 ${data.practitioner(appointment)?.get("Name").orEmpty()}",
                                color = PurchaseInk, fontSize = 13.sp, modifier = Modifier.weight(1f),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // The status is shown through the catalogue's label table for
                            // appointment states, not as the raw value.
                            Text(appointment.label(ClinicalCatalog.appointmentStates, "Status"), color = PurchaseMuted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // A practitioner can appear in both lists: once for the licence and once for verification.
        if (licences.isNotEmpty() || pendingVerification.isNotEmpty()) {
            item {
                PurchaseCard(onClick = { onOpenPage("Providers") }) {
                    Text("\u0627\u0644\u062a\u0631\u0627\u062e\u064a\u0635 \u0648\u0627\u0644\u062a\u0648\u062b\u064a\u0642", color = PurchaseInk, fontWeight = FontWeight.Bold)
                    // Every expiring licence is listed, with its end date printed as stored.
                    licences.forEach { practitioner -> Text("${practitioner.get("Name")} \u2014 \u0627\u0644\u062a\u0631\u062e\u064a\u0635 \u064a\u0646\u062a\u0647\u064a ${practitioner.get("LicenseEnd")}", color = amber, fontSize = 13.sp) }
                    // Unverified practitioners are capped at six lines.
                    pendingVerification.take(6).forEach { practitioner -> Text("${practitioner.get("Name")} \u2014 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u062a\u0648\u062b\u064a\u0642", color = PurchaseMuted, fontSize = 13.sp) }
                }
            }
        }
        // The starter prompt appears only when there are no patients and no practitioners. It
        // sends the user to "Providers" first, since the other records depend on a practitioner.
        if (data.rows("MedPatients").isEmpty() && data.rows("MedPractitioners").isEmpty()) {
            item {
                PurchaseCard(onClick = { onOpenPage("Providers") }) {
                    Text(
                        "ابدأ بإضافة طبيب أولاً، ثم سجّل مريضك ودوّن أول زيارة — كل شيء يُولّد تلقائياً: فاتورة، مطالبة، قيد محاسبي.",
                        color = PurchaseInk,
                    )
                }
            }
        }
    }
}
