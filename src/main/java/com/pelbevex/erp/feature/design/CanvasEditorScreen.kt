/*
 * The canvas editor, design from data and e-signature pages: one local web studio (assets under
 * design/Canvas/) hosted in a WebView, talking to the app through CanvasJsBridge. The page asks for
 * its start data ("ready"), saves and deletes its documents as DesignCanvases records of its page
 * kind, exports files to the share sheet, and asks to leave ("back").
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.BrandKit
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Every page kind stores its documents in this one table and tells them apart by the Kind field.
 */
private const val CanvasTable = "DesignCanvases"
/**
 * The page kind is added as the page query parameter when the page is loaded.
 */
private const val CanvasIndex = "https://appassets.studio.example/design/Canvas/index.html"

private fun deliverCanvas(web: WebView?, message: JSONObject) {
    // JSONObject.quote turns the serialized message into a JavaScript string literal, so the page
    // receives a string and must parse it. The && guard makes the call a no-op until the page
    // defines its delivery function, and a null WebView sends nothing.
    web?.evaluateJavascript("window.__pelbevexDeliver && window.__pelbevexDeliver(${JSONObject.quote(message.toString())})", null)
}

/** The documents of [page] and the brand kit the page starts from. */
private fun canvasInit(page: String, dark: Boolean, snapshot: NativeErpSnapshot, user: AuthUser): JSONObject {
    // A blank Kind counts as "canvas", so records saved without a kind show up only on the free
    // design page.
    val rows = snapshot.records.rows(CanvasTable).filter { it["Kind"].ifBlank { "canvas" } == page }
    // The init message carries the kit, or an empty kit when none is stored, and the documents
    // sorted descending by their UpdatedAt strings. It also carries at most the first 500
    // products, each with its code, its Arabic name or else its English name, and its retail
    // price.
    return JSONObject().put("type", "init").put("page", page).put("dark", dark)
        .put("company", user.companyName)
        .put("brand", BrandKit.of(snapshot.records.rows(BrandKit.TABLE)) ?: BrandKit.empty(user.companyName))
        .put("documents", JSONArray().apply { rows.sortedByDescending { it["UpdatedAt"] }.forEach { put(it.toFields()) } })
        .put("products", JSONArray().apply { snapshot.products.take(500).forEach { put(JSONObject().put("code", it.code).put("name", it.arabicName.ifBlank { it.englishName }).put("price", it.retailPrice)) } })
}

/** Handles one message of the canvas page (see the file comment). */
internal fun handleCanvasEvent(
    page: String,
    onBack: () -> Unit,
    scope: CoroutineScope,
    user: AuthUser,
    dark: Boolean,
    latest: State<NativeErpSnapshot>,
    webView: MutableState<WebView>,
    graph: AppGraph,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot>,
    context: Context,
    json: String,
) {
    // A message that is not valid JSON is dropped silently. The when has no else branch, so
    // unknown types are ignored as well.
    val m = runCatching { JSONObject(json) }.getOrNull() ?: return
    when (m.optString("type")) {
        "ready" -> deliverCanvas(webView.value, canvasInit(page, dark, latest.value, user))
        "save" -> scope.launch {
            // A message without an id gets a freshly generated key, and that key is sent back in
            // "saved" so the page can reuse it for later saves.
            val id = m.optString("id").ifBlank { SyncedRecord.create(CanvasTable).key }
            // latest follows the newest snapshot through rememberUpdatedState, so documents saved
            // after the bridge was created are still found. An existing record is reused so that
            // its other fields are kept.
            val base = latest.value.records.find(CanvasTable, id) ?: SyncedRecord.create(CanvasTable, id)
            val record = base.with("Name", m.optString("name").ifBlank { "تصميم" }).with("Kind", page)
                .with("Data", m.optString("data")).with("UpdatedAt", SyncedRecord.nowStamp())
            // On success, the shared snapshot state is updated and the page gets a "saved" reply.
            // On failure, it gets an "error" reply whose message is empty when the exception has
            // none.
            runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }
                .onSuccess { snapshot.value = it; deliverCanvas(webView.value, JSONObject().put("type", "saved").put("id", id)) }
                .onFailure { deliverCanvas(webView.value, JSONObject().put("type", "error").put("message", it.message.orEmpty())) }
        }
        "delete" -> scope.launch {
            // An id that matches no stored document ends the handler without any reply to the
            // page.
            val record = latest.value.records.find(CanvasTable, m.optString("id")) ?: return@launch
            runCatching { graph.nativeSyncRepository.deleteRecord(tenant, record) }
                .onSuccess { snapshot.value = it; deliverCanvas(webView.value, canvasInit(page, dark, it, user)) }
                .onFailure { deliverCanvas(webView.value, JSONObject().put("type", "error").put("message", it.message.orEmpty())) }
        }
        "export" -> runCatching {
            val name = safeFileName(m.optString("fileName"), "تصميم.png")
            // The data is read as a data URL. substringAfter keeps the whole string when there is
            // no "base64," marker.
            val bytes = Base64.decode(m.optString("data").substringAfter("base64,"), Base64.DEFAULT)
            // A file with the same name in the cache folder is overwritten.
            val file = File(File(context.cacheDir, "design-exports").apply { mkdirs() }, name).apply { writeBytes(bytes) }
            // The authority must match a FileProvider declared for the app, or getUriForFile
            // throws and the export is dropped.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            // The extension check ignores case, so "Card.PDF" is sent as application/pdf. Every
            // other name is sent as image/png.
            val mime = if (name.endsWith(".pdf", true)) "application/pdf" else "image/png"
            // The read grant lets the receiving app open the content URI.
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        "back" -> onBack()
    }
}

