/*
 * Holds the financial statement notes and accounting policies as Compose state, in three parts:
 * the approved current version, an optional pending draft and a history log. parse fills every
 * field from one JSON object and then marks the holder loaded. numbers and noteFor work out
 * display note numbers from a notes map. toJson builds the outgoing object from a notes map, a
 * policy list and a summary, using the same field names that parse reads.
 */
package com.pelbevex.erp.feature.accounting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Policies and notes for the financial statements: holds the current state, the
 * pending draft and the history, and parses/serialises them as JSON.
 */
internal class FinancialNotes {
    /**
     * policies stays null when the policy array is missing or empty, so null means none were
     * supplied, while edits falls back to an empty map.
     */
    var edits by mutableStateOf<Map<String, NoteEdit>>(emptyMap()); var policies by mutableStateOf<List<Policy>?>(null)   // current
    var draftEdits by mutableStateOf<Map<String, NoteEdit>?>(null); var draftPolicies by mutableStateOf<List<Policy>?>(null)
    var draftBy by mutableStateOf(""); var draftById by mutableStateOf(""); var draftAt by mutableStateOf(""); var draftSummary by mutableStateOf("")
    var history by mutableStateOf<List<NotesHistory>>(emptyList()); var canEdit by mutableStateOf(false); var canApprove by mutableStateOf(false)
    var loaded by mutableStateOf(false); var updated by mutableStateOf("")

    /**
     * A draft counts as present whenever the JSON had a "draft" object, even one without notes,
     * because notesOf then returns an empty map, not null.
     */
    val hasDraft get() = draftEdits != null
    /**
     * A key missing from the map gets a fresh NoteEdit, which is not stored back into the map.
     */
    fun edit(key: String, from: Map<String, NoteEdit> = edits) = from[key] ?: NoteEdit(key)

    /** Auto-numbering: built-in notes first, then the company's custom notes,
     *  in display order; hidden notes get no number. */
    fun numbers(from: Map<String, NoteEdit> = edits): Map<String, Int> {
        // Custom keys follow in map insertion order, which notesOf keeps from the JSON array
        // order.
        val keys = builtNotes.map { it.key } + from.values.filter { it.custom }.map { it.key }
        // Hidden keys are dropped before indexing, so the numbers stay consecutive: with keys a,
        // b, c and b hidden, a gets 1 and c gets 2. A key with no entry in the map counts as
        // visible.
        return keys.filter { from[it]?.hidden != true }.withIndex().associate { (i, k) -> k to (i + 1) }
    }

    /** Number of the built-in note with the longest word occurring in the given statement
     *  title, or null if none matches or that note is hidden. */
    fun noteFor(title: String): Int? {
        val n = numbers()
        // The note with the longest matching word wins, ties going to the earliest in list order,
        // and matching is a case-sensitive substring test on the title.
        return builtNotes.filter { note -> note.words.any { title.contains(it) } }
            .maxByOrNull { note -> note.words.filter { title.contains(it) }.maxOf { it.length } }?.let { n[it.key] }
    }

    private fun notesOf(a: JSONArray?): Map<String, NoteEdit> {
        val m = linkedMapOf<String, NoteEdit>()
        // A null array runs no iterations, so the result is an empty map.
        for (i in 0 until (a?.length() ?: 0)) {
            val o = a?.optJSONObject(i) ?: continue
            val files = o.optJSONArray("files")?.let { fa ->
                (0 until fa.length()).mapNotNull { fa.optJSONObject(it) }.map { f ->
                    NoteFile(f.optString("id"), f.optString("name"), f.optString("mime"), f.optLong("size"))
                }
            } ?: emptyList()
            // Entries with a blank key are skipped. A repeated key replaces the earlier value but
            // keeps its first position in the linked map.
            val key = o.optString("key"); if (key.isNotBlank()) m[key] = NoteEdit(key, o.optString("title"), o.optString("text"), o.optBoolean("hidden"), o.optBoolean("custom"), files)
        }
        return m
    }
    private fun policiesOf(a: JSONArray?): List<Policy>? =
        if (a != null && a.length() > 0) (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Policy(it.optString("key"), it.optString("title"), it.optString("text"), it.optBoolean("custom"), it.optBoolean("hidden"))
        } else null
    // Shortens an ISO timestamp to "yyyy-MM-dd HH:mm".
    private fun stamp(at: String) = at.take(16).replace('T', ' ')

