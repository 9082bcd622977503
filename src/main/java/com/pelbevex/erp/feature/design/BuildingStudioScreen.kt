/*
 * Hosts a web-based building design studio in a WebView and connects its messages to the tenant's
 * synced ERP data. The composable keeps the sync snapshot in state and loads the studio page. It
 * injects a bridge whose post method hands each JSON message to handle on the main thread. handle
 * replies through deliver, which calls a page function that passes the reply to every registered
 * listener. Saved designs are synced records in the DesignBuildingProjects table, which
 * ProjectPicker lists and deletes. Bill items are matched to register products by normalized
 * Arabic name terms and unit conversion, both for price lookups and for draft purchase
 * requisitions.
 */
package com.pelbevex.erp.feature.design

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.time.LocalDate

/**
 * Keeps the snapshot, the picker flag, the current WebView and a generation counter in remembered
 * state. Incrementing generation discards the WebView and builds a new one through key.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
@Composable
fun BuildingStudioScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val context = LocalContext.current
    // A null user gives an empty tenant, and the effect below then loads nothing.
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    val dark = isSystemInDarkTheme()
    // peekSnapshot gives the first frame some data, so the picker and price lookups work before
    // the effect runs.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    var picking by remember { mutableStateOf(false) }
    var webView by remember { mutableStateOf<WebView?>(null) }
    var generation by remember { mutableIntStateOf(0) }
    // The bridge object is created once per WebView, so it reads the snapshot through latest
    // rather than the value captured when it was built.
    val latest by rememberUpdatedState(snapshot)

    // Runs when tenant changes. It sets the cached snapshot first, then starts a refresh in the
    // effect's scope, because collect below never returns. A failed refresh is ignored and the cached
    // or observed snapshot stays.
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
        launch {
            runCatching { graph.nativeSyncRepository.refresh(tenant) }.onSuccess { snapshot = it }
        }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }

    // Back closes the project list while it is open.
    BackHandler(picking) { picking = false }

    Scaffold(
        topBar = {
            PurchasePageBar("تصميم المباني والمنشآت", onBack) {
                // Opens the same project list that a page "open" message opens.
                IconButton(onClick = { picking = true }) { Icon(Icons.Outlined.FolderOpen, null) }
            }
        },
    ) { padding ->
        // A new generation rebuilds the WebView from scratch.
        key(generation) {
            // factory runs once per generation. onRelease destroys the old view and clears
            // webView only while it still holds that view, so a newer view stays set.
            AndroidView(
                modifier = Modifier.fillMaxSize().padding(padding),
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        setBackgroundColor(Color.rgb(245, 245, 245))
                        // The studio page needs JavaScript and DOM storage. It loads from an https
                        // address, and file and content URL access stay off.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // The handler is built once per WebView and posts to the main looper.
                        val handler = Handler(Looper.getMainLooper())
                        addJavascriptInterface(
                            object {
                                // Called from the page's JavaScript thread; the work runs on the main thread.
                                @JavascriptInterface
                                fun post(json: String) {
                                    // JavascriptInterface methods are called on a WebView
                                    // background thread. WebView calls and Compose state writes
                                    // must happen on the main thread, so the work is posted there.
                                    handler.post {
                                        // Lambdas are passed instead of values so that each
                                        // message reads the WebView and snapshot as they are when
                                        // it is handled, not when the view was created.
                                        handle(dark, scope, { webView }, { latest }, graph, tenant,
                                            { snapshot = it }, { picking = it }, context, user, json)
                                    }
                                }
                            },
                            "PelbevexHost",
                        )
                        // The callback given to StudioClient increments generation, which replaces
                        // the whole WebView through key.
                        webViewClient = StudioClient(ctx) { generation++ }
                        webChromeClient = StudioChrome()
                        loadUrl(StudioIndex)
                        // Set after loading starts; replies to the page's "ready" message need
                        // this reference.
                        webView = this
                    }
                },
                onRelease = { web -> web.destroy(); if (webView === web) webView = null },
            )
        }
    }

    // Lists DesignBuildingProjects rows with the newest UpdatedAt first. With no snapshot, an
    // empty RecordData gives an empty list.
    if (picking) {
        ProjectPicker(
            projects = (snapshot?.records ?: RecordData()).rows("DesignBuildingProjects")
                .sortedByDescending { it["UpdatedAt"] },
            onDismiss = { picking = false },
            onPick = { row ->
                picking = false
                val project = runCatching { JSONObject(row["ProjectJson"]) }.getOrNull()
                if (project != null && project.has("kind")) {
                    // A row is sent only if its ProjectJson parses and has "kind". The row key
                    // goes as "file", so a later "save" from the page updates the same row instead
                    // of adding one.
                    deliver(webView, JSONObject().put("type", "project").put("file", row.key)
                        .put("project", project))
                } else {
                    // Rows with unparseable JSON or no "kind" show an error notice in the page.
                    toast(webView, "الملف ليس مشروع تصميم مبانٍ من Contoso.")
                }
            },
            onDelete = { row ->
                scope.launch {
                    // On success the returned snapshot replaces the screen state. A failed delete
                    // changes nothing and shows no message.
                    runCatching { graph.nativeSyncRepository.deleteRecord(tenant, row) }.onSuccess { snapshot = it }
                }
            },
        )
    }
}

/**
 * Shows saved designs and asks for confirmation before deleting. confirm holds the row waiting for
 * confirmation. Deletion itself is left to onDelete.
 */
