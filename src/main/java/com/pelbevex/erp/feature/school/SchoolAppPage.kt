/*
 * Renders the install and details page for the school company app by filling the shared AppPage
 * with school-specific data. Install progress and failures come from AppInstaller's shared flows,
 * keyed by "school", while installed and update status come from rememberCompanyAppState. Two
 * one-shot requests load a summary of counts and a web link when the page first composes. An admin
 * invite is requested only when the button is pressed. Once the invite arrives, it replaces that
 * button with the code and a share action.
 */
package com.pelbevex.erp.feature.school

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.AppIconRender
import com.pelbevex.erp.feature.apps.AppInstaller
import com.pelbevex.erp.feature.apps.AppPage
import com.pelbevex.erp.feature.apps.InstallFailure
import com.pelbevex.erp.feature.apps.ServerApps
import com.pelbevex.erp.feature.apps.WhatsNewSection
import com.pelbevex.erp.feature.apps.openCompanyApp
import com.pelbevex.erp.feature.apps.rememberCompanyAppState
import com.pelbevex.erp.feature.apps.serverMessage
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Base path for every endpoint this page calls: summary, app/web-link, admin-invite, and the app
 * metadata passed to rememberCompanyAppState.
 */
const val SCHOOL = "/api/v1/school"
const val SchoolDescription =
    "إدارة المدرسة والتعليم: الحضور بالبطاقة، الواجبات والدرجات، الإنذار المبكر، " +
        "الرسوم بخصوماتها، ومحفظة المقصف."

