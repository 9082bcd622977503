/*
 * Builds the profile area's help, privacy and legal-document screens in Compose. HelpPage and
 * PrivacyPage only list rows: document rows pass a WebDoc (a title and a slug) to onDoc, and
 * support rows pass a Screen to onOpen, so the caller picks the screen that shows a document.
 * WebDocPage loads LegalBase plus /legal/{slug} in a WebView, keeps links on the vendor host
 * inside it and sends other http(s) links to the system. LegalDocPage shows the bundled LegalTexts
 * entry at once, then swaps in fetched JSON if it arrives within six seconds with at least one
 * section.
 */
package com.pelbevex.erp.feature.profile

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.Copyright
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Gavel
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.QuestionAnswer
import androidx.compose.material.icons.outlined.Rule
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.LegalTexts
import com.pelbevex.erp.ui.Screen
import kotlinx.coroutines.withTimeoutOrNull

// ─── صفحة المساعدة ──────────
@Composable
fun HelpPage(onBack: () -> Unit, onDoc: (WebDoc) -> Unit, onOpen: (Screen) -> Unit) {
    // System back only calls onBack, because this page has no inner navigation.
    BackHandler { onBack() }
    AccountPage("الحصول على مساعدة", onBack) {
        item { AccountCard {
            // The slug "intro" is the key WebDocPage appends to /legal/ and the key LegalDocPage
            // looks up in LegalTexts.pages, where it also hides the update-date line.
            AccountRow(Icons.Outlined.Info, "مقدمة عن المنتج") { onDoc(WebDoc("مقدمة عن المنتج", "intro")) }
            RowLine()
            // صفحة الأسئلة الشائعة.
            AccountRow(Icons.Outlined.QuestionAnswer, "الأسئلة المتكررة") { onDoc(WebDoc("الأسئلة المتكررة", "faq")) }
        } }
        // Support rows go to other screens through onOpen instead of opening a document.
        item { AccountCard {
            AccountRow(Icons.Outlined.SupportAgent, "تواصل مع الدعم") { onOpen(Screen.ContactCompany) }
            RowLine()
            AccountRow(Icons.Outlined.ConfirmationNumber, "تذاكر الدعم") { onOpen(Screen.SupportTickets) }
        } }
    }
}

/** One legal page in the privacy list: its icon, title and slug. */
private data class Policy(val icon: ImageVector, val title: String, val slug: String)

// ─── صفحة الخصوصية ──────────────────────────────────────
@Composable
fun PrivacyPage(onBack: () -> Unit, onDoc: (WebDoc) -> Unit) {
    // Each inner list below becomes one card, and list order is the order on screen.
    BackHandler { onBack() }
    // group → list<Policy>
    val groups = listOf(
        listOf(
            Policy(Icons.Outlined.Shield, "سياسة الخصوصية", "privacy"),
            Policy(Icons.Outlined.Gavel, "شروط الاستخدام", "terms"),
            Policy(Icons.Outlined.Copyright, "الملكية الفكرية", "ip")
        ),
        listOf(
            Policy(Icons.Outlined.Download, "الترخيص وحق التنزيل", "license"),
            Policy(Icons.Outlined.SupportAgent, "سياسة الدعم", "support"),
            Policy(Icons.Outlined.Payments, "الاشتراك والدفع والاسترداد", "subscription"),
            Policy(Icons.Outlined.DeleteSweep, "الاحتفاظ بالبيانات وحذفها", "data"),
            Policy(Icons.Outlined.Rule, "الاستخدام المقبول", "acceptable"),
            Policy(Icons.Outlined.AutoAwesome, "الذكاء الاصطناعي", "ai")
        )
    )
    AccountPage("الخصوصية", onBack) {
        groups.forEach { grp ->
            item { AccountCard {
                // A divider goes only between rows, because i > 0 skips the first row, so a group
                // of three rows gets two dividers.
                grp.forEachIndexed { i, p ->
                    if (i > 0) RowLine()
                    // The title is both the row label and the WebDoc title that the document
                    // screen falls back to.
                    AccountRow(p.icon, p.title) { onDoc(WebDoc(p.title, p.slug)) }
                }
            } }
        }
    }
}

/**
 * Matches the host exactly or any subdomain of it: "api.vendor.example" gives true,
 * "othervendor.example" gives false because the leading dot is required, and a null host gives
 * false through the == true comparison.
 */
internal fun ours(host: String?): Boolean = host == "vendor.example" || host?.endsWith(".vendor.example") == true

