/*
 * Confines a WebView to one studio host and answers that host's requests from the app's assets
 * under design/. Other hosts get 403, while paths outside design/, paths containing '..' and
 * missing files get 404. Link navigation is held to the same host. The studio's index page is
 * rewritten on the fly to carry a script bridge and phone layout styles ahead of its own scripts.
 * When the renderer dies, the view is torn down and the owner's callback is posted so it can
 * rebuild the studio.
 */
package com.pelbevex.erp.feature.design

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/**
 * Serves the design studio from the app's assets on its own host, keeps navigation on that host and restarts the
 * studio when the renderer dies.
 */
internal class StudioClient(
    private val context: Context,
    private val onRendererGone: () -> Unit = {},
) : WebViewClient() {

    /** Navigation off the studio host is blocked. */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The URL host is nullable, and a null host also differs from the studio host, so such
        // links are blocked too; returning true cancels the WebView's own load.
        return request.url.host != "appassets.studio.example"
    }

    /** Returns true so the app survives; the dead view is dropped and [onRendererGone] is posted. */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        Log.w("DesignStudio", "renderer gone (crash=${detail.didCrash()}); restarting the studio")
        // The dead view is unusable; detach and destroy it.
        (view.parent as? ViewGroup)?.removeView(view)
        view.destroy()
        // Posting to the main looper runs the callback on a later turn, after this method has
        // returned and the dead view is gone, not inside the WebView's crash handling.
        Handler(Looper.getMainLooper()).post { onRendererGone() }
        // Returning true tells the WebView that the app handled the loss; returning false would
        // let the system end the app process.
        return true
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.host != "appassets.studio.example") {
            // Everything off the studio host is refused.
            return WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", emptyMap(),
                ByteArrayInputStream(ByteArray(0)))
        }
        // A request for /design/app.js becomes design/app.js, the asset-relative form AssetManager
        // expects; a missing path becomes empty and fails the next check.
        val path = url.path.orEmpty().trimStart('/')
        // Only the studio's assets are served, and no path may climb out of them.
        if (!path.startsWith("design/") || ".." in path) {
            return notFound()
        }
        return try {
            // AssetManager.open throws for a missing file, which the catch below turns into 404.
            var bytes = context.assets.open(path).use { it.readBytes() }
            if (path == "design/BuildingDesign/index.html") {
                // The studio page gets the host bridge and the phone layout before its first script.
                val html = bytes.toString(Charsets.UTF_8)
                // The script defines window.chrome.webview, whose postMessage sends a JSON string
                // to the page's PelbevexHost object, plus a listener list that the host feeds by
                // calling __pelbevexDeliver with JSON, which each listener receives as event.data.
                // The styles swap the accent colours and, at widths up to 820px, stack the 3D view
                // above a scrolling side panel.
                val inject = """<script>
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
                // The block goes before the first case-sensitive <script match, so the shim exists
                // before any page script runs; a page with no script tag gets the block prepended.
                bytes = (if (html.contains("<script"))
                             html.replaceFirst("<script", inject + "<script", ignoreCase = false)
                         else inject + html).toByteArray(Charsets.UTF_8)
            }
            // Every served file is marked no-store, so responses are not reused from cache.
            WebResourceResponse(mimeOf(path), "utf-8", 200, "OK",
                mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(bytes))
        } catch (_: Throwable) {
            // Any failure while reading or rewriting is reported as 404, not only a missing asset.
            notFound()
        }
    }

    private fun notFound(): WebResourceResponse =
        WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(),
            ByteArrayInputStream(ByteArray(0)))

    // Lowercases the text after the last dot, so design/Logo.PNG gives png and image/png; a name
    // with no dot uses the whole path and falls to application/octet-stream.
    private fun mimeOf(path: String): String = when (path.substringAfterLast('.').lowercase()) {
        "html" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "json" -> "application/json"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "svg" -> "image/svg+xml"
        "hdr" -> "application/octet-stream"
        else -> "application/octet-stream"
    }
}
