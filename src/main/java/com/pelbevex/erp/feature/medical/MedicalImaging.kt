/*
 * The imaging side of the clinic record pages: the summary tiles and cards of patients, imaging
 * orders, devices and maintenance, and the editor extras — document upload with text reading,
 * order file upload (images, DICOM or a report) with an AI-drafted impression and report
 * templates, the DICOM gateway card of a device and a device's maintenance history.
 *
 * Uploads each picked document in turn to the service at base and reads its text locally, then
 * merges that text into the record. Per-file failures are caught so the loop goes on, and only the
 * last error message is kept for the status line. After the loop it saves the file count and
 * appends the text, filling Date and Kind only where the record leaves them unset.
 *
 * Uploads each picked file for a medical order to the server in turn, copying the returned study
 * uid and image count into the order through the record actions. For report uploads of non-DICOM
 * files, it also runs OCR and keeps the text. Progress and the final summary go into the shared
 * status, and busy is cleared at the end.
 */
package com.pelbevex.erp.feature.medical

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ai.DocumentAttachmentInput
import com.pelbevex.erp.ai.PelbevexDocumentIntelligenceEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.MedicalCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseInvoiceOcrEngine
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.records.DefaultRecordCard
import com.pelbevex.erp.feature.records.RecordActions
import com.pelbevex.erp.feature.records.num
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun List<Pair<String, String>>.labelOf(value: String) = firstOrNull { it.first == value }?.second ?: value

/** The imaging tables' tiles; other tables get none. */
internal fun medicalTiles(table: String, data: RecordData): List<Triple<String, String, Color>> {
    val rows = data.rows(table)
    val today = ClinicalRules.today()
    return when (table) {
        "MedPatients" -> listOf(
            Triple("المرضى", rows.size.toString(), teal),
            Triple("إناث", rows.count { it["Gender"] == "F" }.toString(), blue),
            Triple("ذكور", rows.count { it["Gender"] == "M" }.toString(), slate),
        )
        "MedOrders" -> listOf(
            Triple("مفتوحة", rows.count { it["Status"] !in setOf("signed", "cancelled") }.toString(), amber),
            Triple("مجدولة اليوم", rows.count { it["ScheduledAt"].startsWith(today) }.toString(), teal),
            Triple("بانتظار الاعتماد", rows.count { it["Status"] == "reported" }.toString(), blue),
            Triple("حرجة", rows.count { it.bool("Critical") }.toString(), red),
        )
        "MedDevices" -> listOf(
            Triple("تعمل", rows.count { it["Status"] == "working" }.toString(), green),
            Triple("تحت الصيانة", rows.count { it["Status"] == "maintenance" }.toString(), amber),
            Triple("أخرى", rows.count { it["Status"] !in setOf("working", "maintenance") }.toString(), red),
        )
        "MedMaintenance" -> listOf(
            Triple("السجلات", rows.size.toString(), slate),
            Triple("ساعات التوقف", num(rows.sumOf { it.number("DowntimeHours") }), amber),
            Triple("التكلفة", num(rows.sumOf { it.number("Cost") }), blue),
        )
        else -> emptyList()
    }
}

/** A card for an imaging record: its key facts and its status. */
@Composable
internal fun MedicalCard(record: SyncedRecord, data: RecordData, actions: RecordActions) {
    when (record.table) {
        "MedPatients" -> DefaultRecordCard(record,
            listOf(record["Phone"], MedicalCatalog.genders.labelOf(record["Gender"]), record["BirthDate"]).filter { it.isNotBlank() },
            null, actions)
        "MedOrders" -> DefaultRecordCard(record,
            listOf("${record["Modality"]} • ${record["Exam"]}", data.find("MedPatients", record["patientKey"])?.get("Name").orEmpty(), record["ScheduledAt"].replace('T', ' ').take(16)).filter { it.isNotBlank() },
            MedicalCatalog.orderStates.labelOf(record["Status"]) to when (record["Status"]) { "signed" -> green; "cancelled" -> slate; "reported" -> blue; else -> amber },
            actions)
        "MedDevices" -> DefaultRecordCard(record,
            listOf("${record["Modality"]} • ${record["Manufacturer"]} ${record["Model"]}".trim(), "AE ${record["AeTitle"]}", record["Room"]).filter { it.isNotBlank() && it != "AE " },
            MedicalCatalog.deviceStates.labelOf(record["Status"]) to if (record["Status"] == "working") green else amber,
            actions)
        "MedMaintenance" -> DefaultRecordCard(record,
            listOf(MedicalCatalog.maintenanceKinds.labelOf(record["Kind"]), data.find("MedDevices", record["deviceKey"])?.get("Name").orEmpty(), record["Date"]).filter { it.isNotBlank() },
            null, actions)
        else -> DefaultRecordCard(record, emptyList(), null, actions)
    }
}