    fun parse(o: JSONObject) {
        edits = notesOf(o.optJSONArray("notes"))
        policies = policiesOf(o.optJSONArray("policies"))
        val d = o.optJSONObject("draft")
        draftEdits = d?.let { notesOf(it.optJSONArray("notes")) }
        draftPolicies = d?.let { policiesOf(it.optJSONArray("policies")) }
        draftBy = d?.optString("by").orEmpty(); draftById = d?.optString("byId").orEmpty()
        // The draft fields are reset on every parse, so a response without a draft clears them to
        // empty strings.
        draftAt = stamp(d?.optString("at").orEmpty()); draftSummary = d?.optString("summary").orEmpty()
        history = o.optJSONArray("history")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            NotesHistory(stamp(it.optString("at")), it.optString("by"), it.optString("action"), it.optString("summary")) } } ?: emptyList()
        // Unlike the other fields, canEdit and canApprove keep their previous values when the key
        // is absent.
        if (o.has("canEdit")) canEdit = o.optBoolean("canEdit")
        if (o.has("canApprove")) canApprove = o.optBoolean("canApprove")
        // Blank parts are filtered out so that a missing author or time leaves no stray separator.
        // If both are missing, the result is an empty string.
        updated = listOf(o.optString("updatedBy"), stamp(o.optString("updatedAt"))).filter { it.isNotBlank() }.joinToString(" • ")
        // Set last, so loaded turns true only after every field above has been assigned.
        loaded = true
    }

    // `put` only throws on a non-finite number, which none of these values is.
    @Throws(JSONException::class)
    fun toJson(notes: Map<String, NoteEdit>, policyList: List<Policy>, summary: String) = JSONObject().put("summary", summary).put("notes", JSONArray().apply {
        // Notes are written in map iteration order, and each file carries the four fields that
        // notesOf reads back.
        notes.values.forEach { put(JSONObject().put("key", it.key).put("title", it.title).put("text", it.text).put("hidden", it.hidden).put("custom", it.custom)
            .put("files", JSONArray().apply { it.files.forEach { f -> put(JSONObject().put("id", f.id).put("name", f.name).put("mime", f.mime).put("size", f.size)) } })) }
    }).put("policies", JSONArray().apply { policyList.forEach { put(JSONObject().put("key", it.key).put("title", it.title).put("text", it.text).put("custom", it.custom).put("hidden", it.hidden)) } })
}

/*
 * Supports the accounting notes feature. Extension functions on FinancialNotes load the notes,
 * submit a draft, and approve or reject it, and each passes the server's JSON body to parse.
 * NoteEditorSheet uploads a picked document as multipart form data and keeps the returned id, name
 * and mime as a NoteFile. openNoteFile goes the other way: it downloads a file by id into the
 * cache and opens it through a chooser. NoteFiles and the editor both use fileIcon, so a file gets
 * the same icon in both. The editor keeps its own copy of every field and hands the values out
 * only through onSave.
 */
/**
 * Base path for every request in this file: the draft, approve, reject and files endpoints are
 * built by appending a suffix to it.
 */
const val NOTES_API = "/api/v1/accounting/notes"

/** The built-in system notes, in display order. */
val BuiltNotes = listOf(
    BuiltNote("general", "معلومات عامة عن الشركة", "", emptyList()),
    BuiltNote("basis", "أساس الإعداد", "", emptyList()),
    BuiltNote("policies", "السياسات المحاسبية الهامة", "", emptyList()),
    BuiltNote(
        "cash", "النقد وما في حكمه",
        "أرصدة الصناديق والبنوك.",
        listOf("نقد", "صندوق", "بنوك", "البنك"),
    ),
    BuiltNote(
        "receivable", "الذمم المدينة",
        "المستحق على العملاء من فواتير البيع الآجلة.",
        listOf("عملاء", "مدينة", "المدينون"),
    ),
    BuiltNote(
        "inventory", "المخزون",
        "البضاعة والمواد بالتكلفة.",
        listOf("مخزون"),
    ),
    BuiltNote(
        "noncurrent", "الأصول غير المتداولة",
        "الأصول الثابتة بعد الاستهلاك والأصول طويلة الأجل.",
        listOf("غير المتداولة", "ثابتة"),
    ),
    BuiltNote(
        "payable", "الذمم الدائنة",
        "المستحق للموردين من فواتير الشراء الآجلة.",
        listOf("موردين", "دائنة", "الدائنون"),
    ),
    BuiltNote(
        "vat", "ضريبة القيمة المضافة",
        "صافي ضريبة المخرجات والمدخلات.",
        listOf("ضريبة"),
    ),
    BuiltNote(
        "equity", "حقوق الملكية",
        "رأس المال والاحتياطيات والمسحوبات.",
        listOf("حقوق الملكية"),
    ),
    BuiltNote(
        "revenue", "الإيرادات",
        "إيرادات النشاط والإيرادات الأخرى في الفترة.",
        listOf("الإيرادات"),
    ),
    BuiltNote(
        "cogs", "تكلفة المبيعات",
        "تكلفة البضاعة المباعة والمشتريات.",
        listOf("تكلفة المبيعات"),
    ),
    BuiltNote(
        "expenses", "المصروفات",
        "المصروفات التشغيلية والأعباء الأخرى.",
        listOf("المصروفات"),
    ),
)

