/*
 * Compose screen that shows the tenant's peeked snapshot at once, then replaces it with the cached
 * snapshot and every later emitted one while a background refresh runs. Each recomposition
 * re-filters the records into the dashboard lists, which a section builder adds to the LazyColumn.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchasePage
import kotlinx.coroutines.launch

// Medical dashboard: loads the tenant snapshot, keeps it in state, filters the records into
// the overview lists and lays out the page.
@Composable
fun PlatformOverview(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onOpenPage: (String) -> Unit,
) {
    // With no user the tenant is blank, so the effect loads nothing and only the peeked snapshot,
    // or empty RecordData, is shown.
    val tenant = user?.tenantId ?: ""
    val scope = rememberCoroutineScope()
    // The peek runs only on first composition; later snapshots arrive through the effect below.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    LaunchedEffect(tenant) {
        if (tenant.isNotBlank()) {
            snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
            // The refresh is launched apart so the collect below starts at once; runCatching
            // swallows a failed refresh, leaving the cached data shown.
            scope.launch { runCatching { graph.nativeSyncRepository.refresh(tenant) } }
            // The collect suspends until the tenant changes or the screen leaves composition,
            // which cancels the effect.
            graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
        }
    }
    val data = snapshot?.records ?: RecordData()
    val today = ClinicalRules.today()
    // Dates are matched as text: StartAt must begin with the string from ClinicalRules.today(),
    // and sorting is by string order.
    val appointments = data
        .rows("MedAppointments")
        .filter { it["StartAt"].startsWith(today) && it["Status"] != "cancelled" }
        .sortedBy { it["StartAt"] }
    val criticalLabs = data
        .rows("MedLabOrders")
        .filter { it.bool("Critical") && it["CriticalNotifiedTo"].isBlank() }
    val criticalImaging = data
        .rows("MedOrders")
        .filter { it.bool("Critical") && it["CriticalNotifiedTo"].isBlank() }
    val unsigned = data.rows("MedEncounters").filter { it["Status"] != "signed" }
    val licences = data.rows("MedPractitioners").filter {
        // A missing or unparseable LicenseEnd falls back to 999 and is excluded; 12 days left
        // passes, 45 does not.
        it["Status"] == "active" && (daysTo(it["LicenseEnd"]) ?: 999L) <= 30L
    }
    val pendingVerification = data.rows("MedPractitioners").filter {
        it["Status"] == "pending"
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("لوحة الطب", onBack) }) { pad ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(pad),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The LazyListScope is passed explicitly as `this`.
            platformOverviewSections(criticalLabs, criticalImaging, appointments, licences, pendingVerification, data, unsigned, onOpenPage, this)
        }
    }
}
