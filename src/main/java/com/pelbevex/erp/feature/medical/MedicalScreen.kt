/*
 * Routes the clinic area by page key: "Dashboard" and "Overview" show the clinic dashboard,
 * "Afya" shows the Afya inbox, and every other key opens the shared record module on that page's
 * Med* tables, with the medical module deciding filters, cards, checks and extras. An unknown key
 * opens the patients page.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Biotech
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LocalPharmacy
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Verified
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.afya.AfyaScreen
import com.pelbevex.erp.feature.records.RecordModulePage
import com.pelbevex.erp.feature.records.RecordTab

/** The record pages of the clinic and the Med* tables each one shows. */
private val MedicalPages = mapOf(
    "Patients" to MedicalPage("المرضى", listOf(
        RecordTab("MedPatients", "المرضى", Icons.Default.Person),
        RecordTab("MedConsents", "الموافقات", Icons.Default.Verified),
        RecordTab("MedDocuments", "المستندات الطبية", Icons.Default.Description),
    )),
    "Visits" to MedicalPage("المواعيد والزيارات", listOf(
        RecordTab("MedAppointments", "المواعيد", Icons.Default.CalendarMonth),
        RecordTab("MedEncounters", "السجل الطبي", Icons.Default.MedicalServices),
    )),
    "Pharmacy" to MedicalPage("الصيدلية", listOf(RecordTab("MedPrescriptions", "الوصفات", Icons.Default.LocalPharmacy))),
    "Lab" to MedicalPage("المختبر", listOf(RecordTab("MedLabOrders", "طلبات المختبر", Icons.Default.Science))),
    "Exams" to MedicalPage("الفحوص والأشعة", listOf(RecordTab("MedOrders", "طلبات الفحوص", Icons.Default.Biotech))),
    "Equipment" to MedicalPage("الأجهزة الطبية", listOf(
        RecordTab("MedDevices", "الأجهزة", Icons.Default.MedicalServices),
        RecordTab("MedMaintenance", "الصيانة والجودة", Icons.Default.Build),
    )),
    "Insurance" to MedicalPage("التأمين والمطالبات", listOf(RecordTab("MedClaims", "المطالبات", Icons.Default.HealthAndSafety))),
    "Providers" to MedicalPage("الكادر والمنشآت", listOf(
        RecordTab("MedPractitioners", "الكادر الطبي", Icons.Default.Person),
        RecordTab("MedFacilities", "المنشآت", Icons.Default.Business),
    )),
    "Community" to MedicalPage("المجتمع الطبي", listOf(RecordTab("MedPosts", "المنشورات", Icons.Default.Forum))),
)

@Composable
fun MedicalScreen(
    graph: AppGraph,
    user: AuthUser?,
    page: String,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    when (page) {
        "Dashboard", "Overview" -> PlatformOverview(graph, user, onBack, onNavigate)
        "Afya" -> AfyaScreen(graph, user, onBack)
        else -> {
            // "Records" and "Guide" (and any unknown key) open the patients page.
            val desc = MedicalPages[page] ?: MedicalPages.getValue("Patients")
            val tenant = user?.tenantId.orEmpty()
            val module = remember(tenant) { MedicalModule(graph, tenant, onNavigate) }
            val canManage = user != null && (user.isSystemOwner || user.isTenantOwner || "CanManageSettings" in user.permissions)
            RecordModulePage(graph, user, desc.title, desc.tabs, module, canManage, onBack)
        }
    }
}
