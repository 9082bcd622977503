/*
 * Routes the sustainability area: the "Dashboard" page shows a summary for one year, and every
 * other page key goes to the shared record module with its own tabs. The dashboard first shows the
 * tenant's snapshot that is at hand right away. It then loads the cached snapshot, starts a
 * background refresh and follows the snapshot stream, and each update recomposes the metrics. All
 * figures are recomputed from the snapshot's records on every recomposition, so changing the year
 * needs no extra loading.
 *
 * Fetches one tenant's snapshot from the sync repository into a Compose state holder.
 */
package com.pelbevex.erp.feature.sustainability

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Balance
import androidx.compose.material.icons.filled.Co2
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SustainabilityCatalog
import com.pelbevex.erp.data.model.emissionsByScope
import com.pelbevex.erp.data.model.energyMwh
import com.pelbevex.erp.data.model.financialScore
import com.pelbevex.erp.data.model.impactScore
import com.pelbevex.erp.data.model.materialityTopics
import com.pelbevex.erp.data.model.policies
import com.pelbevex.erp.data.model.resourceTotal
import com.pelbevex.erp.data.model.wasteDiversion
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.hasPermission
import com.pelbevex.erp.feature.records.MetricTiles
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordPalette
import com.pelbevex.erp.feature.records.RecordTab
import com.pelbevex.erp.feature.records.num
import com.pelbevex.erp.ui.theme.toned
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * Short alias, used here only for the recordable-incident check on the dashboard.
 */
internal val S = SustainabilityCatalog
/**
 * These are getters rather than stored values, so each read calls toned() or reads RecordPalette
 * again instead of caching one colour when the file loads.
 */
internal val Olive: Color get() = 0xFF2F855A.toned()
private val Green: Color get() = RecordPalette.green
private val Red: Color get() = RecordPalette.red
private val Amber: Color get() = RecordPalette.amber
private val Blue: Color get() = RecordPalette.blue
private val Slate: Color get() = RecordPalette.slate

/**
 * Reads the system clock on every access, so the year cap in YearSwitch follows the device date.
 */
internal val thisYear: Int get() = LocalDate.now().year

/** صفحات الاستدامة وتبويبات السجلات لكل صفحة. */
private val Pages = mapOf(
    "Carbon" to SusPage("محاسبة الكربون", listOf(
        RecordTab("SusActivities", "الأنشطة", Icons.Default.Co2),
        RecordTab("SusFactors", "مكتبة المعاملات", Icons.Default.LibraryBooks),
    )),
    "Resources" to SusPage("الطاقة والمياه والنفايات", listOf(
        RecordTab("SusResources", "السجلات", Icons.Default.WaterDrop),
    )),
    "Safety" to SusPage("القوى العاملة والسلامة", listOf(
        RecordTab("SusIncidents", "سجل الحوادث", Icons.Default.HealthAndSafety),
    )),
    "Governance" to SusPage("الحوكمة والسياسات", listOf(
        RecordTab("SusPolicies", "السياسات", Icons.Default.Policy),
    )),
    "Materiality" to SusPage("الأهمية المزدوجة", listOf(
        RecordTab("SusMateriality", "موضوعات ESRS", Icons.Default.Balance),
    )),
    "Compliance" to SusPage("سجل الامتثال والمعايير", listOf(
        RecordTab("SusObligations", "المتطلبات", Icons.Default.FactCheck),
    )),
)

/** صفحة "Dashboard" تعرض اللوحة، وبقية الصفحات تُفتح كوحدة سجلات
 *  (والصفحة غير المعروفة تُفتح على "Carbon"). */
@Composable
fun SustainabilityScreen(
    graph: AppGraph,
    user: AuthUser?,
    page: String,
    onBack: () -> Unit,
) {
    // Returns early, so the dashboard never goes through the record module or the
    // manage-permission check.
    if (page == "Dashboard") {
        SustainabilityDashboard(graph, user, onBack)
        return
    }
    // An unknown key such as "Reports" falls back to the Carbon page instead of failing. getValue
    // cannot throw here because "Carbon" is a literal key in Pages.
    val desc = Pages[page] ?: Pages.getValue("Carbon")
    // Either of the two permissions is enough to enable management in the record module.
    val canManage = hasPermission(user, "CanManageSustainability") || hasPermission(user, "CanManageSettings")
    RecordModulePage(graph, user, desc.title, desc.tabs, SustainabilityModule, canManage, onBack)
}

