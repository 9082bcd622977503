/*
 * Hosts a 3D design page in a WebView and connects it to the tenant's synced ERP snapshot through
 * a JSON message bridge. The composable keeps the current snapshot in Compose state, fed by the
 * cache, a background sync and a snapshot flow, and pushes project, template and supplier lists to
 * the page once it reports ready. Messages from the page arrive through the "PelbevexHost" object,
 * are moved to the main thread, and go to handle, which dispatches on the message "type". Replies
 * and errors return through deliver, which calls a page-side function. Projects and templates are
 * stored as records whose JSON payload is gzipped and Base64 encoded.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.core.report.shareReport
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.platforms.trade.TradePrefs
import com.pelbevex.erp.feature.platforms.trade.tradeNumber
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Page loaded into every WebView instance, including each one recreated after generation changes.
 */
private const val ArchIndex = "https://appassets.studio.example/design/ArchStudio/index.html"
/**
 * Project rows: the full project JSON is kept gzipped in ProjectGz, with Name, Elements, Levels
 * and UpdatedAt copied out for listing.
 */
private const val ArchTable = "ArchStudioProjects"
/**
 * Template rows: the payload is gzipped in DataGz, and Thumb is stored as plain JSON text.
 */
private const val PlanTable = "ArchPlanTemplates"

/**
 * The use block closes the gzip stream before the buffer is read, which writes the gzip trailer;
 * NO_WRAP keeps the result on one line with no line breaks.
 */
fun gzipBase64(text: String): String {
    val out = ByteArrayOutputStream()
    GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/**
 * Any failure, such as bad Base64, non-gzip bytes or a truncated stream, becomes null, so callers
 * treat unreadable payloads as missing.
 */
fun gunzipBase64(data: String): String? = runCatching {
    GZIPInputStream(ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)))
        .use { it.readBytes().toString(Charsets.UTF_8) }
}.getOrNull()

/**
 * State here is read by bridge callbacks that are created only once per WebView, so they reach it
 * through lambdas and the latest holder rather than through captured values.
 */
@Composable
fun ArchStudioScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // A null user gives an empty tenant, which skips loading below.
    val context = LocalContext.current; val tenant = user?.tenantId.orEmpty(); val scope = rememberCoroutineScope()
    // peekSnapshot supplies a value synchronously, so the first composition already has data.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Used as the key of the AndroidView, so incrementing it discards the current WebView and
    // builds a new one.
    var generation by remember { mutableIntStateOf(0) }
    var ready by remember { mutableStateOf(false) }
    // Lets bridge handlers that were created with an older WebView still read the newest snapshot.
    val latest = rememberUpdatedState(snapshot)
    // Restarts when the tenant changes; a blank tenant loads nothing and leaves the peeked
    // snapshot in place.
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
        // Sync runs in a child coroutine so collection below starts at once; both paths write the
        // same snapshot state.
        launch { runStudioSync(graph, tenant) { snapshot = it } }
        // Suspends for as long as the flow runs, keeping this effect alive until the tenant
        // changes or the screen leaves composition.
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // Push snapshot-derived collections whenever they change (after the WebView is ready).
    LaunchedEffect(snapshot, ready) {
        // Before the page reports ready, its receiving function may not exist yet; the ready
        // handler sends its own init message instead.
        if (!ready) return@LaunchedEffect
        // Three separate messages are sent, so the page must accept projects, templates and
        // suppliers independently.
        deliver({ webView }, JSONObject().put("type", "projects").put("projects", projectList(snapshot?.records)))
        deliver({ webView }, JSONObject().put("type", "templates").put("templates", templateList(snapshot?.records)))
        deliver({ webView }, supplierBook(snapshot))
    }
    Scaffold(topBar = { PurchasePageBar("استوديو التصميم الهندسي 3D", onBack) }) { padding ->
        key(generation) { AndroidView({ ctx ->
            WebView(ctx).apply {
                // -1 is MATCH_PARENT for both width and height.
                layoutParams = ViewGroup.LayoutParams(-1, -1); setBackgroundColor(Color.rgb(245, 245, 245))
                settings.javaScriptEnabled = true; settings.domStorageEnabled = true; settings.allowFileAccess = false; settings.allowContentAccess = false
                // Bridge messages are handled on the main thread.
                val handler = Handler(Looper.getMainLooper())
                // The page reaches StudioBridge as "PelbevexHost"; the lambdas give handle live
                // access to ready, snapshot and the current WebView.
                addJavascriptInterface(StudioBridge { json -> handler.post { handle(scope, { ready = it }, latest, { webView }, context, tenant, user, graph, { snapshot = it }, json) } }, "PelbevexHost")
                // When StudioClient fires its callback, pushing stops and the WebView is rebuilt
                // from scratch by bumping generation.
                webViewClient = StudioClient(ctx) { ready = false; generation++ }
                // webView is set last, so deliver targets this instance from now on.
                webChromeClient = StudioChrome(); loadUrl(ArchIndex); webView = this
            }
        }, Modifier.fillMaxSize().padding(padding), onRelease = { it.destroy(); if (webView === it) webView = null }) }
    }
}

