/*
 * Shows critical lab and imaging records inside a caller's column, each under a red heading and
 * labelled with the patient name looked up through RecordData. Taps only report a page key upward
 * through onOpenPage, so the caller does the navigation.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseInk

// Card content of the platform overview that lists unreported critical lab and imaging results;
// each line opens the page of its record type.
@Composable
private fun ColumnScope.CriticalResults(criticalLabs: List<SyncedRecord>, criticalImaging: List<SyncedRecord>, data: RecordData, onOpenPage: (String) -> Unit) {
    Text("نتائج حرجة لم تُبلّغ", color = Red, fontWeight = FontWeight.Bold)
    // Each list is capped at six separately, so at most twelve result lines appear and any further
    // records are not shown.
    criticalLabs.take(6).forEach { lab ->
        val patient = data.patient(lab)
        // If there is no patient or no Name, the line starts with an empty name before the dash
        // instead of failing.
        Text("${patient?.get("Name").orEmpty()} — ${resultLine(lab)}", color = PurchaseInk, fontSize = 13.sp, modifier = Modifier.clickable { onOpenPage("Lab") })
    }
    criticalImaging.take(6).forEach { order ->
        val patient = data.patient(order)
        // Imaging lines show the order's Exam field and route to the "Exams" page key rather than
        // "Lab".
        Text("${patient?.get("Name").orEmpty()} — ${order["Exam"]}", color = PurchaseInk, fontSize = 13.sp, modifier = Modifier.clickable { onOpenPage("Exams") })
    }
}