/** Default policy texts; [costing] names the inventory costing method shown in the inventory policy. */
internal fun defaultPolicies(costing: String): List<Policy> = listOf(
    Policy("measurement", "أساس القياس", "أُعدّت القوائم المالية على أساس التكلفة التاريخية وأساس الاستحقاق، ووفق المعايير الدولية للتقرير المالي."),
    Policy("currency", "العملة الوظيفية", "تُعرض القوائم المالية بالعملة الوظيفية للشركة، وتُقرَّب المبالغ إلى أقرب منزلتين عشريتين."),
    Policy("revenue", "إثبات الإيراد", "يُثبت الإيراد عند انتقال السيطرة على البضاعة إلى العميل أو عند أداء الخدمة، بالصافي بعد الخصومات وضريبة القيمة المضافة."),
    Policy("inventory", "المخزون", "يُقاس المخزون بالتكلفة أو صافي القيمة القابلة للتحقق أيهما أقل، وتُحدَّد التكلفة بطريقة «$costing»."),
    Policy("ppe", "الممتلكات والمعدات", "تُثبت بالتكلفة ناقصًا مجمع الاستهلاك، وتُستهلك بطريقة القسط الثابت على عمرها الإنتاجي المقدّر."),
    Policy("vat", "ضريبة القيمة المضافة", "تُقيَّد ضريبة المخرجات والمدخلات في حسابات مستقلة، ولا تدخل الإيراد أو التكلفة."),
    Policy("cash", "النقد وما في حكمه", "يشمل النقد في الصناديق والأرصدة لدى البنوك والودائع القابلة للتسييل خلال ثلاثة أشهر."),
    Policy("provisions", "المخصصات", "يُثبت المخصص عند وجود التزام حالي ناتج عن حدث سابق يُرجَّح أن يتطلب تدفقًا خارجيًا يمكن تقديره بموثوقية."),
)

/**
 * Not wrapped in Result like the other calls, so a network error never reaches the caller.
 */
internal suspend fun FinancialNotes.load(api: ApiClient) {
    // Any exception from the request, including the body access, is caught here instead of
    // propagating.
    val result = runCatching { api.get(NOTES_API).body }
    // On success, the body goes to parse, and whatever loaded state follows is up to parse.
    result.onSuccess { parse(it) }
    // On failure, parse is skipped and only loaded is set to true, so the loaded flag is still
    // set even though no data arrived.
    if (result.isFailure) loaded = true
}

/** Propose the whole statement from [notes] (and [policyList]) as a draft. */
internal suspend fun FinancialNotes.propose(
    api: ApiClient,
    notes: Map<String, NoteEdit>,
    policyList: List<Policy>,
    summary: String,
): Result<Unit> = runCatching { parse(api.post("$NOTES_API/draft", toJson(notes, policyList, summary)).body) }.map { }

/** Approve the draft. */
internal suspend fun FinancialNotes.approve(api: ApiClient): Result<Unit> =
    runCatching { parse(api.post("$NOTES_API/approve", JSONObject()).body) }.map { }

/** Reject the draft. */
internal suspend fun FinancialNotes.reject(api: ApiClient): Result<Unit> =
    runCatching { parse(api.post("$NOTES_API/reject", JSONObject()).body) }.map { }