/** [page]: "canvas" (free design), "business-prints" (design from data) or "esign". */
@Composable
fun CanvasEditorScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit, page: String = "canvas") {
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dark = isSystemInDarkTheme()
    var loaded by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // Bumping generation changes the key below, which disposes of the WebView and builds a new
    // one. StudioClient is the only caller that bumps it.
    var generation by remember { mutableIntStateOf(0) }
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { loaded = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { loaded = it }
    }
    // An unknown page kind gets the free-design title.
    val title = when (page) { "esign" -> "التوقيع الإلكتروني"; "business-prints" -> "التصميم من البيانات"; else -> "محرر التصميم" }
    Scaffold(topBar = { PurchasePageBar(title, onBack) }) { padding ->
        val first = loaded
        // Nothing is hosted until both a snapshot and a user exist.
        if (first == null || user == null) {
            Text("جارٍ تحميل البيانات…", Modifier.padding(padding))
            return@Scaffold
        }
        // This holds the newest snapshot. The bridge writes to it after saves and deletes, and the
        // effect below resets it whenever the observed snapshot changes.
        val snapshot = remember { mutableStateOf(first) }
        LaunchedEffect(first) { snapshot.value = first }
        // The bridge is built once per WebView, so it gets this State rather than a value and
        // reads the current snapshot on each message.
        val latest = rememberUpdatedState(snapshot.value)
        key(generation) {
            AndroidView({ ctx ->
                WebView(ctx).apply {
                    // -1 is MATCH_PARENT for both width and height.
                    layoutParams = ViewGroup.LayoutParams(-1, -1); setBackgroundColor(Color.rgb(245, 245, 245))
                    settings.javaScriptEnabled = true; settings.domStorageEnabled = true
                    settings.allowFileAccess = false; settings.allowContentAccess = false
                    // Handlers reply through this holder, so deliveries reach this WebView
                    // instance.
                    val webState = mutableStateOf(this)
                    // WebView calls JavascriptInterface methods on a background thread, so the
                    // bridge gets a Handler on the main looper. The page sees the bridge as
                    // PelbevexHost.
                    addJavascriptInterface(CanvasJsBridge(Handler(Looper.getMainLooper()), page, onBack, scope, user, dark, latest, webState, graph, tenant, snapshot, context), "PelbevexHost")
                    // StudioClient's callback bumps generation, which recreates the WebView.
                    webViewClient = StudioClient(ctx) { generation++ }
                    webChromeClient = StudioChrome()
                    loadUrl("$CanvasIndex?page=$page")
                }
            }, Modifier.fillMaxSize().padding(padding), onRelease = { it.destroy() })
        }
    }
}