@Composable
private fun ProjectPicker(
    projects: List<SyncedRecord>,
    onDismiss: () -> Unit,
    onPick: (SyncedRecord) -> Unit,
    onDelete: (SyncedRecord) -> Unit,
) {
    var confirm by remember { mutableStateOf<SyncedRecord?>(null) }
    ErpSheetDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("إغلاق") } },
        title = { Text("مشروعات التصميم") },
    ) {
        if (projects.isEmpty()) {
            Text("لا مشروعات محفوظة بعد.")
        } else {
            LazyColumn(Modifier.heightIn(max = 420.dp)) {
                // Keyed by record key so rows keep their identity when the list reorders after a
                // save or delete.
                items(projects, key = { it.key }) { row ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(row) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(row["Name"].toString(), Modifier.weight(1f))
                        IconButton(onClick = { confirm = row }) { Icon(Icons.Outlined.Delete, null) }
                    }
                }
            }
        }
    }
    // The confirmation dialog appears over the sheet while confirm is set. Each button clears
    // confirm, and only the confirm button calls onDelete.
    confirm?.let { row ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            confirmButton = { TextButton(onClick = { onDelete(row); confirm = null }) { Text("نقل إلى سلة المهملات") } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text("تراجع") } },
            title = { Text("حذف المشروع") },
            text = { Text("«${row.get("Name")}» يُنقل إلى سلة المهملات ويمكن استعادته خلال 60 يومًا.") },
        )
    }
}

/**
 * Gives the page a window.chrome.webview object. postMessage turns a message into JSON and calls
 * the injected PelbevexHost.post. addEventListener keeps only 'message' listeners. __pelbevexDeliver
 * parses a JSON string and calls each listener with {data}. The style block sets the app's accent
 * colours. Below 820px it puts the 3D stage above the side panel and fits menus, gallery and
 * toasts to the screen width.
 */