/**
 * The message is serialized and then quoted as a JavaScript string literal, so the page receives
 * JSON text, not an object. For example, {"type":"error"} arrives as the string
 * "{\"type\":\"error\"}". The && guard makes the call a no-op while the page function is
 * undefined, and a null WebView drops the message silently.
 */
private fun deliver(webView: () -> WebView?, message: JSONObject) {
    webView()?.evaluateJavascript("window.__archDeliver && window.__archDeliver(" + JSONObject.quote(message.toString()) + ")", null)
}

/**
 * Errors travel as ordinary messages of type "error"; the page decides how to show them.
 */
private fun toast(webView: () -> WebView?, text: String) {
    deliver(webView, JSONObject().put("type", "error").put("text", text))
}

/**
 * Sorting compares UpdatedAt as text, so the order is only chronological when every stamp has the
 * same format. Null records yield an empty array, a blank name falls back to the row key, and
 * updatedAt is cut to its first 16 characters.
 */
private fun projectList(records: RecordData?): JSONArray {
    val arr = JSONArray()
    (records ?: RecordData()).rows(ArchTable).sortedByDescending { it["UpdatedAt"] }.forEach { row ->
        arr.put(JSONObject()
            .put("id", row.key).put("name", row["Name"].ifBlank { row.key })
            .put("updatedAt", row["UpdatedAt"].take(16)).put("elements", row.int("Elements")))
    }
    return arr
}

/**
 * Returns null when ProjectGz cannot be decoded or is not a JSON object, so open and init treat
 * the project as absent.
 */
private fun projectOf(record: SyncedRecord): JSONObject? {
    val text = gunzipBase64(record["ProjectGz"]) ?: return null
    return runCatching { JSONObject(text) }.getOrNull()
}

// ── Plan / design templates ─────────────────────────────────────────────────────────────────
private fun templateList(records: RecordData?): JSONArray {
    val arr = JSONArray()
    (records ?: RecordData()).rows(PlanTable).sortedByDescending { it["UpdatedAt"] }.forEach { row ->
        arr.put(JSONObject()
            .put("id", row.key).put("name", row["Name"].ifBlank { row.key })
            .put("category", row["Category"]).put("kind", row["Kind"])
            .put("thumb", runCatching { JSONObject(row["Thumb"]) }.getOrElse { JSONObject() })
            .put("floors", row.int("Floors").coerceAtLeast(1)).put("area", row.number("Area"))
            .put("updatedAt", row["UpdatedAt"].take(16)))
    }
    return arr
}

/**
 * Malformed JSON and unknown types are ignored. List and open cases reply directly on the main
 * thread, while persistence cases launch in the screen scope. Every lookup goes through latest, so
 * it uses the snapshot current at handling time.
 */