// ─── شاشة صفحة قانونية على الويب — /legal/{slug} داخل شريط علوي + رجوع ───
@Composable
fun WebDocPage(doc: WebDoc, onBack: () -> Unit) {
    // تبقى الشاشة مفتوحة حتى تغلق إياها ، ولا يُظهَر سوى الشريط العلوي والمحتوى.
    val loading = remember { mutableStateOf(true) }
    // Set only when the main document fails to load, and nothing on this screen resets it.
    val failed = remember { mutableStateOf(false) }
    // Holds the WebView made in factory so BackHandler can walk its history, and stays null until
    // factory runs.
    val wv = remember { mutableStateOf<WebView?>(null) }

    // System back first steps through in-page history and leaves the screen only when there is
    // none or no view exists yet; the top-bar arrow calls onBack directly and skips that history.
    BackHandler {
        val v = wv.value
        if (v != null && v.canGoBack()) v.goBack() else onBack()
    }

    Scaffold(
        containerColor = pageGround,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(doc.title, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "رجوع") } },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageGround, scrolledContainerColor = pageGround)
            )
        }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // factory runs only when the view is first created, so the URL is loaded once per
            // screen entry.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { c ->
                    WebView(c).apply {
                        settings.javaScriptEnabled = false   // صفحات قانونية ثابتة — لا حاجة لجافاسكربت ولا لتخزين في الجهاز.
                        settings.domStorageEnabled = false
                        setBackgroundColor(0)                // يرث خلفية التطبيق حتى يكمل الوضعين ولا يبرز أبيض.
                        webViewClient = object : WebViewClient() {
                            // This also fires after a failed load, so the progress bar hides
                            // either way, and because nothing sets loading back to true, later
                            // in-view navigations show no bar.
                            override fun onPageFinished(view: WebView?, url: String?) { loading.value = false }
                            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                                // Errors on images, styles and other subresources are ignored, so
                                // only a failed main document shows the message.
                                if (request?.isForMainFrame == true) { failed.value = true; loading.value = false }
                            }
                            // فقط روابط نطاقنا داخل الشاشة؛ أي رابط خارجي يفتحه النظام (لا يُحتجز داخل الـ WebView).
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // Returning false hands the load back to the WebView itself.
                                val u = request?.url ?: return false
                                val o = u.scheme == "http" || u.scheme == "https"
                                if (!o || ours(u.host)) return false
                                c.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, u))
                                return true
                            }
                        }
                        // For example, slug "faq" loads LegalBase + "/legal/faq".
                        loadUrl("$LegalBase/legal/${doc.slug}")
                        // Stored in state so BackHandler can reach the view.
                        wv.value = this
                    }
                }
            )
            // The Box draws children in order, so the bar sits over the top edge of the WebView.
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The message is drawn over the transparent WebView instead of replacing it.
            if (failed.value) {
                Text(
                    "تعذّر فتح الصفحة الآن. تأكد من الاتصال وأعد المحاولة.",
                    modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

// ─── شاشة قانونية مدمجة ───
@Composable
fun LegalDocPage(graph: AppGraph, doc: WebDoc, onBack: () -> Unit) {
    BackHandler { onBack() }
    // The entry's first is the title, and its second is a list of strings, one per section; an
    // unknown slug gives null.
    val local = LegalTexts.pages[doc.slug]   // النص المضمَّن السريع — يعرض فورًا عند الفتح
    // يبدأ بالنص المضمَّن فورًا (لا انتظار شبكة)، ثم يحدَّث أدناه بأحدث نص منشور
    // — إن فشل الجلب يبقى العارض على المدمج.
    val title = remember { mutableStateOf(local?.first ?: doc.title) }
    // أسئلة شائعة تُعرض كمنتج مكتمل بلا تاريخ "تحديث"؛ بقية الأنظمة تُظهر التاريخ.
    val updated = remember { mutableStateOf(if (doc.slug in setOf("intro", "faq")) "" else "آخر تحديث: 11 ديسمبر 2026") }
    // A bundled string "Heading|a|b" becomes ["Heading","a","b"], with the heading first and the
    // body after it; a null entry gives no sections, only the title.
    val sections = remember { mutableStateOf((local?.second.orEmpty()).map { it.split('|') }) }
    // Keyed on the slug, so the fetch restarts if the slug changes and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(doc.slug) {
        // عرض فوري بأي نص (المدمج افتراضيًا)؛ تحديث صامت يستبدله بأحدث نص منشور (مهلة 6 ثوانٍ).
        val o = withTimeoutOrNull(6000L) { fetchLegalDoc(graph, doc) }; val secs = o?.optJSONArray("sections")
        // An empty sections array counts as failure, so a blank published document never wipes the
        // bundled text.
        if (o != null && secs != null && secs.length() > 0) {
            // A blank fetched title keeps the current one.
            val t = o.optString("title"); if (t.isNotBlank()) title.value = t
            // A missing "updated" key gives an empty string, which hides the date line below.
            updated.value = o.optString("updated")
            // A JSON section {"title":"A","items":["x","y"]} becomes ["A","x","y"], the same shape
            // as the bundled sections.
            sections.value = (0 until secs.length()).map { i ->
                val s = secs.getJSONObject(i); val items = s.optJSONArray("items")
                // A missing items array counts as zero, so items!! is never reached.
                listOf(s.optString("title")) + (0 until (items?.length() ?: 0)).map { items!!.optString(it) }
            }
        }
    }
    AccountPage(title.value, onBack) {
        if (updated.value.isNotBlank()) item { Text(updated.value, modifier = Modifier.padding(horizontal = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
        sections.value.forEach { s ->
            item { AccountCard {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                    Text(s.first(), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // For example, ["A","x"] shows x as a paragraph, ["A","x","y"] shows two
                    // bullets, and ["A"] leaves the body empty so only the heading is drawn.
                    val body = s.drop(1)   // فقرة واحدة → نص عادي؛ عدة عناصر → بنود (•)
                    if (body.size == 1) Text(body[0], color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp)
                    else body.forEach { Row(verticalAlignment = Alignment.Top) { Text("•  ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp); Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp) } }
                }
            } }
        }
        // Leaves space below the last card.
        item { Spacer(Modifier.height(24.dp)) }
    }
}

/**
 * Its host passes ours(), so links inside the legal pages stay in the WebView.
 */
const val LegalBase = "https://api.vendor.example"   // صفحاتنا القانونية (/legal/{slug})