private const val BridgeShim = """<script>
(function () {
  var listeners = [];
  window.__pelbevexLowPower = true;
  window.chrome = window.chrome || {};
  window.chrome.webview = {
    postMessage: function (m) { PelbevexHost.post(JSON.stringify(m)); },
    addEventListener: function (type, f) { if (type === 'message') listeners.push(f); },
    removeEventListener: function (type, f) { listeners = listeners.filter(function (x) { return x !== f; }); }
  };
  window.__pelbevexDeliver = function (json) { var data = JSON.parse(json); listeners.forEach(function (f) { f({ data: data }); }); };
})();
</script>
<style>
/* Stage1945: the studio laid out for a phone. On Windows the side panel is 400px beside the 3D view; on a phone
   that panel took the whole width and left the view (and the page) blank, and the models window ran off the
   screen sideways. Here the view sits on top, the panel scrolls under it, and every window fits the width. */
/* The app's colours instead of the clay accent: ink for the marks, sand for what is chosen (no black fills). */
:root { --accent: #1F1E1D; --accent-soft: #F1EEE7; }
:root[data-theme="dark"] { --accent: #F1EFE9; --accent-soft: #3A3936; }
.btn.primary, .bar button.on, .pe-tool.on, #cats button.on { background: var(--accent-soft); color: var(--ink); }
.btn.primary { box-shadow: inset 0 0 0 1px var(--line); }
@media (max-width: 820px) {
  html, body { font-size: 14px; }
  header { flex-wrap: wrap; row-gap: 6px; padding: 8px; }
  header .name { flex: 1 1 100%; min-width: 0; }
  header .grow { display: none; }
  header .btn { height: 34px; padding: 0 10px; }
  main { grid-template-columns: minmax(0, 1fr) !important; grid-template-rows: minmax(260px, 48vh) minmax(0, 1fr); }
  main.side-off { grid-template-rows: minmax(0, 1fr); }
  #stage { order: -1; }
  #side { border-left: 0; border-top: 1px solid var(--line); min-width: 0; }
  .bar { top: 40px; max-width: calc(100% - 12px); }
  .badge { left: 8px; bottom: 8px; padding: 6px 10px; }
  .legend { right: 8px; bottom: 8px; }
  .pe-card { width: min(236px, 72vw); }
  .pe-hint { max-width: calc(100% - 20px); }
  .menu .list { max-width: calc(100vw - 24px); }
  #exportMenu .list { min-width: 0; width: min(270px, calc(100vw - 24px)); }
  #exportMenu .list button { white-space: normal; }
  #gallery .box { inset: 0; border-radius: 0; }
  #gallery .top { flex-wrap: wrap; gap: 8px; padding: 10px 12px; }
  #gallery .top h2 { flex: 1 1 100%; font-size: 17px; }
  #gallery .top > span[style] { display: none; }
  #gallery .top input { flex: 1 1 100%; max-width: none; order: 5; }
  .gpanel { position: fixed; top: 112px; left: 12px; right: 12px; width: auto; max-height: 64vh; }
  #templates { grid-template-columns: minmax(0, 1fr); }
  #cats { grid-template-columns: repeat(2, minmax(0, 1fr)); }
  #cards { padding: 10px; gap: 10px; grid-template-columns: repeat(auto-fill, minmax(140px, 1fr)); }
  #sheetView .top { flex-wrap: wrap; }
  #toast { left: 12px; right: 12px; transform: none; text-align: center; }
}
</style>"""

const val StudioHost = "appassets.studio.example"
private const val StudioIndex = "https://$StudioHost/design/BuildingDesign/index.html"

/**
 * Handles one page message by its "type". Non-JSON messages and unknown types are dropped without
 * a reply. Every reply goes through deliver or toast. "purchase" and "save" run in coroutines on
 * the screen's scope.
 */