@Composable
fun SchoolAppPage(graph: AppGraph, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Map of running installs keyed by app key; the "school" entry is read below as progress.
    val installs by AppInstaller.progress.collectAsState()
    // Collection of app keys whose last install failed; it is checked together with progress to
    // decide whether to show InstallFailure.
    val failed by AppInstaller.failed.collectAsState()
    val app = rememberCompanyAppState(graph, "school", "Pelbevex Schools", "com.pelbevex.school", "$SCHOOL/app")
    val icon = remember { AppIconRender.schoolIcon(ctx) }

    // Stays null until the summary request succeeds; while null, the counts line is simply not
    // drawn.
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    // While null, the generate button is shown; once set, the code and share button replace it for
    // the rest of this composition.
    var invite by remember { mutableStateOf<JSONObject?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // True only while the invite request is in flight; it disables the button and swaps its label.
    var loading by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the page enters composition; any failure is swallowed
    // and summary keeps its null value.
    LaunchedEffect(Unit) {
        runCatching { graph.apiClient.get("$SCHOOL/summary").body }.onSuccess { summary = it }
    }
    // رابط نسخة الويب — يُعرض ويُشارَك صريحاً (بلا فتح تلقائي).
    var webUrl by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // optString yields an empty string when "url" is absent, and a failed request leaves
        // webUrl empty, so both cases hide the web-link block.
        runCatching { graph.apiClient.get("$SCHOOL/app/web-link").body.optString("url") }
            .onSuccess { webUrl = it }
    }

    // Null when no install of "school" is running.
    val progress = installs["school"]
    AppPage(
        name = "Pelbevex Schools",
        icon = { size ->
            if (icon != null) Image(icon, contentDescription = null, modifier = Modifier.size(size))
        },
        progress = progress,
        statusLine = app.versionLine,
        description = SchoolDescription,
        primaryText = app.buttonText,
        onPrimary = {
            when {
                // An installed, current app is opened; if opening reports false, it falls back to
                // a fresh install. Missing apps and apps with an update always go straight to
                // AppInstaller.start.
                app.installed && !app.update -> if (!openCompanyApp(ctx, "com.pelbevex.school")) AppInstaller.start(ctx, graph, ServerApps.SCHOOL)
                else -> AppInstaller.start(ctx, graph, ServerApps.SCHOOL)
            }
        },
        onCancel = { AppInstaller.cancel("school") },
        onBack = onDismiss,
        statusHighlight = app.update,
        failure = if (failed.contains("school") && progress == null) {
            // Shown only when "school" failed and no new install is running, so a retry hides the
            // earlier failure while it progresses.
            @Composable { InstallFailure(graph, "school") }
        } else null,
        whatsNew = {
            WhatsNewSection(graph, "school", app.update)
        },
        details = listOf(
            "تطبيق واحد للمدرسة كلها: الإدارة والمعلم والمرشد وولي الأمر والطالب والمقصف، يدخل كلٌّ برمز دعوة من 6 أرقام.",
            "التحضير بلمسة أو ببطاقة الطالب (QR) عند الفصل والبوابة والحافلة، ويصل ولي الأمر تنبيه الغياب والتأخر والدخول والخروج.",
            "الواجبات وتسليمها بصورة، الدرجات والسلوك، واختبارات قصيرة تُصحَّح وحدها مع تحليل المهارات الأضعف للفصل.",
            "الإنذار المبكر: درجة خطر لكل طالب من الحضور وتراجع الدرجات والواجبات الفائتة، بأسبابها.",
            "الرسوم والأقساط بخصم الإخوة والتفوق وأبناء المنسوبين؛ الفواتير والدفعات والمحافظ والمقصف قيود تلقائية في المحاسبة.",
            "محفظة المقصف بحد يومي وأطعمة يمنعها ولي الأمر، ومراسلة البيت والمدرسة ضمن ساعات الدوام، وطلبات الاستئذان واللقاءات.",
            "معلم ذكي (PELBEVEX AI) ومساعد مذاكرة، حصص مباشرة بالصوت والصورة، دفع إلكتروني (مدى وApple Pay)، فواتير إلكترونية بـQR الهيئة، والشهادات.",
            "بطاقات QR وNFC، تتبع حافلة الابن، طلبات التسجيل، ميزانية المدرسة، قفل بالبصمة، ونسخة ويب للآيفون."
        ),
        detailsExtra = {
            val s = summary
            if (s != null) {
                // A missing "today" object falls back to an empty one, so present and late both
                // read as 0.
                val today = s.optJSONObject("today") ?: JSONObject()
                // Late students count as present: for example, present 40 and late 3 display as
                // 43.
                Text(
                    "${s.optInt("students")} طالب • ${s.optInt("classes")} فصل • " +
                        "${s.optInt("teachers")} معلم • حاضرون اليوم ${today.optInt("present") + today.optInt("late")}",
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            val inv = invite
            if (inv != null) {
                Text("رمز إدارة المدرسة: ${inv.optString("code")}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    "صالح 72 ساعة. تفتح الإدارة التطبيق وتكتب الرمز، ثم تدعو المعلمين وأولياء الأمور من داخله.",
                    fontSize = 12.5.sp
                )
                // Shares the server-built "text" of the invite through the system chooser.
                // FLAG_ACTIVITY_NEW_TASK lets the start work when ctx is not an Activity context.
                OutlinedButton(
                    onClick = {
                        ctx.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, inv.optString("text")), "مشاركة"
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    shape = RoundedCornerShape(10.dp),
                    content = { Text("مشاركة الدعوة") }
                )
            } else {
                // Disabling while loading keeps repeated taps from posting several invites at
                // once.
                OutlinedButton(
                    enabled = !loading,
                    shape = RoundedCornerShape(10.dp),
                    onClick = {
                        loading = true; err = null
                        scope.launch {
                            // Network or server errors are caught here and turned into a readable
                            // message by serverMessage, instead of escaping the coroutine.
                            runCatching {
                                graph.apiClient.post(
                                    "$SCHOOL/admin-invite", JSONObject().put("name", "إدارة المدرسة")
                                ).body
                            }
                                .onSuccess { invite = it }
                                .onFailure { err = serverMessage(it) }
                            // Runs after either outcome, so the button comes back after a failure.
                            // After a success, the non-null invite has already replaced the
                            // button.
                            loading = false
                        }
                    },
                    content = { Text(if (loading) "يجهّز…" else "دعوة إدارة المدرسة") }
                )
            }
            err?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
            if (webUrl.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "للآيفون: نسخة ويب لولي الأمر والطالب تُفتح من Safari " +
                        "ثم «إضافة إلى الشاشة الرئيسية».",
                    fontSize = 12.5.sp
                )
                // The link is shown as plain text as well as shared, so it stays visible on the
                // page.
                Text(webUrl, color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp)
                // The shared message puts the Safari add-to-home-screen instruction before the
                // link, so it makes sense on its own to the person receiving it.
                OutlinedButton(
                    onClick = {
                        ctx.startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Pelbevex Schools للآيفون: افتح الرابط في Safari ثم «إضافة إلى الشاشة الرئيسية».\n$webUrl"
                                    ),
                                "مشاركة"
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    shape = RoundedCornerShape(10.dp),
                    content = { Text("مشاركة رابط النسخة") }
                )
            }
        }
    )
}
