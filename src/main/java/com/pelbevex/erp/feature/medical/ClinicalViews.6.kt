/*
 * Renders three private sections of a clinical record view: prescription alerts for a drug,
 * lab-order details, and a patient-facing explanation. Each reads its values from the passed
 * records, and only the lab section writes anything back, through actions.quickSave. labDetails
 * combines the catalog test's reference range, up to five earlier verified results of the same
 * test, and an eGFR derived from a creatinine result.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.ClinicalCatalog
import com.pelbevex.erp.data.model.LabTest
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.num

/**
 * The heading turns green when alerts is empty and red otherwise, and each alert becomes a red
 * bullet line. The closing scope disclaimer is always shown.
 */
@Composable private fun ColumnScope.alertsSection(drug: SyncedRecord, alerts: List<String>) {
    Text(
        if (alerts.isEmpty()) "لا تنبيهات على هذا الدواء من ملف المريض" else "تنبيهات الوصف",
        color = if (alerts.isEmpty()) green else red,
        fontWeight = FontWeight.Bold,
    )
    alerts.forEach { Text("• $it", color = red, fontSize = 12.5.sp) }
    // The quantity line is skipped whenever quantityOf returns null.
    ClinicalRules.quantityOf(drug.values)?.let {
        Text("الكمية المحسوبة: ${num(it)}", color = PurchaseMuted, fontSize = 12.5.sp)
    }
    Text(
        "الفحص يشمل الحساسية والحمل ووظائف الكلى وأشهر التداخلات فقط؛ لا يغني عن مراجعة الصيدلي.",
        color = PurchaseMuted,
        fontSize = 11.5.sp,
    )
}

@Composable private fun ColumnScope.labDetails(
    test: LabTest?,
    order: SyncedRecord,
    data: RecordData,
    patient: SyncedRecord?,
    actions: RecordActions,
) {
    Text(test?.name ?: "التحليل", color = PurchaseInk, fontWeight = FontWeight.Bold)
    // Ranges are shown only for a known, non-qualitative test. A missing bound prints as a dash.
    if (test != null && !test.qualitative) {
        // The critical suffix appears if either bound exists. With only criticalLow 2.5 it reads
        // "< 2.5" followed by an empty high part.
        val critical = if (test.criticalLow != null || test.criticalHigh != null) {
            " • حرج: ${test.criticalLow?.let { "< ${ClinicalRules.fmt(it)}" } ?: ""} ${test.criticalHigh?.let { "> ${ClinicalRules.fmt(it)}" } ?: ""}"
        } else ""
        Text(
            "المدى الطبيعي للبالغين: ${test.low?.let { ClinicalRules.fmt(it) } ?: "—"} – ${test.high?.let { ClinicalRules.fmt(it) } ?: "—"} ${test.unit}$critical",
            color = PurchaseMuted,
            fontSize = 12.5.sp,
        )
    }
    // Earlier results are other orders for the same patient and test with Status "verified",
    // sorted on the ResultedAt string, newest first, and limited to five.
    val prior = data.rows("MedLabOrders")
        .filter {
            it.key != order.key &&
                it.get("patientKey") == order.get("patientKey") &&
                it.get("Test") == order.get("Test") &&
                it.get("Status") == "verified"
        }
        .sortedByDescending { it.get("ResultedAt") }
        .take(5)
    if (prior.isNotEmpty()) {
        Text(
            "السابقة: ${prior.joinToString(" • ") { "${it.get("ResultedAt").take(10)}: ${it.get("Result").ifBlank { it.get("ResultText") }}" }}",
            color = PurchaseInk,
            fontSize = 12.5.sp,
        )
    }
    // eGFR is computed only for a CREA order with a positive result and a loaded patient. Gender
    // "F" selects the female formula.
    if (order.get("Test") == "CREA" && order.number("Result") > 0 && patient != null) {
        val age = ClinicalRules.age(patient)
        val egfr = age?.let { ClinicalCatalog.egfr(order.number("Result"), it, patient.get("Gender") == "F") }
        if (egfr != null) {
            // Colour bands: an eGFR of 25 is red, 45 is amber, and 60 or more is green.
            Text(
                "eGFR (CKD-EPI 2021) ≈ ${ClinicalRules.fmt(egfr, 0)} mL/min/1.73m²",
                color = if (egfr < 30) red else if (egfr < 60) amber else green,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // Saving requires manage rights and a verified order. EgfrDate takes today's date when
            // ResultedAt is blank.
            if (actions.canManage && order.get("Status") == "verified") {
                TextButton(onClick = {
                    actions.quickSave(
                        patient.with("Egfr", ClinicalRules.fmt(egfr, 0))
                            .with("EgfrDate", order.get("ResultedAt").take(10).ifBlank { ClinicalRules.today() }),
                    )
                }) { Text("حفظ قيمة eGFR في ملف المريض") }
            }
        } else if (age == null) {
            Text("أدخل تاريخ ميلاد المريض لحساب eGFR.", color = PurchaseMuted, fontSize = 12.sp)
        }
    }
}

@Composable private fun ColumnScope.patientExplanation(record: SyncedRecord) {
    Text("للمريض", color = PurchaseInk, fontWeight = FontWeight.Bold)
    Text(labExplanation(record), color = PurchaseInk, fontSize = 13.sp)
}
