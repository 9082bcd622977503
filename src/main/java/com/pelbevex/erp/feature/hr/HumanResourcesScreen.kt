/*
 * Hosts the HR area for one page key (HrPage): a top bar, a row of page chips that navigates to
 * another HR page, and the page itself. It shows the tenant's snapshot at hand at once, then the
 * cached one, refreshes in the background and follows the snapshot stream. Pages get an HrContext
 * whose run() performs a repository action, installs the snapshot it returns and tells the user
 * the outcome. The dashboard and the reports page are computed from the same snapshot; the
 * employees-app page shows the app page, the card check, kiosks, payroll feed and staff admin tabs side by side.
 */
package com.pelbevex.erp.feature.hr

import android.widget.Toast
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.employeesapp.CardReaderAdmin
import com.pelbevex.erp.feature.employeesapp.EmployeesAppPage
import com.pelbevex.erp.feature.employeesapp.KioskAdmin
import com.pelbevex.erp.feature.employeesapp.PayrollFeedAdmin
import com.pelbevex.erp.feature.employeesapp.StaffAdmin
import com.pelbevex.erp.feature.employeesapp.StaffAdminTabs
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import kotlinx.coroutines.launch

/**
 * Works out the page from tab and keeps the tenant's snapshot in state. Every page except the
 * dashboard, reports and employees-app page gets an HrContext. Its callback launches the action in
 * this composition's scope, installs the returned snapshot and shows message in a short toast. On
 * failure it shows the exception text, or a fallback line, in a long toast.
 */
@Composable
fun HumanResourcesScreen(
    graph: AppGraph,
    user: AuthUser?,
    tab: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    val page = HrPage.fromKey(tab)
    // With no signed-in user the tenant is empty, so the effect below returns at once. The screen
    // then keeps only what peekSnapshot returned for that key.
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on tenant, so switching tenants resets the state to the new tenant's peeked snapshot
    // rather than keeping the previous tenant's records on screen.
    var snapshot by remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // The cached snapshot is shown first. The forced refresh runs in its own coroutine so it
    // proceeds alongside the collect below, which keeps this coroutine busy while the stream is
    // open. A failed refresh is swallowed by runCatching, leaving the cached or streamed value in
    // place.
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
        scope.launch { runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess { snapshot = it } }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // Owners and holders of the payroll or settings permission may add, edit and delete.
    val canManage = user != null && (user.isSystemOwner || user.isTenantOwner ||
        user.permissions.any { it == "CanManagePayroll" || it == "CanManageSettings" })
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar(page.title, onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The employees-app page gets no chip; it is reached from its dashboard card.
                // Tapping the chip of the page already shown does nothing, so no duplicate
                // navigation is sent.
                items(HrPage.entries.filter { it != HrPage.EmployeesApp }, key = { it.key }) { p ->
                    FilterChip(selected = p == page, onClick = { if (p != page) onNavigate(p.key) }, label = { Text(p.title) })
                }
            }
            // Copied into a local val so the null check smart-casts; the delegated snapshot
            // property cannot be smart-cast.
            val current = snapshot
            if (current == null) {
                Text("جارٍ تحميل بيانات الموارد البشرية…", Modifier.padding(24.dp), color = purchaseMuted)
            } else {
                // Rebuilt on every recomposition with the current snapshot and canManage. A
                // successful action replaces snapshot, which recomposes this screen and rebuilds
                // the context with the new data.
                val hr = HrContext(graph, tenant, current, canManage) { action, message ->
                    scope.launch {
                        runCatching { action() }
                            .onSuccess { snapshot = it; Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                            .onFailure { Toast.makeText(context, it.message ?: "تعذر إتمام العملية.", Toast.LENGTH_LONG).show() }
                    }
                }
                // Each HrPage entry needs a branch here; a new page added to HrPage must also be
                // routed in this when.
                when (page) {
                    HrPage.Dashboard -> HrDashboard(current, onNavigate)
                    HrPage.Reports -> HrReports(current)
                    HrPage.Employees -> HrEmployeesPage(hr)
                    HrPage.Organization -> HrOrganizationPage(hr)
                    HrPage.Branches -> HrBranchesPage(hr)
                    HrPage.Payroll -> HrPayrollPage(hr)
                    HrPage.Documents -> HrDocumentsPage(hr)
                    HrPage.Leaves -> HrLeavesPage(hr)
                    HrPage.Loans -> HrLoansPage(hr)
                    HrPage.Rewards -> HrRewardsPage(hr)
                    HrPage.Performance -> HrPerformancePage(hr)
                    HrPage.Attendance -> HrAttendancePage(hr)
                    HrPage.Devices -> HrDevicesPage(hr)
                    // Leaving the employees-app page goes to the dashboard rather than calling
                    // onBack.
                    HrPage.EmployeesApp -> EmployeesAppHost(graph, current.employees) { onNavigate(HrPage.Dashboard.key) }
                }
            }
        }
    }
}

