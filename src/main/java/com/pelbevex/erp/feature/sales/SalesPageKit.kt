/*
 * Building blocks of the sales pages and the document lists that reuse them: the list page frame
 * with refresh and share, figure tiles, chart cards with share bars, empty lines, hints, custody
 * lines, the page report holder, report columns and the saving of advertising spaces.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseHairline
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchasePrimary
import com.pelbevex.erp.feature.purchases.purchaseSand
import kotlinx.coroutines.launch
import org.json.JSONArray

/** The report of the page on screen; ShareablePage sets it, the share button of ErpListPage reads it. */
internal val LocalPageReport = compositionLocalOf<PageReport?> { null }

/**
 * Page frame for the sales and document lists. The top bar holds the caller's actions, then a
 * share button (only while a ShareablePage inside has registered a builder), then refresh. A
 * progress bar sits over the content while refreshing.
 */
@Composable
fun ErpListPage(
    title: String,
    onBack: () -> Unit,
    refreshing: Boolean,
    onRefresh: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // One holder per page instance. It is provided to content, where ShareablePage writes its
    // builder and the top bar reads it.
    val report = remember { PageReport() }
    val context = LocalContext.current
    // Share runs in this page's scope, so a share still in progress is cancelled if the page
    // leaves composition.
    val scope = rememberCoroutineScope()
    Scaffold(
        containerColor = purchasePage,
        topBar = {
            PurchasePageBar(title, onBack) {
                actions()
                // build() is called only on click, so the shared report uses the data and period
                // current at that moment rather than when the button appeared.
                report.build?.let { build -> IconButton(onClick = { scope.launch { shareReportQuietly(context, build()) } }) { Icon(Icons.Filled.Share, "مشاركة") } }
                // Disabled while refreshing so repeated taps cannot start overlapping reloads.
                IconButton(onClick = onRefresh, enabled = !refreshing) { Icon(Icons.Filled.Refresh, "تحديث") }
            }
        },
    ) { padding ->
        Column {
            // Drawn above the content inside the column, so the content shifts down while the bar
            // shows.
            if (refreshing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = purchaseInk, trackColor = purchaseHairline)
            // Without this provider, ShareablePage inside content finds no holder and the page
            // never gets a share button.
            CompositionLocalProvider(LocalPageReport provides report) { content(padding) }
        }
    }
}

/** Offers the report that [build] makes to the share button of the surrounding ErpListPage. */
@Composable
fun ShareablePage(build: () -> PelbevexReport) {
    // Outside an ErpListPage there is no holder, and the call does nothing.
    val page = LocalPageReport.current ?: return
    // Reassigned on every composition, so the latest lambda, with its current captures, is what
    // the share button runs.
    page.build = build
    // Clears the builder when this call leaves composition, so the share button no longer builds a
    // report for content that is gone.
    DisposableEffect(page) { onDispose { page.build = null } }
}

/**
 * Numeric columns align as numbers, and all others as text.
 */
fun col(title: String, weight: Float, numeric: Boolean = false): ReportColumn =
    ReportColumn(title, weight, if (numeric) ReportAlign.Number else ReportAlign.Text)

@Composable
fun FigureTile(label: String, value: String, modifier: Modifier = Modifier) {
    // White rounded card, so tiles stand out against the page color.
    Surface(modifier, RoundedCornerShape(12.dp), Color.White) {
        Column(Modifier.padding(12.dp)) {
            Text(label, color = purchaseMuted, fontSize = 11.5.sp)
            // One line only, so a long amount is cut rather than making tiles in one row differ in
            // height.
            Text(value, color = purchaseInk, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

@Composable
fun ChartCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    PurchaseCard {
        Text(title, color = purchaseInk, fontWeight = FontWeight.Bold, fontSize = 13.5.sp)
        // A blank subtitle adds no empty line under the title.
        if (subtitle.isNotBlank()) Text(subtitle, color = purchaseMuted, fontSize = 11.5.sp)
        content()
    }
}

/** One bar per entry, its length the entry's share of [total]. */
@Composable
fun ShareBars(rows: List<Pair<String, Double>>, total: Double) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each entry draws a label and amount row above a bar whose fill is its share of total.
        rows.forEach { (label, value) ->
            val share = if (total > 0) (value / total).toFloat().coerceIn(0f, 1f) else 0f
            // Example: total 500 and value 125 give 0.25, a quarter-filled bar. A total of zero or
            // less gives empty bars. A negative value clamps to 0, and a value above total clamps
            // to a full bar.
            Row(Modifier.fillMaxWidth()) {
                Text(label, Modifier.weight(1f), color = purchaseInk, fontSize = 12.sp)
                Text(pMoney(value), color = purchaseMuted, fontSize = 12.sp)
            }
            // The sand track always spans the full width, and the primary-colored fill inside it
            // spans only the share fraction.
            Box(Modifier.fillMaxWidth().height(6.dp).background(purchaseSand, RoundedCornerShape(3.dp))) {
                Box(Modifier.fillMaxWidth(share).height(6.dp).background(purchasePrimary, RoundedCornerShape(3.dp)))
            }
        }
    }
}

@Composable
fun EmptyLine(text: String) {
    // Vertical padding keeps an empty state from collapsing into a thin line between other items.
    Text(text, Modifier.fillMaxWidth().padding(vertical = 24.dp), color = purchaseMuted, fontSize = 13.sp)
}

@Composable
fun PageHint(title: String, body: String) {
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(title, color = purchaseInk, fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp)
        Text(body, color = purchaseMuted, fontSize = 12.sp)
    }
}

@Composable
fun CustodyLine(label: String, amount: Double, color: Color = purchaseInk, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth()) {
        // bold changes the label weight; otherwise the label uses the default weight.
        Text(label, Modifier.weight(1f), color = purchaseMuted, fontSize = 12.5.sp, fontWeight = if (bold) FontWeight.Bold else null)
        // Bold lines, such as a total, also get a larger, heavier amount.
        Text(pMoney(amount), color = color, fontSize = if (bold) 15.sp else 13.sp, fontWeight = if (bold) FontWeight.ExtraBold else FontWeight.SemiBold)
    }
}

/**
 * Saves the ordered advertising spaces as the store's ad cards ("adCards", which the storefront shows) in the
 * settings at [settingsPath]: the current settings are read and posted back with the new cards, and [done] is shown.
 */
internal suspend fun persist(
    saving: MutableState<Boolean>,
    graph: AppGraph,
    settingsPath: String,
    spaces: MutableState<List<AdvertisingSpace>>,
    message: MutableState<String>,
    next: List<AdvertisingSpace>,
    done: String,
) {
    // Raised before any network call and lowered after both outcomes, so callers can disable
    // controls while saving.
    saving.value = true
    // Each space is normalized with its position in next, so what is stored follows the list order
    // given.
    val ordered = next.mapIndexed { i, space -> space.normalized(i) }
    runCatching {
        // The JSON array keeps the same order as ordered.
        val array = JSONArray().apply { ordered.forEach { put(it.toJson()) } }
        // Read-modify-write: fetches the current settings, replaces only adCards in that body, and
        // posts the whole body back, so other settings keep the values just read.
        graph.apiClient.post(settingsPath, graph.apiClient.get(settingsPath).body.put("adCards", array))
    }.onSuccess {
        // Local spaces change only after a successful post, so the screen never shows an order the
        // server did not accept.
        spaces.value = ordered
        message.value = done
    }.onFailure { message.value = it.message ?: "تعذر حفظ المساحات الإعلانية." }
    // Reset after both success and failure.
    saving.value = false
}