/**
 * Treats the score as a percentage: progress is score / 100, so 75 fills three quarters of the
 * bar. The fixed 78dp label width lines up bars that are stacked.
 */
@Composable
internal fun ScoreBar(label: String, score: Int, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.labelSmall, color = Slate, modifier = Modifier.width(78.dp))
        LinearProgressIndicator(
            progress = { score / 100f },
            modifier = Modifier.weight(1f).height(6.dp),
            color = color,
            trackColor = color.copy(alpha = 0.12f),
        )
        Spacer(Modifier.width(8.dp))
        Text("$score%", style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Only reports the requested year through onChange; the caller owns the state. Going back has no
 * lower limit, while the next button is disabled once year reaches thisYear.
 */
@Composable
fun YearSwitch(year: Int, onChange: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { onChange(year - 1) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
        Text("سنة $year", fontWeight = FontWeight.SemiBold)
        // لا يُسمح بتجاوز السنة الحالية
        IconButton(onClick = { onChange(year + 1) }, enabled = year < thisYear) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
        }
    }
}

/**
 * Content runs in ColumnScope with 8dp between children, so tiles and the emissions bar stack
 * under the bold title.
 */
@Composable
private fun DashboardGroup(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = Slate, fontWeight = FontWeight.Bold)
        content()
    }
}