private fun handle(
    dark: Boolean, scope: CoroutineScope, webView: () -> WebView?, latest: () -> NativeErpSnapshot?,
    graph: AppGraph, tenant: String, setSnapshot: (NativeErpSnapshot) -> Unit,
    setPicking: (Boolean) -> Unit, context: Context, user: AuthUser?, message: String,
) {
    val m = runCatching { JSONObject(message) }.getOrNull() ?: return
    // "ready" answers with an "init" message that carries the system theme. The three project and
    // billing types only show a notice that they are not available here.
    when (m.optString("type")) {
        "ready" -> deliver(webView(), JSONObject().put("type", "init").put("theme", if (dark) "dark" else "light"))
        "open" -> setPicking(true)
        "openProject", "project", "billing" -> toast(
            webView(),
            "إنشاء ملف مشروع أو مستخلص من التصميم يتم من تطبيق ويندوز؛ المشروع محفوظ ويُزامَن، افتحه هناك.",
        )
        "priceLookup" -> {
            // With no snapshot the product list is empty, so every item is skipped and the reply
            // holds an empty prices object.
            val products = latest()?.products.orEmpty()
            val out = JSONObject()
            val items = m.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val key = it.optString("key")
                if (key.isBlank()) continue
                // An item is skipped if it has no key, no matching product, or a product with a
                // cost of zero or less.
                val match = findProduct(products, it.optJSONArray("terms")) ?: continue
                if (match.cost <= 0) continue
                // A factor of 0 means the units do not convert; the raw product cost is sent with
                // unitMatches false. Example: design unit "طن", product unit "كجم", cost 2.5 gives
                // factor 1000 and a price of 2500 per tonne.
                val factor = unitFactor(it.optString("unit"), match.unit)
                out.put(key, JSONObject()
                    .put("product", match.arabicName).put("unit", match.unit)
                    .put("price", match.cost * if (factor > 0) factor else 1.0)
                    .put("unitMatches", factor > 0).put("date", "").put("supplier", match.supplier.orEmpty()))
            }
            // prices is keyed by each item's key, and the page's announce flag is sent back
            // unchanged.
            deliver(webView(), JSONObject().put("type", "purchasePrices").put("prices", out)
                .put("announce", m.optBoolean("announce")))
        }
        "purchase" -> scope.launch {
            // With no snapshot yet the page gets an error notice and nothing is saved.
            val snapshot = latest() ?: return@launch toast(webView(), "البيانات غير جاهزة بعد.")
            val lines = purchaseLines(snapshot.products, m.optJSONArray("items") ?: JSONArray())
            if (lines.isEmpty()) return@launch toast(webView(), "لا مواد قابلة للشراء في الكميات.")
            val name = m.optString("name").ifBlank { "تصميم" }
            // Builds a draft requisition. The next request number is computed from the existing
            // requisitions, and the required date is 14 days from today.
            var requisition = PurchaseRequisition(
                requestNo = graph.nativeSyncRepository.nextPurchaseRequisitionCode(snapshot.purchaseRequisitions),
                requestDate = Instant.now().toString(),
                requestedBy = user?.fullName.orEmpty().ifBlank { "Android" },
                department = "المشتريات",
                requiredDate = LocalDate.now().plusDays(14).toString(),
                status = "مسودة",
                notes = "مواد مشروع «$name» — من تصميم المباني والمنشآت",
                lines = lines,
            )
            // On success the stored snapshot replaces the screen state. The notice counts lines
            // with a non-blank productCode as linked to stock items.
            runCatching { graph.nativeSyncRepository.savePurchaseRequisition(tenant, requisition) }
                .onSuccess { stored ->
                    setSnapshot(stored)
                    val withCode = lines.count { it.productCode.isNotBlank() }
                    toast(webView(), "أُنشئ طلب الشراء ${requisition.requestNo} مسودة بـ ${lines.size} صنفًا " +
                        "($withCode مرتبط بأصناف المخزون). راجعه في المشتريات.")
                }
                .onFailure { e -> toast(webView(), "تعذر إنشاء طلب الشراء: ${e.message ?: ""}") }
        }
        "save" -> scope.launch {
            // A message without a project object only shows a notice.
            val project = m.optJSONObject("project") ?: return@launch toast(webView(), "لا مشروع للحفظ.")
            val data = latest()?.records ?: RecordData()
            val file = m.optString("file")
            // The row found under "file" is updated in place; otherwise a new record is created.
            // The name comes from the message, then from the project, then from a default.
            val row = (data.find("DesignBuildingProjects", file) ?: SyncedRecord.create("DesignBuildingProjects"))
                .with("Name", m.optString("name").ifBlank { project.optString("name").ifBlank { "تصميم" } })
                .with("Category", project.opt("category")?.toString().orEmpty())
                .with("ProjectJson", project.toString())
                .with("UpdatedAt", SyncedRecord.nowStamp())
            runCatching { graph.nativeSyncRepository.saveRecord(tenant, row) }
                .onSuccess { stored ->
                    setSnapshot(stored)
                    // Sends the row key back as "file" so the page passes it on its next save.
                    deliver(webView(), JSONObject().put("type", "saved").put("file", row.key).put("path", "Contoso — يُزامَن مع ويندوز"))
                }
                .onFailure { e -> toast(webView(), "تعذر الحفظ: ${e.message ?: ""}") }
        }
        "export" -> {
            // Any failure, including an unsupported extension or bad base64, is shown as a notice
            // rather than thrown.
            try {
                val name = safeFileName(m.optString("fileName"), "تصدير")
                // The extension is taken after the last dot. A name with no dot gives an empty
                // extension and fails the require below.
                val ext = name.substringAfterLast('.', "").lowercase()
                require(ext in setOf("csv", "glb", "png", "dxf", "svg")) { "نوع ملف غير مدعوم." }
                // Files go into a cache subfolder, and a file with the same name overwrites the
                // one already there.
                val dir = File(context.cacheDir, "design-exports").apply { mkdirs() }
                val file = File(dir, name)
                file.writeBytes(Base64.decode(m.optString("base64"), Base64.DEFAULT))
                // Opens the system share sheet for the written file.
                shareFile(context, file)
                deliver(webView(), JSONObject().put("type", "exported").put("path", "مشاركة: $name"))
            } catch (e: Throwable) {
                toast(webView(), "تعذر التصدير: ${e.message ?: ""}")
            }
        }
        "printPdf" -> {
            try {
                // Prints what the current WebView shows, using the system print dialog. No PDF is
                // produced here; the user picks save as PDF in that dialog.
                val web = webView() ?: error("الاستوديو غير جاهز.")
                // ".pdf" is removed so the print job name has no extension.
                val name = safeFileName(m.optString("fileName"), "المخططات").removeSuffix(".pdf")
                val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                manager.print(name, web.createPrintDocumentAdapter(name), null)
                deliver(webView(), JSONObject().put("type", "exported")
                    .put("path", "نافذة الطباعة — اختر «حفظ بصيغة PDF»"))
            } catch (e: Throwable) {
                toast(webView(), "تعذر فتح الطباعة: ${e.message ?: ""}")
            }
        }
    }
}