internal fun handle(scope: CoroutineScope, setReady: (Boolean) -> Unit, latest: State<NativeErpSnapshot?>, webView: () -> WebView?, context: Context, tenant: String, user: AuthUser?, graph: AppGraph, setSnapshot: (NativeErpSnapshot?) -> Unit, json: String) {
    val message = runCatching { JSONObject(json) }.getOrNull() ?: return
    when (message.optString("type")) {
        "ready" -> { setReady(true)
            val all = latest.value?.records ?: RecordData()
            val last = all.rows(ArchTable).maxByOrNull { it["UpdatedAt"] }
            val initMsg = JSONObject().put("type", "init")
                .put("projects", projectList(all)).put("templates", templateList(all))
            if (last != null) projectOf(last)?.let { initMsg.put("project", it) }
            deliver(webView, initMsg) }
        "list" -> deliver(webView, JSONObject().put("type", "projects").put("projects", projectList(latest.value?.records)))
        "open" -> {
            // A missing record and an unreadable payload both produce the same error.
            val record = (latest.value?.records ?: RecordData()).find(ArchTable, message.optString("id")); val project = record?.let(::projectOf)
            if (project == null) toast(webView, "تعذر فتح المشروع.") else deliver(webView, JSONObject().put("type", "project").put("project", project))
        }
        "save" -> scope.launch {
            val project = message.optJSONObject("project") ?: return@launch toast(webView, "لا مشروع للحفظ.")
            val id = project.optString("Id").ifBlank { return@launch toast(webView, "المشروع بلا معرّف.") }
            val base = (latest.value?.records ?: RecordData()).find(ArchTable, id) ?: SyncedRecord.create(ArchTable, id)
            val record = base.with("Name", project.optString("Name").ifBlank { "مشروع" }).with("ProjectGz", gzipBase64(project.toString())).with("Elements", (project.optJSONArray("Elements")?.length() ?: 0).toString()).with("Levels", (project.optJSONArray("Levels")?.length() ?: 0).toString()).with("UpdatedAt", project.optString("UpdatedAt").ifBlank { SyncedRecord.nowStamp() }).with("UpdatedBy", user?.fullName.orEmpty().ifBlank { "Android" })
            // The saved snapshot replaces local state at once, so the list sent back already
            // includes the change, without waiting for the flow.
            runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }.onSuccess { saved -> setSnapshot(saved); deliver(webView, JSONObject().put("type", "saved").put("projects", projectList(saved.records))) }.onFailure { toast(webView, "تعذر الحفظ: ${it.message.orEmpty()}") }
        }
        "image" -> runCatching {
            val fileName = safeFileName(message.optString("fileName"), "مشروع.png").let { if (it.endsWith(".png", true)) it else "$it.png" }
            val bytes = Base64.decode(message.optString("data"), Base64.DEFAULT)
            if (bytes.size !in 100..(20 * 1024 * 1024)) throw IllegalArgumentException("صورة غير صالحة.")
            // Exports share one cache subfolder, and a file with the same name overwrites the
            // earlier one.
            val directory = File(context.cacheDir, "design-exports").apply { mkdirs() }
            val file = File(directory, fileName); file.writeBytes(bytes); shareFile(context, file)
        }.onFailure { toast(webView, "تعذرت مشاركة الصورة: ${it.message.orEmpty()}") }
        "share" -> runCatching {
            // Only .csv names pass; require throws IllegalArgumentException, which runCatching
            // turns into the error toast.
            val fileName = safeFileName(message.optString("fileName"), "حصر المواد.csv").also { require(it.endsWith(".csv", true)) { "نوع ملف غير مدعوم." } }
            val directory = File(context.cacheDir, "design-exports").apply { mkdirs() }
            val file = File(directory, fileName); file.writeText(message.optString("text"), Charsets.UTF_8); shareFile(context, file)
        }.onFailure { toast(webView, "تعذرت المشاركة: ${it.message.orEmpty()}") }
        "delete" -> scope.launch {
            val record = (latest.value?.records ?: RecordData()).find(ArchTable, message.optString("id")) ?: return@launch
            runCatching { graph.nativeSyncRepository.deleteRecord(tenant, record) }.onSuccess { saved -> setSnapshot(saved); deliver(webView, JSONObject().put("type", "projects").put("projects", projectList(saved.records))) }.onFailure { toast(webView, "تعذر الحذف: ${it.message.orEmpty()}") }
        }
        // ---- templates & reports ----
        "tplOpen" -> {
            val record = (latest.value?.records ?: RecordData()).find(PlanTable, message.optString("id"))
            val data = record?.let { gunzipBase64(it["DataGz"])?.let { s -> runCatching { JSONObject(s) }.getOrNull() } }
            if (record == null || data == null) toast(webView, "تعذر فتح النموذج.") else deliver(webView, JSONObject().put("type", "template").put("id", record.key).put("kind", record["Kind"]).put("data", data))
        }
        "tplSave" -> scope.launch {
            val template = message.optJSONObject("template") ?: return@launch toast(webView, "لا نموذج للحفظ.")
            val id = template.optString("Id").ifBlank { return@launch toast(webView, "النموذج بلا معرّف.") }
            val base = (latest.value?.records ?: RecordData()).find(PlanTable, id) ?: SyncedRecord.create(PlanTable, id)
            val record = base.with("Name", template.optString("Name").ifBlank { "نموذج" }).with("Category", template.optString("Category")).with("Kind", template.optString("Kind").ifBlank { "project" }).with("DataGz", gzipBase64((template.opt("Data") ?: JSONObject()).toString())).with("Thumb", (template.optJSONObject("Thumb") ?: JSONObject()).toString()).with("Floors", template.optInt("Floors", 1).toString()).with("Area", template.optDouble("Area", 0.0).toString()).with("UpdatedAt", SyncedRecord.nowStamp()).with("UpdatedBy", user?.fullName.orEmpty().ifBlank { "Android" })
            runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }.onSuccess { saved -> setSnapshot(saved); deliver(webView, JSONObject().put("type", "templates").put("templates", templateList(saved.records))) }.onFailure { toast(webView, "تعذر حفظ النموذج: ${it.message.orEmpty()}") }
        }
        "tplDelete" -> scope.launch {
            val record = (latest.value?.records ?: RecordData()).find(PlanTable, message.optString("id")) ?: return@launch
            runCatching { graph.nativeSyncRepository.deleteRecord(tenant, record) }.onSuccess { saved -> setSnapshot(saved); deliver(webView, JSONObject().put("type", "templates").put("templates", templateList(saved.records))) }.onFailure { toast(webView, "تعذر حذف النموذج: ${it.message.orEmpty()}") }
        }
        "report" -> scope.launch {
            val report = archReport(message.optJSONObject("report") ?: return@launch) ?: return@launch
            runCatching { shareReport(context, report) }.onFailure { toast(webView, "تعذر إنشاء التقرير: ${it.message.orEmpty()}") }
        }
        // ---- supply chain ----
        "suppliers" -> deliver(webView, supplierBook(latest.value))
        "rfq" -> scope.launch {
            val me = TradePrefs(context, tenant).myCompany
            val hasMine = me.isNotBlank() && (latest.value?.records ?: RecordData()).find("GtlCompanies", me) != null
            if (!hasMine) return@launch toast(webView, "حدّد شركتك في «خدمات لوجستية» أولًا لتُنشر طلبات التسعير باسمها.")
            val items = message.optJSONArray("items") ?: JSONArray(); val project = message.optString("project").ifBlank { "مشروع" }
            val deadline = java.time.LocalDate.now().plusDays(message.optInt("days", 7).coerceIn(1, 60).toLong()).toString()
            val country = message.optString("country").ifBlank { "SA" }
            val me_ = user?.fullName.orEmpty().ifBlank { "Android" }
            // This local snapshot shadows the screen state and holds the result of the last
            // successful save.
            var published = 0; var snapshot: NativeErpSnapshot? = null
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val qty = item.optDouble("qty", 0.0); val name = item.optString("name"); if (name.isBlank() || qty <= 0) continue
                val record = SyncedRecord.create("GtlRfqs")
                    .with("Deadline", deadline).with("buyerKey", me).with("Number", tradeNumber("RFQ") + (i + 1)).with("Status", "open")
                    .with("Title", name).with("Category", "building").with("Quantity", qty.toString()).with("Unit", item.optString("unit"))
                    .with("Currency", "SAR").with("DeliveryCountry", country)
                    .with("Specs", ("مواد مشروع «$project» — " + item.optString("specs")).trim())
                    .with("CreatedBy", me_).with("CreatedAt", SyncedRecord.nowStamp())
                // The first failed save stops the loop, so later items are not attempted.
                val next = runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }.getOrNull() ?: break
                snapshot = next; published++
            }
            // Each save returns a whole snapshot, so applying only the last one is enough.
            snapshot?.let { setSnapshot(it) }
            // names lists every item sent, including ones skipped or not published.
            deliver(webView, JSONObject().put("type", "rfqSent").put("count", published)
                .put("names", JSONArray((0 until items.length()).map { items.optJSONObject(it)?.optString("name").orEmpty() })))
            // Skipped items count as missing here too. For example, three items with one blank
            // name and no failures report 2 of 3.
            if (published < items.length()) toast(webView, "نُشر $published من ${items.length()} طلبات؛ تعذر الباقي.")
        }
        "purchase" -> scope.launch {
            val snapshot0 = latest.value ?: return@launch toast(webView, "البيانات غير جاهزة بعد.")
            val groups = message.optJSONArray("groups") ?: JSONArray()
            val project = message.optString("project").ifBlank { "مشروع" }
            var list = snapshot0.purchaseRequisitions; val created = mutableListOf<String>()
            val me = user?.fullName.orEmpty().ifBlank { "Android" }
            for (g in 0 until groups.length()) {
                val group = groups.optJSONObject(g) ?: continue
                // Lines are resolved against products from the snapshot taken at the start, not
                // from snapshots saved during the loop.
                val lines = purchaseLines(snapshot0.products, group.optJSONArray("items") ?: JSONArray())
                if (lines.isEmpty()) continue
                val request = PurchaseRequisition(
                    requestNo = graph.nativeSyncRepository.nextPurchaseRequisitionCode(list), requestDate = java.time.Instant.now().toString(), requestedBy = me,
                    department = "المشتريات", requiredDate = java.time.LocalDate.now().plusDays(14).toString(), status = "مسودة",
                    notes = "مواد مشروع «$project» — المورد: ${group.optString("supplier").ifBlank { "غير محدد" }}${group.optString("phone").takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()}",
                    lines = lines)
                val result = runCatching { graph.nativeSyncRepository.savePurchaseRequisition(tenant, request) }
                result.onFailure { toast(webView, "تعذر إنشاء طلب الشراء: ${it.message.orEmpty()}") }
                val saved = result.getOrNull() ?: break
                setSnapshot(saved); list = saved.purchaseRequisitions; created += request.requestNo
            }
            if (created.isNotEmpty()) deliver(webView, JSONObject().put("type", "purchased").put("numbers", JSONArray(created)))
        }
        "call" -> runCatching {
            val raw = message.optString("phone"); val digits = raw.filter { it.isDigit() || it == '+' }
            if (digits.length < 5) throw IllegalArgumentException("لا رقم هاتف لهذا المورد.")
            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$digits")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { toast(webView, it.message ?: "تعذر الاتصال.") }
    }
}

