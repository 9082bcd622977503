/*
 * Builds the Compose store page for the Energy company app and passes its state and actions to the
 * shared AppPage layout. Install progress and install failures come from AppInstaller's flows,
 * which are keyed by the "energy" id. The installed, update, version and button state comes from
 * rememberCompanyAppState. A station summary is fetched once in the background and shown in the
 * program section when it arrives. The single install button either opens the installed app or
 * starts an install or update through AppInstaller.
 */
package com.pelbevex.erp.feature.energy

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

import org.json.JSONObject

/**
 * Arabic product description, passed to AppPage as descriptionAr.
 */
const val EnergyDescription = "محطات الوقود: الدفع من السيارة، ورديات عمال المضخات، الخزانات " +
    "والصهاريج، الأساطيل، والمطابقة الثلاثية بقيود تلقائية."

@Composable
fun EnergyAppPage(graph: AppGraph, onManage: () -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val progress by AppInstaller.progress.collectAsState()
    val failed by AppInstaller.failed.collectAsState()
    // The "energy" id must match the keys used below for progress, failed, cancel and
    // WhatsNewSection, or those lookups will not find this app.
    val app = rememberCompanyAppState(graph, "energy", "Pelbevex Energy", "com.pelbevex.energy", "/api/v1/energy/app")
    // Rendered once per composition and may be null, in which case the icon slot draws nothing.
    val renderedIcon = remember { AppIconRender.energyIcon(ctx) }
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    // Runs once when the page enters composition; any request failure is swallowed by runCatching,
    // so summary stays null and programContent shows only the spacer.
    LaunchedEffect(Unit) { runCatching { graph.apiClient.get("/api/v1/energy/summary").body }.onSuccess { summary = it } }

    // A null entry means no install of this app is currently running.
    val p = progress["energy"]
    val versionLine = app.versionLine
    val update = app.update
    val buttonText = app.buttonText
    // The error slot appears only when a failure is recorded and no progress exists, so a retry
    // that creates a new progress entry hides the old error.
    val failure: (@Composable () -> Unit)? = if ("energy" in failed && p == null) ({ InstallFailure(graph, "energy") }) else null
    // Keyed on app, ctx and graph so the click handler reads the current installed and update
    // flags rather than stale ones.
    val install = remember(app, ctx, graph) {
        {
            // If the app is installed and current, it tries to launch it; when openCompanyApp
            // returns false it falls back to installing. When the app is missing or outdated, the
            // handler always installs.
            if (app.installed && !app.update) {
                if (!openCompanyApp(ctx, "com.pelbevex.energy")) AppInstaller.start(ctx, graph, ServerApps.ENERGY)
            } else {
                AppInstaller.start(ctx, graph, ServerApps.ENERGY)
            }
        }
    }
    // Needs no keys because it only uses the constant id.
    val cancel = remember { { AppInstaller.cancel("energy") } }

    AppPage(
        name = "Pelbevex Energy",
        icon = { size -> renderedIcon?.let { Image(it, null, modifier = Modifier.size(size)) } },
        progress = p,
        statusLine = versionLine,
        description = EnergyDescription,
        primaryText = buttonText,
        onPrimary = install,
        onCancel = cancel,
        onBack = onDismiss,
        statusHighlight = update,
        failure = failure,
        whatsNew = { WhatsNewSection(graph, "energy", app.update) },
        details = listOf(
            "تطبيق واحد متعدد الأدوار: العميل برقم جواله ورمز واتساب، وعامل المضخة ومشرف المحطة ومدير الأسطول برمز دعوة.",
            "الدفع الذاتي من السيارة: يمسح العميل رمز المضخة أو يختار رقمها ويدفع من محفظته، فتنتظره المضخة ويعود الباقي إلى المحفظة.",
            "عامل المضخة: فتح الوردية بقراءات العدادات، بيع بثلاث لمسات (نقد، مدى برقم RRN، أسطول، محفظة)، وإيصال بـQR الفاتورة المبسطة على طابعة البلوتوث.",
            "يعمل دون إنترنت: يُحفظ البيع على الجوال ويُطبع إيصاله، ثم يُرسل مرة واحدة عند عودة الشبكة دون تكرار.",
            "الأساطيل: حدود لكل مركبة (نوع الوقود، لترات اليوم، مبلغ الشهر، حد ائتمان الشركة)، وتصوير عداد الشاحنات ومطابقة موقع التعبئة.",
            "الخزانات: الحجم والحجم عند 15°م والماء والحرارة، تنبيهات الماء والتسرب، معدل السحب وأيام الكفاية، وأمر شراء مقترح عند نقطة إعادة الطلب.",
            "استلام الصهاريج: قبل وبعد التفريغ ومسح البوليصة، وعجز النقل في حساب مستقل.",
            "إغلاق الوردية بالمطابقة الثلاثية (العدادات، الخزانات، المقبوضات): ضمن الحد تُرحّل القيود، وخارجه تُجمّد الوردية ويُنبَّه المشرف.",
            "القيود التلقائية: المبيعات والضريبة، تكلفة المبيعات بالمتوسط المرجح، التبخر، عجز الورديات، الصهاريج، شحن المحافظ، تحصيل الأساطيل، وتسويات مدى بالمطابقة برقم RRN.",
            "مراكز الربحية (الوقود، التموينات، المغسلة، الزيوت، الشواحن، الإيجارات)، وسجل تدقيق متسلسل لا يُعدَّل، وبوابة للمحطة تربط المضخات وحساسات الخزانات وكاميرات اللوحات.",
        ),
        detailsExtra = {
            summary?.let { s ->
                Text("${s.optInt("stations")} محطة • اليوم ${s.optInt("todaySales")} عملية • ورديات مفتوحة ${s.optInt("openShifts")} • مجمّدة ${s.optInt("frozenShifts")}", color = MaterialTheme.colorScheme.primary, fontSize = 12.5.sp)
                // The opt getters do not throw on missing fields, so a partial summary still
                // renders without crashing the page.
                Text("رمز الشركة للعملاء: ${s.optString("publicCode")}", fontSize = 12.5.sp)
            }
            Spacer(Modifier.height(6.dp))
        },
        secondaryText = "إدارة محطات الوقود",
        onSecondary = onManage,
    )
}
