/*
 * Builds the clinical screen's Compose sections and the actions behind its buttons, all writing to
 * caller-supplied RecordActions, an onOpenPage callback or a CoroutineScope rather than holding
 * state. The status, meeting, encounter-label and prescription-list composables only read record
 * fields. The open helpers either reuse an existing record or create a new one, copying patient
 * and practitioner keys from the current record so the new record stays linked to the same
 * patient. Sharing runs on the given scope so the UI thread never waits for the report.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.shareReport
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.records.RecordActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The share action and several composable sections of the clinical view, plus helpers that open
// encounter, prescription and order records.
private fun clinicalExtraShare(
    scope: CoroutineScope,
    context: Context,
    report: PelbevexReport
) {
    // Any exception from shareReport is caught by runCatching and dropped, so a failed share
    // leaves the screen unchanged and shows no error.
    scope.launch {
        runCatching { shareReport(context, report) }
    }
}

@Composable
internal fun ColumnScope.clinicalExtraMeeting(
    record: SyncedRecord,
    onOpenPage: (String) -> Unit
) {
    Text("غرفة الاستشارة", color = purchaseInk, fontWeight = FontWeight.Bold)
    // When MeetingCode is blank the record's own code is shown, so a code always appears even
    // before a meeting code is set.
    Text(
        "أنشئ اجتماعًا في «الاجتماعات» وشارك رابطه مع المريض؛ رمز الموعد: " +
            record.get("MeetingCode").ifBlank { record.code },
        color = purchaseMuted,
        fontSize = 12.5.sp,
    )
    Button(
        onClick = { onOpenPage("Meetings") },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.primary),
    ) { Text("📹  فتح شاشة الاجتماعات") }
}

private fun clinicalExtraOpenEncounter(
    actions: RecordActions,
    encounter: SyncedRecord?,
    appointment: SyncedRecord
) {
    // An existing encounter is reopened as is; otherwise a new one is prefilled from the
    // appointment, with Complaint taken from only the first line of Reason (an empty Reason gives
    // an empty Complaint).
    val encounterToOpen = encounter ?: SyncedRecord.create("MedEncounters")
        .with("patientKey", appointment.get("patientKey"))
        .with("practitionerKey", appointment.get("practitionerKey"))
        .with("appointmentKey", appointment.key)
        .with("Date", ClinicalRules.now())
        .with("Complaint", appointment.get("Reason").lineSequence().firstOrNull().orEmpty())
    // The flag is true only when the encounter was just built here.
    actions.open(encounterToOpen, encounter == null)
}

@Composable
internal fun RowScope.clinicalExtraEncounterLabel(encounter: SyncedRecord?) {
    Icon(Icons.Default.NoteAlt, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // The label reflects the same null check that decides between opening and creating in
    // clinicalExtraOpenEncounter.
    Text(if (encounter == null) "فتح سجل الزيارة" else "سجل الزيارة ${encounter.code}")
}

@Composable
internal fun ColumnScope.clinicalExtraStatus(
    record: SyncedRecord,
    bmi: Double?,
    flags: List<String>
) {
    if (record.get("Status") == "signed") {
        // SignedAt is cut to its first 16 characters; a shorter value is shown whole.
        Text(
            "موقّعة من ${record.get("SignedBy")} في ${record.get("SignedAt").take(16)} — لا تُعدّل، يُضاف ملحق فقط.",
            color = getBlue(),
            fontSize = 12.5.sp,
        )
    }
    // A null bmi hides the line entirely rather than showing a placeholder.
    if (bmi != null) {
        Text("مؤشر كتلة الجسم ${ClinicalRules.fmt(bmi)} — ${bmiClass(bmi)}", color = purchaseInk, fontSize = 13.sp)
    }
    if (flags.isNotEmpty()) {
        // Flags are joined with a bullet, so ["a", "b"] shows "a • b"; an empty list shows
        // nothing.
        Text(flags.joinToString(" • "), color = getRed(), fontSize = 12.5.sp)
    }
}

private fun clinicalExtraOpenPrescription(actions: RecordActions, record: SyncedRecord) {
    // The current record's key becomes encounterKey, tying the new prescription to this visit.
    actions.open(
        SyncedRecord.create("MedPrescriptions")
            .with("patientKey", record.get("patientKey"))
            .with("practitionerKey", record.get("practitionerKey"))
            .with("encounterKey", record.key),
        true,
    )
}

private fun clinicalExtraOpenOrder(
    actions: RecordActions,
    record: SyncedRecord,
    data: RecordData
) {
    // ReferringDoctor is empty when no practitioner is found. Blank parts are dropped from
    // ClinicalIndication, so Diagnosis "X" with a blank Complaint gives "X", and both blank give
    // "".
    actions.open(
        SyncedRecord.create("MedOrders")
            .with("patientKey", record.get("patientKey"))
            .with("ReferringDoctor", data.practitioner(record)?.get("Name").orEmpty())
            .with(
                "ClinicalIndication",
                listOf(record.get("Diagnosis"), record.get("Complaint")).filter { it.isNotBlank() }.joinToString(" — "),
            ),
        true,
    )
}

@Composable
internal fun ColumnScope.clinicalExtraDescriptions(
    rx: List<SyncedRecord>,
    actions: RecordActions
) {
    Text("وصفات الزيارة", color = purchaseInk, fontWeight = FontWeight.Bold)
    // Each prescription row is clickable and opens that existing record through the
    // single-argument open.
    rx.forEach {
        Text(
            "${it.title} — ${sig(it)}",
            modifier = Modifier
                .clickable { actions.open(it) }
                .padding(vertical = 3.dp),
            color = purchaseInk,
            fontSize = 12.5.sp,
        )
    }
}
