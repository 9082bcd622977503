/*
 * Shows a patient's medical history as a card list and lets the user add entries through a bottom
 * sheet form. PatientHistory sorts the given JSON entries, labels each one through HistoryTypes
 * and offers deletion only on entries marked as written by a clinic. Tapping the header button
 * sets adding, which shows HistoryEntrySheet. The sheet keeps the form state locally and passes it
 * to saveHistoryEntry in a coroutine. Its saved callback closes the sheet and calls reload so the
 * caller can refetch entries; deletion passes reload straight to deleteHistoryEntry.
 */
package com.pelbevex.erp.feature.afya

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.time.LocalDate

/**
 * Pairs each stored type key with its Arabic label. The list order sets the order of the chips in
 * the sheet, and the first key, "visit", is the sheet's default type.
 */
private val HistoryTypes = listOf(
    "visit" to "زيارة ومراجعة", "admission" to "تنويم", "surgery" to "عملية",
    "diagnosis" to "تشخيص", "test" to "تحليل أو أشعة", "vaccine" to "تطعيم",
    "treatment" to "علاج", "other" to "أخرى"
)

@Composable
fun PatientHistory(graph: AppGraph, id: String, entries: List<JSONObject>, reload: () -> Unit) {
    // Coroutines launched from this scope are cancelled when PatientHistory leaves composition,
    // which includes a delete that is still running.
    val scope = rememberCoroutineScope()
    var adding by remember { mutableStateOf(false) }
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("السجل الطبي", modifier = Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
        TextButton(onClick = { adding = true }) { Text("إضافة") }
    }
    // Newest first
    val sorted = entries.sortedByDescending { it.optString("date") + it.optString("at") }
    // The sort above compares the date text joined with the "at" text. Dates in yyyy-MM-dd form
    // sort in time order, "at" breaks ties within a day, and entries missing both keys come last.
    // An empty list shows a hint instead of the card.
    if (sorted.isEmpty()) {
        Text("لا شيء في سجله بعد. أضف زيارة أو تشخيصًا أو علاجًا، هنا أو في مستشفى آخر.", color = purchaseMuted, fontSize = 13.sp)
    } else {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)) {
            sorted.forEachIndexed { i, entry ->
                if (i > 0) HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFE5E7EB))
                Column(
                    Modifier.fillMaxWidth().padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A type missing from HistoryTypes, or an empty one, falls back to the
                        // same label as "other". For example, "lab" shows that label.
                        val label = HistoryTypes.find { it.first == entry.optString("type") }?.second ?: "أخرى"
                        Text(
                            "$label • ${entry.optString("date")}",
                            modifier = Modifier.weight(1f),
                            color = Color(0xFF15B3E0),
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Only "by" equal to "clinic" counts as clinic-written, showing byName or
                        // a generic clinic label when byName is blank. Any other value, including
                        // a missing key, is shown as written by the patient.
                        Text(
                            if (entry.optString("by") == "clinic") entry.optString("byName").ifBlank { "العيادة" } else "كتبه المريض",
                            color = purchaseMuted, fontSize = 11.5.sp
                        )
                    }
                    Text(entry.optString("title"), color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    // A blank doctor becomes "" and is dropped by the filter below. So facility
                    // "A" with no doctor prints "A" with no separator, and a row with neither
                    // prints nothing.
                    val doctor = entry.optString("doctor").takeIf { it.isNotBlank() }?.let { "د. $it" }.orEmpty()
                    val bits = listOf(entry.optString("facility"), doctor).filter { it.isNotBlank() }
                    if (bits.isNotEmpty()) Text(bits.joinToString(" • "), color = purchaseMuted, fontSize = 13.sp)
                    if (entry.optString("details").isNotBlank())
                        Text(entry.optString("details"), color = purchaseInk, fontSize = 13.5.sp)
                    if (entry.optString("treatment").isNotBlank())
                        Text("العلاج والإجراء: ${entry.optString("treatment")}", color = purchaseInk, fontSize = 13.5.sp)
                    // Delete appears only on clinic entries. Patient-written entries stay
                    // read-only here.
                    if (entry.optString("by") == "clinic")
                        Text(
                            "حذف",
                            modifier = Modifier.clickable { scope.launch { deleteHistoryEntry(graph, id, entry, reload) } }
                                .padding(top = 4.dp),
                            color = Color(0xFFC62828), fontSize = 12.5.sp
                        )
                }
            }
        }
    }
    // The sheet stays composed only while adding is true. Dismissing only closes it, while a
    // successful save closes it and then asks the parent to reload.
    if (adding) HistoryEntrySheet(
        graph,
        id,
        { adding = false },
        {
            adding = false
            reload()
        }
    )
}

/**
 * Both opt-ins are needed: one for ModalBottomSheet and its state, the other for FlowRow.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

@Composable
private fun HistoryEntrySheet(graph: AppGraph, id: String, close: () -> Unit, saved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // All form fields live only while the sheet is composed, so reopening it starts again from
    // "visit", today's date and empty text.
    var type by remember { mutableStateOf("visit") }
    var title by remember { mutableStateOf("") }
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var facility by remember { mutableStateOf("") }
    var doctor by remember { mutableStateOf("") }
    var details by remember { mutableStateOf("") }
    var treatment by remember { mutableStateOf("") }
    // problem holds an error message and busy the in-flight flag. Both are set only through the
    // lambdas handed to saveHistoryEntry.
    var problem by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // This is recomputed on every recomposition. LocalDate.parse accepts only ISO yyyy-MM-dd text,
    // so anything else throws, is caught, and marks the field as an error and disables saving.
    val dateValid = runCatching { LocalDate.parse(date) }.isSuccess
    // Skipping the partial state makes the sheet open fully, so the long form does not first
    // appear half hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = close, sheetState = sheetState, containerColor = Color.White) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).imePadding()
                .padding(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start
        ) {
            Text("إضافة إلى السجل الطبي", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = purchaseInk)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                HistoryTypes.forEach { (key, label) ->
                    FilterChip(selected = type == key, onClick = { type = key }, label = { Text(label) })
                }
            }
            // Input is cut to 200 characters on each change, so pasting longer text keeps only the
            // start.
            OutlinedTextField(title, { title = it.take(200) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), singleLine = true)
            // Ten characters is exactly the length of yyyy-MM-dd, so extra typing is dropped
            // before parsing.
            OutlinedTextField(
                date, { date = it.take(10) }, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp), isError = !dateValid, singleLine = true
            )
            OutlinedTextField(facility, { facility = it.take(160) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), singleLine = true)
            OutlinedTextField(doctor, { doctor = it.take(120) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), singleLine = true)
            // Details and treatment allow up to 4000 characters and start two lines tall.
            OutlinedTextField(details, { details = it.take(4000) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), minLines = 2)
            OutlinedTextField(treatment, { treatment = it.take(4000) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), minLines = 2)
            problem?.let { Text(it, color = Color(0xFFC62828), fontSize = 13.sp) }
            // busy is set before the launch so the button disables at once. Re-enabling depends on
            // saveHistoryEntry calling its busy lambda, and saving also requires a non-blank title
            // and a valid date.
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        // saved, the problem setter and the busy setter are passed as callbacks,
                        // so this sheet reacts to the outcome only through them.
                        saveHistoryEntry(graph, id, type, title, date, facility, doctor, details, treatment, saved, { problem = it }, { busy = it })
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !busy && title.isNotBlank() && dateValid,
                shape = RoundedCornerShape(25.dp)
            ) { }
        }
    }
}