/**
 * JSONObject.quote turns the JSON into a JavaScript string literal for __pelbevexDeliver to parse. A
 * null WebView drops the message.
 */
private fun deliver(webView: WebView?, message: JSONObject) {
    // The frame's message listener receives it as if the WebView host had posted it.
    webView?.evaluateJavascript("window.__pelbevexDeliver(${JSONObject.quote(message.toString())})", null)
}

/**
 * Every notice, including success messages, goes to the page as type "error" with the text.
 */
private fun toast(webView: WebView?, text: String) {
    deliver(webView, JSONObject().put("type", "error").put("text", text))
}

/**
 * getUriForFile throws if no provider with the packageName.fileprovider authority covers the
 * file's folder. The URI gets a temporary read grant for the app that receives it.
 */
fun shareFile(context: Context, file: File) {
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // dxf and glb fall back to a generic binary type.
    val mime = when (file.extension.lowercase()) {
        "csv" -> "text/csv"
        "svg" -> "image/svg+xml"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }
    val send = Intent(Intent.ACTION_SEND).setType(mime)
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets startActivity work when context is not an Activity.
    context.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Removes the characters \ / : * ? " < > |, trims, and keeps at most 100 characters. An empty
 * result gives fallback. Example: "plan/a:b.png" becomes "planab.png".
 */
fun safeFileName(name: String?, fallback: String): String {
    val clean = (name ?: "").replace(Regex("[\\\\/:*?\"<>|]"), "").trim().take(100)
    return clean.ifEmpty { fallback }
}

// ---- material matching: bill items -> the register ----

private fun normalize(text: String): String =
    text.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
        .replace('ة', 'ه').replace('ى', 'ي').replace("ـ", "").lowercase().trim()

/**
 * terms is an array of word groups tried in order. The first group with any product whose
 * normalized name contains all of its words returns that product.
 */
private fun findProduct(products: List<Product>, terms: JSONArray?): Product? {
    if (terms == null) return null
    for (g in 0 until terms.length()) {
        val group = terms.optJSONArray(g) ?: continue
        // Only the first four non-empty words after normalizing count, so letter variants such as
        // "أسمنت" and "اسمنت" match each other.
        val words = (0 until group.length()).map { normalize(group.optString(it)) }.filter { it.isNotEmpty() }.take(4)
        if (words.isEmpty()) continue
        // Among the matches, names that start with the group's first word come first (false sorts
        // before true), then shorter names.
        products.filter { product ->
            val name = normalize(product.arabicName)
            words.all { name.contains(it) }
        }
            .sortedWith(compareBy({ !normalize(it.arabicName).startsWith(words[0]) }, { it.arabicName.length }))
            .firstOrNull()?.let { return it }
    }
    // Null when no group matches or terms is missing.
    return null
}

/**
 * Normalizes, removes spaces and dots, then maps aliases to one code. Example: "متر مربع" becomes
 * "مترمربع", then "m2"; "م." becomes "م", then "m". Units it does not know are returned in their
 * normalized form.
 */
private fun canonicalUnit(unit: String): String {
    val u = normalize(unit).replace(" ", "").replace(".", "")
    return when (u) {
        "كجم", "كغ", "كيلو", "كيلوجرام", "kg" -> "kg"
        "طن", "ton", "t" -> "t"
        "م", "متر", "m" -> "m"
        "م2", "م²", "مربع", "m2" -> "m2"
        "م3", "م³", "مكعب", "m3" -> "m3"
        "عدد", "حبه", "حبات", "قطعه", "وحده", "pcs", "pc" -> "piece"
        "كيس", "اكياس", "شكاره" -> "bag"
        "لتر", "l" -> "l"
        "مط", "مترطولي" -> "m"
        "مترمربع" -> "m2"
        "مترمكعب" -> "m3"
        else -> u
    }
}

// Same or unknown product unit keeps the quantity; only kg and t convert into each other, other units give 0.
private fun unitFactor(designUnit: String, productUnit: String): Double {
    val from = canonicalUnit(designUnit)
    val to = canonicalUnit(productUnit)
    // An empty product unit counts as unknown. Example of a conversion: 500 kg against a product
    // in tonnes gives factor 0.001, so 0.5 t.
    if (to.isEmpty() || from == to) return 1.0
    return when {
        from == "kg" && to == "t" -> 0.001
        from == "t" && to == "kg" -> 1000.0
        else -> 0.0
    }
}

// Turns bill items into requisition lines. Items that match one product merge into a single line.
fun purchaseLines(products: List<Product>, items: JSONArray): List<CommercialLine> {
    // Lines are built in item order. A matched product keeps the position of its first item.
    val lines = mutableListOf<CommercialLine>()
    for (i in 0 until items.length()) {
        val item = items.optJSONObject(i) ?: continue
        val name = item.optString("name").trim()
        val unit = item.optString("unit").trim()
        val qty = item.optDouble("qty", 0.0)
        val price = item.optDouble("price", 0.0)
        // Items with no name or a quantity of zero or less are dropped and produce no line.
        if (name.isEmpty() || qty <= 0) continue
        val match = findProduct(products, item.optJSONArray("terms"))
        // With no match the factor is 0, so the item takes the unmatched branch below.
        val factor = if (match == null) 0.0 else unitFactor(unit, match.unit)
        if (match != null && factor > 0) {
            // Rounded to three decimals. Example: 1234.5678 kg at factor 0.001 is 1.2345678, which
            // becomes 1.235 t.
            val quantity = Math.round(qty * factor * 1000.0) / 1000.0
            // Later items for the same product code add their rounded quantity to the first line.
            // Cost and unit stay as that first line set them.
            val existing = lines.indexOfFirst { it.productCode == match.code }
            if (existing >= 0) {
                lines[existing] = lines[existing].copy(quantity = lines[existing].quantity + quantity)
            } else {
                // The product cost is used when it is positive. Otherwise the item price is
                // converted into the product's unit. Example: 2500 per t against a product in kg
                // (factor 1000) gives 2.5, rounded to four decimals.
                val cost = if (match.cost > 0) match.cost else price / factor
                // Uses the item's unit when the product has no unit.
                lines.add(CommercialLine(match.code, match.arabicName, match.unit.ifBlank { unit },
                    quantity, Math.round(cost * 10000.0) / 10000.0))
            }
        } else {
            // Unmatched or unconvertible items become lines with a blank code and the item's own
            // quantity, unit and price.
            lines.add(CommercialLine("", name, unit, qty, price))
        }
    }
    return lines
}