/**
 * Downloads a note attachment to the app cache and hands it to the platform
 * viewer via the app's FileProvider. Failures are thrown to the caller.
 */
internal suspend fun openNoteFile(context: Context, api: ApiClient, file: NoteFile) {
    // The whole attachment is held in memory as a byte array before anything is written to disk.
    val bytes = api.getBytes("$NOTES_API/files/${file.id}")
    // File creation and writing run on the IO dispatcher; the network call above and the intent
    // work below do not.
    val out = withContext(Dispatchers.IO) {
        // mkdirs is called on every open, and it does nothing if the directory already exists.
        val dir = File(context.cacheDir, "note-files").apply { mkdirs() }
        // A blank name falls back to the id, and File(...).name keeps only the last path segment.
        // For example, "a/b.pdf" becomes "b.pdf". A file with the same name in the cache is
        // overwritten.
        val target = dir.resolve(File(file.name.ifBlank { file.id }).name).canonicalFile
        // Canonicalising and comparing parents rejects names that escape the directory. For
        // example, a name of ".." keeps ".." as its last segment and resolves to cacheDir itself,
        // whose parent is not note-files, so require throws IllegalArgumentException to the
        // caller.
        require(target.parentFile == dir.canonicalFile) { "invalid file name" }
        target.apply { writeBytes(bytes) }
    }
    // The authority must match the one the app's FileProvider declares, and the cache subdirectory
    // must be one that provider exposes; otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, file.mime.ifBlank { "*/*" })
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant on the inner intent lets the chosen viewer read the content URI. NEW_TASK is
    // added because the context may not be an Activity.
    context.startActivity(Intent.createChooser(view, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Order matters: the image prefix is tested first, then any mime containing "pdf", such as
 * "application/pdf". Anything else, including an empty mime, gets the generic document icon.
 */
internal fun fileIcon(mime: String): ImageVector = when {
    mime.startsWith("image/") -> Icons.Default.Image
    mime.contains("pdf") -> Icons.Default.PictureAsPdf
    else -> Icons.Default.Description
}

/** A note's attached files as chips; a tap opens the file. */
@Composable
internal fun NoteFiles(files: List<NoteFile>, onOpen: (NoteFile) -> Unit) {
    // Returning early means an attachment-less note adds no empty row to the layout.
    if (files.isEmpty()) return
    // FlowRow wraps chips onto new lines, with the same 6dp gap horizontally and vertically.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Chips are never shown as selected. The only interaction is the tap, which passes the
        // NoteFile to onOpen.
        files.forEach { f ->
            InputChip(
                selected = false,
                onClick = { onOpen(f) },
                label = { Text(f.name, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                leadingIcon = { Icon(fileIcon(f.mime), null, Modifier.size(16.dp)) },
                shape = RoundedCornerShape(50),
            )
        }
    }
}

/** Bottom-sheet editor for one note; the edits are handed to [onSave]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NoteEditorSheet(
    heading: String,
    title: String,
    text: String,
    hidden: Boolean,
    files: List<NoteFile>?,        // null = not attachable
    titleEditable: Boolean,
    api: ApiClient,
    placeholder: String,
    /** True when the note can't be hidden from the statements. */
    hideLocked: Boolean = false,
    onDelete: (() -> Unit)?,
    onDismiss: () -> Unit,
    onSave: (title: String, text: String, hidden: Boolean, files: List<NoteFile>) -> Unit,
) {
    // The context is captured here so the picker callback can use its content resolver.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These remember calls take no keys, so each value is copied from its parameter once, when the
    // sheet enters composition. Later changes to the parameters are ignored while the sheet stays
    // shown.
    var tTitle by remember { mutableStateOf(title) }
    var tText by remember { mutableStateOf(text) }
    var tHidden by remember { mutableStateOf(hidden) }
    // A null files list means attachments are not allowed. The working list then starts empty, and
    // onSave receives an empty list.
    var tFiles by remember { mutableStateOf(files ?: emptyList()) }
    // busy covers the upload. While it is true, the attach button becomes a spinner and save is
    // disabled.
    var busy by remember { mutableStateOf(false) }
    // Holds the last upload error message; it is cleared when the next pick starts.
    var fileError by remember { mutableStateOf<String?>(null) }

    // GetContent delivers null when the user cancels, and in that case nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // busy is set before the coroutine starts, so save is disabled from the moment a file is
        // picked.
        busy = true
        fileError = null
        scope.launch {
            // Any failure below, whether reading, uploading or a bad response, ends in the single
            // error message set in onFailure.
            runCatching {
                val (name, mime, bytes) = withContext(Dispatchers.IO) {
                    val resolver = context.contentResolver
                    // If the provider reports no type, the upload uses a generic binary mime.
                    val mime = resolver.getType(uri) ?: "application/octet-stream"
                    // The display name is read from the provider's first row. If that is missing,
                    // the URI's last path segment is used, and failing that the literal "file".
                    val name = resolver.query(uri, null, null, null, null)?.use { c ->
                        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        if (idx >= 0 && c.moveToFirst()) c.getString(idx) else null
                    } ?: uri.lastPathSegment ?: "file"
                    // The whole file is read into memory. A null stream aborts with an exception
                    // that onFailure handles.
                    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("unreadable")
                    Triple(name, mime, bytes)
                }
                // The multipart field is named "file", and it carries the resolved display name
                // and media type.
                val part = MultipartBody.Part.createFormData(
                    "file", name, bytes.toRequestBody(mime.toMediaTypeOrNull()),
                )
                // The upload runs on the scope's dispatcher; only the local read was moved to IO.
                val up = api.postMultipart("$NOTES_API/files", part)
                val arr = up.body.optJSONArray("files")
                // Only the first entry of the response's "files" array is used, even if the server
                // returns several.
                val f = if (arr != null && arr.length() > 0) arr.optJSONObject(0) else null
                // A missing entry or a blank id counts as a failed upload, so no NoteFile without
                // an id is ever added.
                if (f == null || f.optString("id").isBlank()) error("upload")
                // The server's name and mime take precedence; the local values are the fallback.
                // The list is replaced rather than mutated so Compose sees the change.
                tFiles = tFiles + NoteFile(f.optString("id"), f.optString("name", name), f.optString("mime", mime), f.optLong("size", bytes.size.toLong()))
            }.onFailure {
                fileError = "تعذّر إرفاق الملف."
            }
            // Reached after both success and failure, so the spinner always goes back to the
            // attach button.
            busy = false
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        containerColor = Color.White,
    ) {
        // imePadding is applied inside the scrolling column, so fields near the bottom can scroll
        // above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp)
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(heading, color = purchaseInk, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            // When the title is not editable, the original title is shown and tTitle never
            // changes. onSave then returns that original title, trimmed.
            if (titleEditable) {
                // take(120) silently cuts long input, including pasted text, to 120 characters.
                OutlinedTextField(
                    value = tTitle, onValueChange = { tTitle = it.take(120) },
                    label = { Text("العنوان") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                )
            } else {
                Text(title, color = purchaseInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // The note text is capped at 6000 characters in the same way.
            OutlinedTextField(
                value = tText, onValueChange = { tText = it.take(6000) },
                label = { Text("الشرح / الإيضاح") }, placeholder = { Text(placeholder, color = purchaseMuted) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp),
                shape = RoundedCornerShape(14.dp),
            )
            // This hint appears only for notes that accept attachments.
            if (files != null) {
                Text(
                    "النص شرح فقط ولا يغيّر أي مبلغ؛ أرقام الإيضاح تُحسب من القيود المرحّلة.",
                    fontSize = 12.sp, color = purchaseMuted,
                )
            }
            // When hiding is locked, no switch is shown and tHidden keeps its initial value, which
            // is what onSave receives.
            if (hideLocked) {
                Text(
                    "لا يُخفى إيضاح عليه أرصدة في الفترة؛ يظهر دائمًا مع القوائم.",
                    fontSize = 12.sp, color = purchaseMuted,
                )
            } else {
                // The switch shows visibility, the inverse of tHidden. Turning it on stores hidden
                // = false.
                FilterSwitch(
                    "يظهر في القوائم المالية", !tHidden,
                    { tHidden = !it },
                )
            }

            if (files != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "المرفقات", modifier = Modifier.weight(1f),
                        color = purchaseMuted, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold,
                    )
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        TextButton(
                            onClick = { picker.launch("*/*") },
                            content = { Icon(Icons.Default.AttachFile, null); Text(" إرفاق") },
                        )
                    }
                }
                // The empty-state hint and the list below both depend on tFiles, so removing the
                // last file brings the hint back.
                if (tFiles.isEmpty()) {
                    Text(
                        "لا مرفقات. أرفق عقدًا أو كشف بنك أو محضر جرد…",
                        fontSize = 12.sp, color = purchaseMuted,
                    )
                }
                tFiles.forEach { f ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = purchasePage,
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(fileIcon(f.mime), null, Modifier.size(20.dp), tint = purchaseMuted)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                f.name, modifier = Modifier.weight(1f),
                                fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Removal only drops the entry from the local list; nothing is sent to
                            // the server here. tFiles - f removes the first element equal to f.
                            IconButton(
                                onClick = { tFiles = tFiles - f },
                                content = { Icon(Icons.Default.Close, null, Modifier.size(18.dp)) },
                            )
                        }
                    }
                }
            }
            // Shown whether or not the sheet accepts attachments, though only the upload path sets
            // it.
            fileError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null onDelete means no delete button. The click is passed straight to the
                // caller, and the sheet does not dismiss itself.
                if (onDelete != null) {
                    OutlinedButton(
                        onClick = onDelete,
                        modifier = Modifier.height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        content = { Text("حذف") },
                    )
                }
                // Values are trimmed before they go out, and the sheet is not closed here. For
                // example, a title of "  " keeps save disabled while the title is editable, and "
                // A " is saved as "A".
                Button(
                    onClick = { onSave(tTitle.trim(), tText.trim(), tHidden, tFiles) },
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp),
                    enabled = !busy && (!titleEditable || tTitle.isNotBlank()),
                    shape = RoundedCornerShape(14.dp),
                    content = { Text("حفظ الإيضاح", fontWeight = FontWeight.ExtraBold) },
                )
            }
        }
    }
}

