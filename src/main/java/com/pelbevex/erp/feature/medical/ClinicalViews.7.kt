/*
 * Renders clinical record details and a patient summary card with Compose. Credential and activity
 * text comes from SyncedRecord flags and appointment fields, and the summary is computed once per
 * patient and data pair before the card body draws it.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.records.RecordActions

/**
 * The encounters count is supplied by the caller, not derived from appointments.
 */
@Composable
internal fun ColumnScope.ClinicalExtraCredentials(
    record: SyncedRecord,
    appointments: List<SyncedRecord>,
    encounters: Int,
) {
    Text(
        "التوثيق والنشاط",
        color = getPurchaseInk(),
        fontWeight = FontWeight.Bold,
    )
    val identityText = if (record.bool("IdentityVerified")) "الهوية موثقة" else "الهوية غير موثقة"
    // VerifiedBy is appended in parentheses only when it is non-blank.
    val licenseText = if (record.bool("LicenseVerified")) {
        "الترخيص موثق" + record["VerifiedBy"].takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
    } else {
        "الترخيص غير موثق"
    }
    // The line is green only when both flags are true; a false flag gives amber.
    val allVerified = record.bool("IdentityVerified") && record.bool("LicenseVerified")
    Text(
        listOf(identityText, licenseText).joinToString(" • "),
        color = if (allVerified) getGreen() else getAmber(),
        fontSize = 12.5.sp,
    )
    val remoteCount = appointments.count { ClinicalCatalog.remoteKinds.contains(it["Kind"]) }
    // Status must equal "noshow" exactly, so any other spelling or casing is not counted.
    val noShow = appointments.count { it["Status"] == "noshow" }
    Text(
        "${appointments.size} موعد • $remoteCount عن بعد • $encounters زيارة • عدم حضور $noShow",
        color = getPurchaseMuted(),
        fontSize = 12.5.sp,
    )
}

/**
 * An empty list still shows the heading above a blank line.
 */
@Composable
internal fun ColumnScope.ClinicalExtraPersonal(personal: List<String>) {
    Text(
        "بيانات شخصية في النص",
        color = getRed(),
        fontWeight = FontWeight.Bold,
    )
    Text(
        personal.joinToString(" • "),
        color = getRed(),
        fontSize = 12.5.sp,
    )
}

/**
 * Picks one of six labels by the first upper bound the value falls below; for example, 27.3 fails
 * 18.5 and 25.0, then matches below 30.0.
 */
private fun bmiClass(b: Double) = when {
    b < 18.5 -> "ن" +
        "قص " +
        "و" +
        "زن"
    b < 25.0 -> "ط" +
        "بي" +
        "عي"
    b < 30.0 -> "ز" +
        "يادة " +
        "و" +
        "زن"
    b < 35.0 -> "س" +
        "منة " +
        "د" +
        "رجة 1"
    b < 40.0 -> "س" +
        "منة " +
        "د" +
        "رجة 2"
    else -> "س" +
        "منة " +
        "مف" +
        "رطة"
}

@Composable
fun PatientSummary(
    patient: SyncedRecord,
    data: RecordData,
    actions: RecordActions,
) {
    val context = LocalContext.current
    // Coroutines launched from the body with this scope are cancelled when this composable leaves
    // the composition.
    val scope = rememberCoroutineScope()
    // Keyed on patient and data, so summaryOf reruns only when either changes.
    val s = remember(patient, data) { summaryOf(patient, data) }
    PurchaseCard {
        PatientSummaryBody(s, scope, context, patient, data, actions)
    }
}