/** لوحة الاستدامة: مؤشرات تُحسب من السجلات للسنة المختارة: الانبعاثات حسب
 *  النطاق، الطاقة والمياه والنفايات ونسبة التحويل عن الطمر، ومؤشرات السلامة
 *  والحوكمة والامتثال. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SustainabilityDashboard(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
) {
    // A missing user gives an empty tenant id, and the effect below treats that as nothing to
    // load.
    val tenantId = user?.tenantId.orEmpty()
    // peekSnapshot runs only on first composition to show whatever is available at once. Because
    // remember has no key, a later tenant change keeps this state and relies on the effect to
    // replace its value.
    val snapshotState = remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenantId)) }
    // Keyed on tenantId, so a new tenant cancels the running collection and restarts the sequence.
    // The cached snapshot comes first, then the refresh runs alongside, while collect keeps this
    // effect suspended as long as it stays composed.
    LaunchedEffect(tenantId) {
        if (tenantId.isBlank()) return@LaunchedEffect
        snapshotState.value = graph.nativeSyncRepository.cachedSnapshot(tenantId)
        // Launched in the effect's scope so that collect below does not wait for the refresh. A
        // failing refresh is swallowed by runCatching, and the previous snapshot stays in place.
        launch {
            runCatching { graph.nativeSyncRepository.refresh(tenantId) }
                .getOrNull()?.let { snapshotState.value = it }
        }
        graph.nativeSyncRepository.observeSnapshots(tenantId).collect { snapshotState.value = it }
    }
    val snapshot = snapshotState.value
    // With no snapshot, an empty RecordData keeps every metric computable, so the tiles show
    // zeros.
    val data = snapshot?.records ?: RecordData()
    // Starts at the current year and keeps the user's choice across recompositions.
    var year by remember { mutableIntStateOf(thisYear) }

    val emissions = data.emissionsByScope(year)
    val total = emissions.values.sum()
    // Matches the year on the first four characters of Date. For example, "2024-03-15" counts for
    // 2024, while a blank date or one in another format is left out.
    val incidents = data.rows("SusIncidents").filter { it["Date"].take(4) == year.toString() }
    val policies = data.policies()
    val obligations = data.rows("SusObligations")
    // An ISO date string such as "2025-06-01", so comparing it as text with DueDate orders the two
    // like dates.
    val today = LocalDate.now().toString()
    val topics = data.materialityTopics()

    Scaffold(topBar = {
        TopAppBar(title = { Text("لوحة الاستدامة") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "رجوع") }
        })
    }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Changes only the selected year. Emissions, environment and incident figures
            // recompute from it, but policy, materiality and compliance counts do not depend on
            // it.
            YearSwitch(year) { year = it }

            DashboardGroup("الانبعاثات (طن CO2e)") {
                MetricTiles(listOf(
                    Triple("الإجمالي", num(total, 2), Olive),
                    Triple("النطاق 1", num(emissions[1] ?: 0.0, 2), Olive),
                    Triple("النطاق 2", num(emissions[2] ?: 0.0, 2), Blue),
                    Triple("النطاق 3", num(emissions[3] ?: 0.0, 2), Amber),
                ))
                // Skipped when the total is zero, which also avoids dividing by zero below.
                if (total > 0.0) {
                    // شريط تجميعي نسبي حسب النطاق
                    Row(modifier = Modifier.fillMaxWidth().height(10.dp)) {
                        listOf(1 to Olive, 2 to Blue, 3 to Amber).forEach { (s, color) ->
                            val part = ((emissions[s] ?: 0.0) / total).toFloat()
                            if (part > 0f) Surface(
                                modifier = Modifier.weight(part).fillMaxHeight(),
                                shape = RoundedCornerShape(3.dp),
                                color = color,
                            ) {}
                        }
                    }
                }
            }

            DashboardGroup("البيئة") {
                // The waste tile adds the non-hazardous and hazardous totals. Diversion uses num's
                // default formatting followed by a percent sign.
                MetricTiles(listOf(
                    Triple("الطاقة (م.و.س)", num(data.energyMwh(year), 2), Green),
                    Triple("سحب المياه (م³)", num(data.resourceTotal(year, "water-withdrawal"), 1), Blue),
                    Triple("النفايات (طن)", num(data.resourceTotal(year, "waste-nonhazardous")
                        + data.resourceTotal(year, "waste-hazardous"), 2), Amber),
                    Triple("التحويل عن الطمر", "${num(data.wasteDiversion(year))}%", Green),
                ))
            }

            DashboardGroup("المجتمع والحوكمة") {
                // Counts only the chosen year's incidents whose Kind the catalog deems recordable.
                // Lost days add up over all of that year's incidents, whatever their kind.
                val recordable = incidents.count { S.recordable(it["Kind"]) }
                val lostDays = incidents.sumOf { it.int("LostDays") }
                // Policies are not filtered by year: approved ones are shown against all policies,
                // e.g. "3 / 5".
                val approved = policies.count { it["Status"] == "approved" }
                // A topic is material when either its impact or financial score reaches 50, so
                // scores of 50 and 10 count, but 49 and 49 do not.
                val material = topics.count { it.impactScore() >= 50 || it.financialScore() >= 50 }
                MetricTiles(listOf(
                    Triple("حوادث مسجّلة", recordable.toString(), Red),
                    Triple("أيام ضائعة", lostDays.toString(), Amber),
                    Triple("سياسات معتمدة", "$approved / ${policies.size}", Green),
                    Triple("موضوعات جوهرية", material.toString(), Blue),
                ))
            }

            DashboardGroup("الامتثال") {
                // Open covers both "open" and "progress". Overdue also needs a non-blank DueDate
                // whose first ten characters sort before today, e.g. "2025-05-31" against
                // "2025-06-01". A due date equal to today is not yet overdue.
                val open = obligations.count { it["Status"] == "open" || it["Status"] == "progress" }
                val overdue = obligations.count {
                    (it["Status"] == "open" || it["Status"] == "progress")
                        && it["DueDate"].isNotBlank() && it["DueDate"].take(10) < today
                }
                MetricTiles(listOf(
                    Triple("متطلبات مفتوحة", open.toString(), Amber),
                    Triple("متأخرة", overdue.toString(), Red),
                ))
            }

            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Olive.copy(alpha = 0.07f),
            ) {
                Text(
                    "العوامل الافتراضية الواردة بالجداول قابلة للتعديل في مكتبة المعاملات. " +
                        "إجمالي المياه يشمل التصريف والنقل — المياه المعاد استخدامها تُسجّل " +
                        "في حقل \"معاد استخدامه\" وتُحسب بعيدًا عن السحب.",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(12.dp),
                )
            }
            // Extra space at the end of the scrolling column so the notice card does not sit flush
            // against the bottom edge.
            Spacer(Modifier.height(24.dp))
        }
    }
}

private suspend fun loadSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot?>,
) {
    // Failures are swallowed, so the state then keeps its previous value.
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshot ->
            snapshotState.value = snapshot
        }
}