/** Uploads picked files to the document and reads their text into it. */
@Composable
internal fun DocumentExtra(record: SyncedRecord, data: RecordData, graph: AppGraph, tenant: String, actions: RecordActions) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember(record.key) { mutableStateOf("") }
    val busy = remember(record.key) { mutableStateOf(false) }
    val files = remember(record.key) { mutableStateOf<List<String>>(emptyList()) }
    val base = "/api/v1/medical/tenant/${Uri.encode(tenant)}/documents/${Uri.encode(record.key)}/upload"
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) { busy.value = true; scope.launch { documentExtraUpload(uris, actions, record, status, context, graph, base, files, busy) } }
    }
    PurchaseCard {
        Text("ملفات المستند", color = purchaseInk, fontWeight = FontWeight.Bold)
        OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("رفع ملفات وقراءة نصها") }
        files.value.forEach { Text(it, color = purchaseMuted, fontSize = 12.sp) }
        if (status.value.isNotBlank()) Text(status.value, color = purchaseMuted, fontSize = 12.sp)
    }
}

/**
 * A saved imaging order: upload its images, DICOM files or report (a report is also read as text),
 * draft the impression with the AI assistant, and apply a report template of its modality.
 */
@Composable
internal fun OrderExtra(record: SyncedRecord, isNew: Boolean, data: RecordData, graph: AppGraph, tenant: String, actions: RecordActions) {
    if (isNew) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember(record.key) { mutableStateOf<String?>(null) }
    val kind = remember(record.key) { mutableStateOf("images") }
    val readText = remember(record.key) { mutableStateOf<String?>(null) }
    val busy = remember(record.key) { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) { busy.value = true; scope.launch { uploadOrderFiles(uris, status, context, graph, tenant, record, actions, kind, readText, busy) } }
    }
    PurchaseCard {
        Text("ملفات الفحص", color = purchaseInk, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("images" to "صور", "dicom" to "DICOM", "report" to "تقرير").forEach { (k, label) ->
                FilterChip(kind.value == k, { kind.value = k }, label = { Text(label) })
            }
        }
        OutlinedButton(onClick = { picker.launch("*/*") }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("رفع الملفات") }
        status.value?.let { Text(it, color = purchaseMuted, fontSize = 12.sp) }
        readText.value?.let { text ->
            Text(text.take(400), color = purchaseInk, fontSize = 12.sp)
            OutlinedButton(onClick = { actions.edit("Findings", listOf(record["Findings"], text).filter { it.isNotBlank() }.joinToString("\n")) }) { Text("إضافة النص إلى الموجودات") }
        }
    }
    PurchaseCard {
        Text("التقرير", color = purchaseInk, fontWeight = FontWeight.Bold)
        templatesFor(record).forEach { t ->
            OutlinedButton(onClick = { actions.edit("Findings", t.findings); actions.edit("Impression", t.impression) }, modifier = Modifier.fillMaxWidth()) { Text(t.title) }
        }
        OutlinedButton(enabled = !busy.value, onClick = {
            busy.value = true
            scope.launch {
                val draft = askMedicalAssistant(graph, tenant, "Orders", impressionPrompt(record))
                if (draft != null) actions.edit("Impression", draft) else status.value = "تعذر الحصول على مسودة من المساعد."
                busy.value = false
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("مسودة الانطباع بالمساعد") }
    }
}

/** The DICOM gateway a device sends its studies to, as the company server reports it. */
@Composable
internal fun GatewayCard(graph: AppGraph, tenant: String, aeTitle: String) {
    val info = remember(tenant) { mutableStateOf<DicomGatewayInfo?>(null) }
    val problem = remember(tenant) { mutableStateOf<String?>(null) }
    LaunchedEffect(tenant) {
        runCatching { graph.apiClient.get("/api/v1/medical/tenant/${Uri.encode(tenant)}/gateway").body }
            .onSuccess { b ->
                val a = b.optJSONArray("addresses")
                info.value = DicomGatewayInfo(b.optBoolean("enabled"), b.optBoolean("running"), b.optString("failure"), b.optString("aeTitle"), b.optInt("port"),
                    (0 until (a?.length() ?: 0)).map { a!!.optString(it) })
            }
            .onFailure { problem.value = it.message ?: "تعذر قراءة حالة البوابة." }
    }
    PurchaseCard {
        Text("بوابة DICOM", color = purchaseInk, fontWeight = FontWeight.Bold)
        val g = info.value
        if (g == null) Text(problem.value ?: "جارٍ التحميل…", color = purchaseMuted, fontSize = 12.sp)
        else {
            Text(if (!g.enabled) "البوابة غير مفعّلة" else if (g.running) "تعمل" else "متوقفة ${g.failure}".trim(), color = if (g.running) green else red, fontSize = 13.sp)
            Text("الوجهة: AE ${g.aeTitle} • المنفذ ${g.port}", color = purchaseInk, fontSize = 13.sp)
            g.addresses.forEach { Text(it, color = purchaseMuted, fontSize = 12.sp) }
            if (aeTitle.isNotBlank()) Text("عنوان هذا الجهاز: AE $aeTitle", color = purchaseMuted, fontSize = 12.sp)
        }
    }
}

/** A device's maintenance records, newest first, with its downtime and cost. */
@Composable
internal fun DeviceHistory(record: SyncedRecord, data: RecordData) {
    val rows = data.rows("MedMaintenance").filter { it["deviceKey"] == record.key }.sortedByDescending { it["Date"] }
    PurchaseCard {
        Text("سجل الصيانة", color = purchaseInk, fontWeight = FontWeight.Bold)
        if (rows.isEmpty()) Text("لا توجد سجلات صيانة لهذا الجهاز.", color = purchaseMuted, fontSize = 12.sp)
        Text("ساعات التوقف ${num(rows.sumOf { it.number("DowntimeHours") })} • التكلفة ${num(rows.sumOf { it.number("Cost") })}", color = purchaseMuted, fontSize = 12.sp)
        rows.take(20).forEach { m ->
            Text("${m["Date"]} • ${MedicalCatalog.maintenanceKinds.labelOf(m["Kind"])} • ${m["Result"]}", color = purchaseInk, fontSize = 13.sp)
        }
    }
}

// ============================================================================
//  الطب — الرفع واستخراج المعلومات
// ============================================================================

// الخدمة تعيد files بأسماء الملفات المرفوعة، وتحلّ القائمة محل القائمة الحالية.
private suspend fun documentExtraUpload(
    uris: List<Uri>, actions: RecordActions, doc: SyncedRecord,
    status: MutableState<String>,
    context: Context, graph: AppGraph,
    base: String, files: MutableState<List<String>>,
    busy: MutableState<Boolean>,
) {
    val allText = mutableListOf<String>()
    var lastError: String? = null
    uris.forEachIndexed { idx, uri ->
        status.value = "جارٍ الرفع والقراءة ${idx + 1} من ${uris.size}…"
        // A failure while reading, uploading or extracting skips the remaining steps for that file
        // only; the next uri is still processed.
        runCatching {
            val bytes = withContext(Dispatchers.IO) {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("تعذرت قراءة الملف.")
            }
            // With no extension, ".jpg" is appended before upload, so "scan" is sent as
            // "scan.jpg"; a blank resolver type falls back to a PDF or JPEG type by extension.
            val origin = nameOf(context, uri).ifBlank { "page.jpg" }
            val mime = context.contentResolver.getType(uri).orEmpty()
                .ifBlank { if (origin.endsWith(".pdf", true)) "application/pdf" else "image/jpeg" }
            val response = graph.apiClient.postWithReadTimeout(base,
                uploadBody(bytes, if (origin.contains('.')) origin else "$origin.jpg", mime, "document"), 120_000)
            (response.body.optJSONArray("files"))?.let { arr ->
                files.value = (0 until arr.length()).map { arr.optString(it) }
            }
            // Extraction runs only after a successful upload, so a file the service rejects
            // contributes no text.
            val extracted = PelbevexDocumentIntelligenceEngine(context.applicationContext)
                .extract(listOf(DocumentAttachmentInput(uri, origin, mime, bytes.size.toLong())))
            extracted.readableFiles.forEach { file -> allText += file.text.trim() }
        }.onFailure { lastError = it.message ?: "تعذر الرفع." }
    }
    // If every upload failed, the count still reflects the previous list, since files is only
    // replaced from a response.
    actions.edit("Files", files.value.size.toString())
    if (allText.isNotEmpty()) {
        // نصّ الملفات يُضاف إلى النص الموجود، ومنه تُستنتج الحقول حيث تكون فارغة.
        val blob = listOf(doc.get("Text"), allText.joinToString("\n\n")).filter { it.isNotBlank() }.joinToString("\n\n")
        actions.edit("Text", blob)
        // Date is written only when empty, while Kind may replace an empty value or "report".
        blob.guessDate()?.let { if (doc.get("Date").isBlank()) actions.edit("Date", it) }
        blob.guessKind()?.let { if (doc.get("Kind") in setOf("", "report")) actions.edit("Kind", it) }
    }
    status.value = if (lastError == null)
        "رُفع ${uris.size} ملف" + (if (allText.isEmpty()) "؛ لم يُقرأ نص منه." else " وقُرئ نصّه؛ راجعه واحفظ.")
    else "تعذر بعضها: $lastError"
    busy.value = false
}

/**
 * Upload the picked images / DICOM files for this order one by one and copy
 * the returned study uid and image count into the order. A "report" kind also
 * runs on-device OCR on each uploaded non-DICOM file and keeps the text.
 */
private suspend fun uploadOrderFiles(
    uris: List<Uri>, status: MutableState<String?>, context: Context, graph: AppGraph,
    tenant: String, order: SyncedRecord, actions: RecordActions,
    kind: MutableState<String>, readText: MutableState<String?>, busy: MutableState<Boolean>,
) {
    var done = 0
    var fail: String? = null
    // Each file's failure is caught on its own, so later files still upload; only the last failure
    // message is kept.
    uris.forEachIndexed { i, uri ->
        status.value = "جارٍ الرفع ${i + 1} من ${uris.size}…"
        try {
            val bytes = withContext(Dispatchers.IO) {
                readUriBytes(context, uri)
            }
            val name = nameOf(context, uri)
            val res = graph.apiClient.postWithReadTimeout(
                "/api/v1/medical/tenant/${Uri.encode(tenant)}/orders/${Uri.encode(order.key)}/upload",
                uploadBody(bytes, name, context.contentResolver.getType(uri).orEmpty(), kind.value),
                120_000,
            )
            val res0 = res.body
            // Mirror the study uid and image count the server returns.
            actions.edit("StudyUid", res0.optString("studyUid"))
            actions.edit("Images", res0.optInt("images").toString())
            done++
            if (kind.value == "report" && !name.endsWith(".dcm", ignoreCase = true)) {
                // OCR works on a file, so the bytes go to a temporary file that the finally block
                // deletes even if recognition throws.
                val tmp = File(uploadFolder(context), "read-${System.currentTimeMillis()}.jpg")
                tmp.writeBytes(bytes)
                try {
                    // Blank text becomes null, and each report file replaces the previous text.
                    readText.value = PurchaseInvoiceOcrEngine.recognize(context, tmp).text
                        .trim().ifBlank { null }
                } finally {
                    tmp.delete()
                }
            }
        } catch (t: Throwable) {
            fail = t.message ?: "تعذر الرفع."
        }
    }
    // With three files and one failure, done is 2, so the summary reports 2 of 3 with the error.
    status.value = if (fail != null) "رُفع $done من ${uris.size}: $fail"
    else "رُفع $done ملف؛ احفظ الطلب."
    busy.value = false
}