// ── Supply chain: supplier book from the marketplace ──────────────────────────
private fun supplierBook(snapshot: NativeErpSnapshot?): JSONObject {
    val records = snapshot?.records ?: RecordData()
    val companies = records.rows("GtlCompanies")
        .filter { it["Status"] == "verified" || it["Status"] == "pending" }.associateBy { it.key }
    val activeProducts = records.rows("GtlProducts")
        .filter { it["Status"].ifBlank { "active" } == "active" && it["companyKey"] in companies.keys }
    val byCompany = activeProducts.groupBy { it["companyKey"] }
    // Only visible reviews rated 1 to 5 count; ratings 4 and 5 average to 4.5, and a company with
    // no reviews gets 0.0.
    val reviews = records.rows("GtlReviews").filter { it["Status"] != "hidden" && it.int("Rating") in 1..5 }.groupBy { it["companyKey"] }
    val suppliers = JSONArray()
    for ((companyKey, products) in byCompany) {
        val company = companies[companyKey] ?: continue
        val companyReviews = reviews[companyKey].orEmpty()
        suppliers.put(JSONObject()
            .put("key", "gt:" + company.key)
            .put("name", company["Name"].ifBlank { company["NameEn"] }.ifBlank { company.key })
            .put("city", company["City"].ifBlank { company["Country"] }).put("phone", company["Phone"])
            .put("verified", company["Status"] == "verified").put("cats", company["Categories"])
            .put("text", listOf(company["Description"], company["Services"]).plus(products.take(20).map { it["Name"] }).joinToString(" "))
            .put("listings", products.size).put("building", products.count { it["Category"] == "building" })
            .put("rating", if (companyReviews.isEmpty()) 0.0 else companyReviews.map { it.int("Rating") }.average())
            .put("reviews", companyReviews.size))
    }
    val offers = JSONArray()
    // Offers are capped at the first 600 active products, in snapshot order.
    activeProducts.take(600).forEach { product ->
        // Lowest positive price among the listed prices, or 0.
        val price = listOf(product.number("PriceFrom"), product.number("RetailPrice"), product.number("DealPrice")).filter { it > 0 }.minOrNull() ?: 0.0
        offers.put(JSONObject().put("name", product["Name"]).put("cat", product["Category"])
            .put("sup", "gt:" + product["companyKey"])
            .put("price", price).put("currency", product["Currency"].ifBlank { "USD" }).put("unit", product["Unit"]))
    }
    return JSONObject().put("type", "suppliers").put("suppliers", suppliers).put("offers", offers)
}

