/*
 * Checks the studios' web pages and the building studio's native bridge. The helper sends a GET
 * request through `StudioClient.shouldInterceptRequest` and returns the served page body as text.
 * It is used to check that each page defines the entry function its host calls. The second test
 * renders `BuildingStudioScreen`, finds its `WebView`, and posts a save message into the
 * registered JavaScript interface. It then waits until the project row appears in the repository
 * and was reported back to the page. Activities are collected so that each one is paused, stopped
 * and destroyed after the test.
 */
package com.pelbevex.erp.feature.design

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.erp.ApplySnapshotWrites
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.stubs.host.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The studios' pages come from the app's assets; the building page saves through its bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DesignStudioPagesTest {
    @get:Rule(order = 0) val apply = ApplySnapshotWrites()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    private val activities = mutableListOf<ActivityController<ComponentActivity>>()
    @After fun close() = activities.forEach { it.pause().stop().destroy() }

    /**
     * The request is a bare `WebResourceRequest` that carries only the URL, a GET method, no
     * headers and a main-frame flag. That is enough for the client to choose an asset.
     */
    private fun page(client: StudioClient, web: WebView, url: String): String {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // `!!` fails if the client does not intercept the URL. The status check uses the URL as
        // its message, so a failure names the page that was not served with 200.
        val response = client.shouldInterceptRequest(web, request)!!
        assertEquals(url, 200, response.statusCode)
        return response.data.readBytes().toString(Charsets.UTF_8)
    }

    @Test
    fun eachStudioPageIsServedWithTheEntryItsHostCalls() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val client = StudioClient(context)
        val web = WebView(context)
        val base = "https://appassets.studio.example/design/"
        assertTrue(page(client, web, base + "ArchStudio/index.html").contains("window.__archDeliver = function"))
        assertTrue(page(client, web, base + "Canvas/index.html?page=esign").contains("window.__pelbevexDeliver = function"))
        val building = page(client, web, base + "BuildingDesign/index.html")
        // The building page must define the `window.chrome.webview` object before it registers its
        // message listener. The check requires the object to be present (index ≥ 0) and to appear
        // earlier in the text than the listener call.
        val bridge = building.indexOf("window.chrome.webview = {")
        assertTrue(bridge in 0 until building.indexOf("window.chrome.webview.addEventListener('message'"))
    }

    @Test
    fun buildingStudioPageSavesItsProjectThroughTheBridge() {
        val graph = AndroidKeyStoreStandIn.install().let { AppGraph(ApplicationProvider.getApplicationContext()) }
        val t = "tenant-building"
        val user = AuthUser("u-1", "ليلى", "شركة الندى", "l@x.example", "Active", emptyList(), emptyList(), t, false, true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get()
        activity.setContent { BuildingStudioScreen(graph, user) {} }
        compose.waitForIdle()
        // This searches the view tree depth-first and returns the first `WebView`, which the
        // screen creates inside its Compose hierarchy.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = shadowOf(find(activity.window.decorView)!!)
        // The host object is the interface registered under "PelbevexHost". Its `post` method is
        // called by reflection, with access forced, just as page script would call it with a JSON
        // string.
        val host = web.getJavascriptInterface("PelbevexHost")
        host.javaClass.getMethod("post", String::class.java).apply { isAccessible = true }.invoke(host,
            """{"type":"save","file":"","name":"برج","project":{"kind":"building","name":"برج","category":"","items":[{"name":"رمل","unit":"م3","qty":4,"price":50}]}}""")
        fun rows() = graph.nativeSyncRepository.peekSnapshot(t)?.records?.rows("DesignBuildingProjects").orEmpty()
        // Each poll first drains the main looper, so that work the bridge posted there runs before
        // the repository is read again.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); rows().isNotEmpty() }
        val row = rows().single()
        assertEquals("building", JSONObject(row["ProjectJson"]).getString("kind"))
        // The last script run in the web view must contain the new row's key, so the page is told
        // which record its project was saved as.
        assertTrue(web.lastEvaluatedJavascript.contains(row.key))
    }
}