/** Headline counts from the snapshot; each card opens the page it counts. */
@Composable
private fun HrDashboard(s: NativeErpSnapshot, onNavigate: (String) -> Unit) {
    // Each card is computed from the current snapshot, so the counts follow every refresh or
    // install. The payroll card sums basic salaries of active employees only. For example, three
    // employees of whom two are active with 1000 and 1500 show the pMoney text of 2500. Leaves
    // with a blank status count as awaiting approval, and documents count when expired or expiring
    // soon.
    val active = s.employees.count { it.isActiveEmployee() }
    val cards = listOf(
        Triple(HrPage.Employees, "${hrInt(s.employees.size)} موظف", "النشطون ${hrInt(active)}"),
        Triple(HrPage.Payroll, pMoney(s.employees.filter { it.isActiveEmployee() }.sumOf { it.basicSalary }), "إجمالي الرواتب الأساسية الشهرية"),
        Triple(HrPage.Leaves, "${hrInt(s.hrLeaves.count { it.status.isBlank() || it.status == "بانتظار الاعتماد" })} طلب", "إجازات بانتظار الاعتماد"),
        Triple(HrPage.Loans, pMoney(s.hrLoans.sumOf { it.remaining }), "المتبقي من السلف والقروض"),
        Triple(HrPage.Documents, "${hrInt(s.hrDocuments.count { it.isExpired || it.isExpiringSoon })} مستند", "منتهية أو تنتهي خلال 30 يومًا"),
        Triple(HrPage.Attendance, "${hrInt(s.hrAttendance.size)} حركة", "حركات الحضور المسجلة"),
        Triple(HrPage.Organization, "${hrInt(s.hrDepartments.size)} إدارة • ${hrInt(s.hrPositions.size)} وظيفة", "الهيكل التنظيمي"),
        Triple(HrPage.EmployeesApp, "تطبيق الموظفين", "البطاقات والحضور والطلبات"),
    )
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Keyed by page key, so each page may appear at most once in cards; a second card for the
        // same page would give the lazy list a duplicate key.
        items(cards, key = { it.first.key }) { (page, value, caption) ->
            PurchaseCard(onClick = { onNavigate(page.key) }) {
                Text(page.title, color = purchaseMuted, fontSize = 12.sp)
                Text(value, color = purchaseInk, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(caption, color = purchaseMuted, fontSize = 12.sp)
            }
        }
    }
}

/** Headcount and basic salaries per department, active employees only. */
@Composable
private fun HrReports(s: NativeErpSnapshot) {
    // Blank departments fall into one shared bucket, and rows are ordered by headcount, largest
    // first. For example, three active Sales employees at 1000 each and one with no department at
    // 800 give (Sales, 3, 3000) then (بدون إدارة, 1, 800), with totals 4 and 3800.
    val byDepartment = s.employees.filter { it.isActiveEmployee() }
        .groupBy { it.department.ifBlank { "بدون إدارة" } }
        .map { (department, rows) -> Triple(department, rows.size, rows.sumOf { it.basicSalary }) }
        .sortedByDescending { it.second }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The total card is always shown; with no active employees it reads a count of 0 above the
        // empty note.
        item("total") {
            PurchaseCard {
                Text("إجمالي الموظفين النشطين ${hrInt(byDepartment.sumOf { it.second })}", color = purchaseInk, fontWeight = FontWeight.Bold)
                Text("الرواتب الأساسية ${pMoney(byDepartment.sumOf { it.third })}", color = purchaseMuted)
            }
        }
        if (byDepartment.isEmpty()) item("empty") { Text("لا يوجد موظفون نشطون بعد.", Modifier.padding(16.dp), color = purchaseMuted) }
        // Department names are unique keys because groupBy merged equal names, including the blank
        // bucket.
        items(byDepartment, key = { it.first }) { (department, count, salaries) ->
            PurchaseCard {
                Row(Modifier.fillMaxWidth()) {
                    Text(department, Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    Text("${hrInt(count)} موظف", color = purchaseMuted)
                }
                Text("الرواتب الأساسية ${pMoney(salaries)}", color = purchaseMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * The employees-app page of HR: the app itself (install, invite), the card check and requests, the kiosks, the month's payroll
 * feed and the staff admin tabs (StaffAdminTabs), whose records are for the snapshot's [employees].
 */
@Composable
private fun EmployeesAppHost(graph: AppGraph, employees: List<HrEmployee>, onDismiss: () -> Unit) {
    // Index into the chip list below: 0 to 3 are the fixed views, and 4 onward map to
    // StaffAdminTabs shifted by four, so view 5 opens StaffAdminTabs[1]. The label order and the
    // when branches must stay in step. The index is not reset when the page is left and reopened
    // within the same composition.
    var view by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            (listOf("التطبيق", "التحقق من البطاقة", "أكشاك الحضور", "مسيّر الشهر") + StaffAdminTabs.map { it.title }).forEachIndexed { i, label ->
                FilterChip(selected = view == i, onClick = { view = i }, label = { Text(label) })
            }
        }
        // The else branch relies on view being at least 4 and below 4 plus the StaffAdminTabs
        // count. That holds because view is only set from the chip indexes.
        when (view) {
            0 -> EmployeesAppPage(graph, onDismiss)
            1 -> CardReaderAdmin(graph)
            2 -> KioskAdmin(graph)
            3 -> PayrollFeedAdmin(graph)
            else -> StaffAdmin(graph, StaffAdminTabs[view - 4], employees)
        }
    }
}
