/*
 * Holds one fixed, read-only list of module entries, built once when the object is first accessed
 * and never changed afterwards. Nothing here looks entries up or filters them: callers read the
 * list directly and pick whichever label fits their language. Icons come from three places: the
 * Material filled set, the app's own PelbevexIcons, and a crescent icon from the theme package. Keys
 * are plain strings, so matching them from other code depends on exact spelling and case.
 */
package com.pelbevex.erp.domain

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DashboardCustomize
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HomeRepairService
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.VideoCall

import com.pelbevex.erp.ui.icons.PelbevexIcons
import com.pelbevex.erp.ui.theme.MedicalCrescentIcon

/** All modules with their Arabic and English labels and icons (26 modules + settings). */
object ModuleCatalog {
    /**
     * listOf keeps the written order, so iteration yields Sales first and Settings last, 27
     * entries in all. A key is not always its English label: Excel shows Spreadsheets, Governance
     * shows Government Platforms and Users shows Users & Permissions, so a key cannot be derived
     * from its label. Keys here are all distinct, but icons are not: Governance and Accounting
     * both use AccountBalance, so an icon alone cannot identify a module. Adding a module means
     * appending a ModuleItem with a new unique key; nothing else in this object has to change.
     */
    val all = listOf(
        ModuleItem("Sales", "المبيعات", "Sales", Icons.Default.ShoppingCart),
        ModuleItem("Marketing", "التسويق", "Marketing", Icons.Default.Campaign),
        ModuleItem("Sustainability", "الاستدامة والامتثال", "Sustainability & Compliance", Icons.Default.Eco),
        ModuleItem("Design", "التصاميم", "Design", Icons.Default.Palette),
        ModuleItem("RealEstate", "هندسة العقارات", "Real Estate Engineering", Icons.Default.HomeWork),
        ModuleItem("Medical", "الطب", "Medical Imaging & Diagnostics", MedicalCrescentIcon),
        ModuleItem("Decisions", "استراتيجية القرارات", "Decision Strategy", Icons.Default.Psychology),
        ModuleItem("Governance", "الحوكمة", "Government Platforms", Icons.Default.AccountBalance),
        ModuleItem("AdministrativeTools", "الأدوات الإدارية", "Administrative Tools", Icons.Default.HomeRepairService),
        ModuleItem("Purchases", "المشتريات", "Purchases", Icons.Default.ReceiptLong),
        ModuleItem("Inventory", "المخزون", "Inventory", Icons.Default.Inventory2),
        ModuleItem("Accounting", "المحاسبة", "Accounting", Icons.Default.AccountBalance),
        ModuleItem("Customers", "العملاء", "Customers", Icons.Default.Groups),
        ModuleItem("HumanResources", "الموارد البشرية", "Human Resources", Icons.Default.Badge),
        ModuleItem("Users", "المستخدمون", "Users & Permissions", Icons.Default.ManageAccounts),
        ModuleItem("Projects", "المشروعات", "Projects", Icons.Default.Assignment),
        ModuleItem("Manufacturing", "التصنيع", "Manufacturing", Icons.Default.PrecisionManufacturing),
        ModuleItem("Reports", "التقارير والتحليلات", "Reports & Analytics", Icons.Default.Analytics),
        ModuleItem("PointOfSale", "نقاط البيع", "Point of Sale", Icons.Default.PointOfSale),
        ModuleItem("OnlineStore", "المتجر الإلكتروني", "Online Store", Icons.Default.Storefront),
        ModuleItem("Excel", "جداول", "Spreadsheets", PelbevexIcons.Sheets),
        ModuleItem("Templates", "القوالب", "Templates", Icons.Default.DashboardCustomize),
        ModuleItem("SmartAssistant", "المساعد الذكي", "Smart Assistant", Icons.Default.AutoFixHigh),
        ModuleItem("Notifications", "التنبيهات والرسائل", "Notifications", Icons.Default.Notifications),
        ModuleItem("Meetings", "الاجتماعات", "Meetings", Icons.Default.VideoCall),
        ModuleItem("Library", "المكتبة", "Library", Icons.Default.LibraryBooks),
        ModuleItem("Settings", "الإعدادات", "Settings", Icons.Default.Settings)
    )
}
