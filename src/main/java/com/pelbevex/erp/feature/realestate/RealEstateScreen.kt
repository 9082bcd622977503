/*
 * Routes the real-estate area by EstatePage key. The dashboard reads the tenant's record tables
 * through an EstateContext (lands, buildings, units and their state from live contracts,
 * contracts and their values); tapping a figure opens its page. Lands, Buildings, Units and
 * Contracts open the shared record module on their RealEstate* table, where records are added,
 * edited and deleted through the sync repository.
 */
package com.pelbevex.erp.feature.realestate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.RealEstateCatalog
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.records.RecordModule
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordTab
import kotlinx.coroutines.launch

private val EstateAccent = Color(0xFF8D6E63)

private val EstateTabs = mapOf(
    EstatePage.Lands to RecordTab("RealEstateLands", "الأراضي", Icons.Default.Landscape),
    EstatePage.Buildings to RecordTab("RealEstateBuildings", "المباني", Icons.Default.Apartment),
    EstatePage.Units to RecordTab("RealEstateUnits", "الوحدات", Icons.Default.MeetingRoom),
    EstatePage.Contracts to RecordTab("RealEstateContracts", "العقود", Icons.Default.Description),
)

@Composable
fun RealEstateScreen(
    graph: AppGraph,
    user: AuthUser?,
    tab: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val page = EstatePage.fromKey(tab)
    val canManage = user != null && (user.isSystemOwner || user.isTenantOwner || "CanManageSettings" in user.permissions)
    val recordTab = EstateTabs[page]
    if (recordTab != null) {
        val module = remember { RecordModule({ EstateAccent }, "لا توجد سجلات بعد.") }
        RecordModulePage(graph, user, page.title, listOf(recordTab), module, canManage, onBack)
        return
    }
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    var snapshot by remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
        scope.launch { runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess { snapshot = it } }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // The dashboard only reads; its write callbacks are never reached from here.
    val estate = EstateContext(snapshot?.records ?: RecordData(), snapshot, canManage, { _, _ -> }, { _, _ -> }, { _, _ -> })
    val unitStates = estate.units.groupingBy { estate.state(it) }.eachCount()
    val live = estate.contracts.filter { it.get("Status") == "ساري" || it.get("Status") == "منفذ" }
    val cards = listOf(
        Triple(EstatePage.Lands, "${estate.lands.size} أرض", "المساحة ${pMoney(estate.lands.sumOf { it.number("Area") })} م²"),
        Triple(EstatePage.Buildings, "${estate.buildings.size} مبنى", "تكلفة الإنشاء ${pMoney(estate.buildings.sumOf { it.number("Cost") })}"),
        Triple(EstatePage.Units, "${estate.units.size} وحدة",
            RealEstateCatalog.UnitStates.joinToString(" • ") { "$it ${unitStates[it] ?: 0}" }),
        Triple(EstatePage.Contracts, "${live.size} عقد ساري", "قيمة العقود السارية ${pMoney(live.sumOf { it.number("Amount") })}"),
    )
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(page.title, onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(cards, key = { it.first.key }) { (target, value, caption) ->
                PurchaseCard(onClick = { onNavigate(target.key) }) {
                    Text(target.title, color = purchaseMuted, fontSize = 12.sp)
                    Text(value, color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(caption, color = purchaseMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