/**
 * Converts the page's report JSON. kpis are [label, value] arrays, sections become tables, and
 * columns are [title, weight, "number"] arrays with weight defaulting to 1.0. Row style "total" or
 * "subtotal" is mapped, and anything else is normal. Entries of the wrong JSON type are dropped
 * silently.
 */
private fun archReport(o: JSONObject): PelbevexReport? {
    // Reads a named array from o or from a given section, returning an empty list when it is
    // missing.
    fun arr(name: String, from: JSONObject = o): List<Any> { val a = from.optJSONArray(name) ?: return emptyList(); return (0 until a.length()).map { a.get(it) } }
    return PelbevexReport(
        title = o.optString("title"), subtitle = o.optString("subtitle"),
        kpis = arr("kpis").mapNotNull { (it as? JSONArray)?.let { k -> ReportKpi(k.optString(0), k.optString(1)) } },
        sections = arr("sections").mapNotNull { (it as? JSONObject)?.let { s ->
            ReportSection.Table(s.optString("title"),
                columns = arr("columns", s).mapNotNull { c -> (c as? JSONArray)?.let { ReportColumn(it.optString(0), it.optDouble(1, 1.0).toFloat(), if (it.optString(2) == "number") ReportAlign.Number else ReportAlign.Text) } },
                rows = arr("rows", s).mapNotNull { r -> (r as? JSONObject)?.let { ReportRow(it.optJSONArray("cells")?.let { c -> (0 until c.length()).map { i -> c.optString(i) } } ?: emptyList(), when (it.optString("style")) { "total" -> RowStyle.Total; "subtotal" -> RowStyle.Subtotal; else -> RowStyle.Normal }) } })
        } },
        notes = arr("notes").map { it.toString() }, code = "EST")
}
