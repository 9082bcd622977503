/*
 * Shows the install page for the Pelbevex Health companion app: it installs, opens or updates the
 * app and offers an iPhone web link to copy or share. Shared app state comes from
 * rememberCompanyAppState. Download progress and failures come from AppInstaller's shared state,
 * and this page picks out its own entries with the key "afya". The web link is fetched once when
 * the page appears. Everything is handed to AppPage, which draws the common layout and calls back
 * into the install, cancel and close lambdas.
 */
package com.pelbevex.erp.feature.afya

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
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

// App page for Pelbevex Health: install/open/update, notes, and the iPhone web link.

const val AFYA = "/api/v1/afya"
/**
 * Arabic summary passed to AppPage as the page description; the notes list below carries the
 * detailed points.
 */
const val AfyaDescription = "متابعة صحية منزلية: قراءات الضغط والسكر والأكسجين والحرارة والوزن بحدود الطبيب، وتذكير الأدوية، وبطاقة الطوارئ."

@Composable
fun AfyaAppPage(graph: AppGraph, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Shared across all company apps, so each page reads only its own key. Here "afya" indexes
    // this map.
    val installProgress by AppInstaller.progress.collectAsState()
    // Holds the keys of apps whose last download failed. It is checked with contains("afya") to
    // decide whether to show InstallFailure.
    val installFailed by AppInstaller.failed.collectAsState()
    // core provides installed, update, versionLine and buttonText. The latest-version path
    // resolves to "/api/v1/afya/app".
    val core = rememberCompanyAppState(
        graph = graph,
        key = "afya",
        name = "Pelbevex Health",
        packageName = "com.pelbevex.afya",
        endpoint = "$AFYA/app",
    )

    // Computed once for the page's lifetime. When it is null, the title slot draws nothing.
    val icon = remember { AppIconRender.afyaIcon(context) }

    // Starts empty so extraContent stays null, and the link section stays hidden, until a fetch
    // fills it.
    var webLink by remember { mutableStateOf("") }
    var copied by remember { mutableStateOf(false) }
    // Rebuilt only when graph changes. runCatching swallows any request or parsing failure, which
    // leaves webLink at its previous value, empty on first load.
    val refreshWebLink = remember(graph) {
        suspend {
            runCatching {
                val env = graph.apiClient.get("$AFYA/app/web-link")
                webLink = env.body.optString("url")
            }
        }
    }
    // The Unit key makes the fetch run once when the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refreshWebLink() }

    // Null means no download is running for this app. AppPage shows the progress, and the failure
    // notice appears only while this is null.
    val progress = installProgress["afya"]

    AppPage(
        name = "Pelbevex Health",
        description = AfyaDescription,
        icon = { size ->
            if (icon != null) Image(icon, null, modifier = Modifier.size(size))
        },
        progress = progress,
        statusLine = core.versionLine,
        primaryText = core.buttonText,
        statusHighlight = core.update,
        onPrimary = remember(core, context, graph) {
            {
                // Example: installed with no update, so the app is opened, and a download starts
                // only if opening fails. Not installed, or an update is available, so a download
                // starts directly.
                if (core.installed && !core.update) {
                    // Open the companion app; only if it can't be opened do we download.
                    if (!openCompanyApp(context, packageName = "com.pelbevex.afya")) {
                        AppInstaller.start(context, graph, ServerApps.AFYA)
                    }
                } else {
                    AppInstaller.start(context, graph, ServerApps.AFYA)
                }
            }
        },
        onCancel = remember { { AppInstaller.cancel("afya") } },
        onBack = onDismiss,
        // Failure notice shown in place of the download progress.
        failure = if (installFailed.contains("afya") && progress == null) {
            { InstallFailure(graph, "afya") }
        } else null,
        whatsNew = { WhatsNewSection(graph, "afya", core.update) },
        details = listOf(
            "يُثبَّت على جوال المريض أو مرافقه بدعوة فيها رابط التنزيل ورمز من «الطب ← Pelbevex Health»، أو يُستخدم وحده دون ربط.",
            "موافقة صريحة قبل أي قراءة، وقفل بالبصمة، وبيانات مشفّرة على الجوال تُرسل إلى خادم العيادة فقط.",
            "كل قراءة مؤشر استرشادي بحدود يضبطها الطبيب لكل مريض: طبيعي، راجع الطبيب، حرج؛ والحرجة تنبّه العيادة.",
            "مواعيد الأدوية وتذكير كل جرعة دون إنترنت، مع متابعة الالتزام ومخزون الدواء.",
            "نسخ احتياطي مشفّر على الخادم برمز استعادة، وأفراد العائلة، والمواعيد، والملفات، والرسائل مع العيادة، والساعة عبر Health Connect.",
            "بالعربية أو الإنجليزية، وبعد كل تحديث يظهر «تحديث متاح» هنا وفي التطبيق.",
            "للآيفون: نسخة ويب تُفتح من Safari وتُثبَّت على الشاشة (مشاركة ← إضافة إلى الشاشة الرئيسية)، ونسختها الاحتياطية نفسها.",
        ),
        detailsExtra = if (webLink.isBlank()) null else ({
            // Shows the raw link so the user can read it before copying or sharing.
            Text(
                text = webLink,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.5.sp,
            )
            // Copy and share buttons sit side by side with 8dp spacing.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Puts the link on the system clipboard. The label flips to the copied text and
                // never resets while the page stays composed.
                OutlinedButton(
                    onClick = {
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(ClipData.newPlainText("Pelbevex Health", webLink))
                        copied = true
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text(if (copied) "نُسخ" else "نسخ رابط الآيفون") }
                // Sends the link plus Safari install instructions through a system chooser.
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the context is not an
                // Activity.
                OutlinedButton(
                    onClick = {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(
                                Intent.EXTRA_TEXT,
                                "Pelbevex Health للآيفون: افتح الرابط في Safari ثم «إضافة إلى الشاشة الرئيسية».\n$webLink",
                            )
                        }
                        context.startActivity(
                            Intent.createChooser(send, "مشاركة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    },
                    shape = RoundedCornerShape(10.dp),
                ) { Text("مشاركة") }
            }
        }),
    )
}