/**
 * The built-in notes to the statements, in display order. [BuiltNote.words] are the fragments of a
 * statement line's title that point to the note, so noteFor can number the line.
 */
@get:JvmName("getBuiltNotesList")
internal val builtNotes: List<BuiltNote> = listOf(
    BuiltNote("policies", "السياسات المحاسبية الهامة", "ملخص السياسات المحاسبية المتبعة في إعداد القوائم المالية.", emptyList()),
    BuiltNote("cash", "النقد وما في حكمه", "يتكون من النقد في الصناديق والأرصدة لدى البنوك.", listOf("النقد", "الصندوق", "البنك", "بنوك")),
    BuiltNote("receivables", "الذمم المدينة", "أرصدة العملاء والمدينين الآخرين بعد مخصص الديون المشكوك في تحصيلها.", listOf("العملاء", "مدينون", "المدينة", "ذمم مدينة")),
    BuiltNote("inventory", "المخزون", "البضاعة والمواد المتاحة للبيع أو للإنتاج في تاريخ القوائم.", listOf("المخزون", "البضاعة")),
    BuiltNote("ppe", "الممتلكات والمعدات", "الأصول الثابتة بالتكلفة ناقصًا مجمع الاستهلاك.", listOf("الأصول الثابتة", "الممتلكات", "المعدات", "الاستهلاك")),
    BuiltNote("payables", "الذمم الدائنة", "أرصدة الموردين والدائنين الآخرين.", listOf("الموردون", "الموردين", "دائنون", "الدائنة")),
    BuiltNote("vat", "ضريبة القيمة المضافة", "صافي الضريبة المستحقة أو القابلة للاسترداد في تاريخ القوائم.", listOf("الضريبة", "ضريبة")),
    BuiltNote("equity", "حقوق الملكية", "رأس المال والاحتياطيات والأرباح المبقاة.", listOf("رأس المال", "حقوق الملكية", "المبقاة", "جاري الشركاء")),
    BuiltNote("revenue", "الإيرادات", "إيرادات النشاط الرئيسي بالصافي بعد المرتجعات والخصومات.", listOf("المبيعات", "الإيرادات", "إيرادات")),
    BuiltNote("cost", "تكلفة المبيعات", "تكلفة البضاعة المباعة خلال الفترة.", listOf("تكلفة المبيعات", "تكلفة البضاعة")),
    BuiltNote("expenses", "المصروفات التشغيلية", "المصروفات العمومية والإدارية ومصروفات البيع والتوزيع.", listOf("المصروفات", "مصروفات", "الرواتب")),
)
