/*
 * Defines every module section in one hard-coded table of five groups. Each entry pairs a key
 * string with an Arabic label, an icon and a colour. sectionGroups is the only entry point and
 * builds the whole table on each call. Before it is stored, each colour goes through tonedArgb,
 * which hands the raw ARGB literal to toned from the theme. Nothing is cached or shared, so
 * callers get fresh lists and the order of calls does not matter. Icons and colours repeat across
 * entries, while all the keys shown are distinct.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.Color
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.AutoGraph
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.DashboardCustomize
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HomeRepairService
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.QueryStats
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.ShoppingBasket
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Tune

import com.pelbevex.erp.ui.icons.PelbevexIcons
import com.pelbevex.erp.ui.theme.MedicalCrescentIcon
import com.pelbevex.erp.ui.theme.toned

/**
 * Private one-line wrapper that every entry below calls. The argument is a packed ARGB colour
 * written as a Long literal with 0xFF in the top byte, which is full opacity. For example,
 * 0xFF1D4ED8 splits into alpha FF, red 1D, green 4E and blue D8. The entry stores whatever Long
 * colour toned returns, unchanged. To retone every section at once, change toned or this wrapper, not the
 * 49 literals.
 */
private fun tonedArgb(argb: Long): Color = toned(argb)

/**
 * Returns the groups in list order: ERP with 12 entries, then groups of 8, 15, 11 and 3, for 49 in
 * all. Every SectionGroup call passes its title, its entry list and a third string that repeats
 * the title in each group. Most keys are single words. Engine entries use an "Engine:" prefix plus
 * a hyphenated name, but EngineHealth sits in that group without the prefix, so a check on the
 * prefix would miss it. The body is an expression, so each call reruns tonedArgb for all 49
 * colours and builds new lists.
 */
internal val sectionGroups: List<SectionGroup> get() = listOf(
    SectionGroup("ERP", listOf(
        SectionEntry("Accounting", "المحاسبة", Icons.Default.Calculate, tonedArgb(0xFF1D4ED8)),
        SectionEntry("FinancialManagement", "الإدارة المالية", Icons.Default.AccountBalance, tonedArgb(0xFF0F766E)),
        SectionEntry("Sales", "المبيعات", Icons.Default.ShoppingCart, tonedArgb(0xFF16A34A)),
        SectionEntry("Marketing", "التسويق", Icons.Default.Campaign, tonedArgb(0xFFDB2777)),
        SectionEntry("Purchases", "المشتريات", Icons.Default.ReceiptLong, tonedArgb(0xFFEA580C)),
        SectionEntry("Inventory", "المخزون", Icons.Default.Inventory2, tonedArgb(0xFF0E7490)),
        SectionEntry("Transport", "النقل والشحن", Icons.Default.DirectionsBus, tonedArgb(0xFF1F7AE0)),
        SectionEntry("Manufacturing", "التصنيع", Icons.Default.PrecisionManufacturing, tonedArgb(0xFF9333EA)),
        SectionEntry("HumanResources", "الموارد البشرية", Icons.Default.Badge, tonedArgb(0xFF7C3AED)),
        SectionEntry("OnlineStore", "المتجر الإلكتروني", Icons.Default.Storefront, tonedArgb(0xFFE11D48)),
        SectionEntry("SmartAssistant", "المساعد الذكي", Icons.Default.AutoFixHigh, tonedArgb(0xFF0891B2)),
        SectionEntry("Notifications", "التنبيهات والرسائل", Icons.Default.Notifications, tonedArgb(0xFFDC2626)),
    ), "ERP"),
    SectionGroup("الإضافات", listOf(
        SectionEntry("Sustainability", "الاستدامة والامتثال", Icons.Default.Eco, tonedArgb(0xFF65A30D)),
        SectionEntry("AdministrativeTools", "الأدوات الإدارية", Icons.Default.HomeRepairService, tonedArgb(0xFF0D9488)),
        SectionEntry("Excel", "جداول", PelbevexIcons.Sheets, tonedArgb(0xFF15803D)),
        SectionEntry("ESign", "التوقيع الإلكتروني", Icons.Default.Draw, tonedArgb(0xFFEA580C)),
        SectionEntry("Decisions", "استراتيجية القرارات", Icons.Default.Psychology, tonedArgb(0xFF4338CA)),
        SectionEntry("Templates", "القوالب", Icons.Default.DashboardCustomize, tonedArgb(0xFFCA8A04)),
        SectionEntry("Printers", "الطابعات", Icons.Default.Print, tonedArgb(0xFF0F766E)),
        SectionEntry("Library", "المكتبة", Icons.Default.LibraryBooks, tonedArgb(0xFF92400E)),
    ), "الإضافات"),
    SectionGroup("المحركات", listOf(
        SectionEntry("EngineHealth", "صحة الأعمال", Icons.Default.MonitorHeart, tonedArgb(0xFF0F766E)),
        SectionEntry("Engine:early-warning", "الإنذار المبكر", Icons.Default.NotificationsActive, tonedArgb(0xFFDC2626)),
        SectionEntry("Engine:financial-intelligence", "الذكاء المالي", Icons.Default.AccountBalance, tonedArgb(0xFF1D4ED8)),
        SectionEntry("Engine:risk-intelligence", "ذكاء المخاطر والرقابة", Icons.Default.Shield, tonedArgb(0xFFB42318)),
        SectionEntry("Engine:global-compliance", "الامتثال العالمي", Icons.Default.Gavel, tonedArgb(0xFF7C3AED)),
        SectionEntry("Engine:data-governance", "حوكمة البيانات", Icons.Default.Storage, tonedArgb(0xFF475569)),
        SectionEntry("Engine:supply-chain-intelligence", "ذكاء سلسلة الإمداد", Icons.Default.LocalShipping, tonedArgb(0xFF0E7490)),
        SectionEntry("Engine:process-intelligence", "ذكاء العمليات", Icons.Default.AccountTree, tonedArgb(0xFF0369A1)),
        SectionEntry("Engine:predictive-intelligence", "الذكاء التنبؤي", Icons.Default.Timeline, tonedArgb(0xFF4338CA)),
        SectionEntry("Engine:simulation-engine", "محاكاة ماذا لو", Icons.Default.Tune, tonedArgb(0xFFCA8A04)),
        SectionEntry("Engine:decision-intelligence", "ذكاء القرار", Icons.Default.Lightbulb, tonedArgb(0xFFD97706)),
        SectionEntry("Engine:optimization-engine", "محرك التحسين", Icons.Default.AutoGraph, tonedArgb(0xFF0F766E)),
        SectionEntry("Engine:basket-intelligence", "ذكاء السلة والبيع المتقاطع", Icons.Default.ShoppingBasket, tonedArgb(0xFFDB2777)),
        SectionEntry("Engine:enterprise-intelligence", "ذكاء المؤسسة", Icons.Default.Business, tonedArgb(0xFF334155)),
        SectionEntry("Engine:sustainability-intelligence", "ذكاء الاستدامة", Icons.Default.Eco, tonedArgb(0xFF15803D)),
    ), "المحركات"),
    SectionGroup("المنصات", listOf(
        SectionEntry("Advisory", "الاستشارات", Icons.Default.Public, tonedArgb(0xFF0D9488)),
        SectionEntry("Trade", "خدمات لوجستية", Icons.Default.LocalShipping, tonedArgb(0xFF0369A1)),
        SectionEntry("Feasibility", "دراسات جدوى", Icons.Default.QueryStats, tonedArgb(0xFF4338CA)),
        SectionEntry("Franchise", "الامتياز التجاري", Icons.Default.Storefront, tonedArgb(0xFFC2410C)),
        SectionEntry("Universities", "جامعات وطلاب", Icons.Default.School, tonedArgb(0xFF7C3AED)),
        SectionEntry("Workforce", "وظائف وكفاءات", Icons.Default.Groups, tonedArgb(0xFF16A34A)),
        SectionEntry("Ideas", "فكرة وابتكار", Icons.Default.Lightbulb, tonedArgb(0xFFD97706)),
        SectionEntry("GeoCommerce", "مواقع وعقارات تجارية", Icons.Default.Place, tonedArgb(0xFFE11D48)),
        SectionEntry("Medical", "الطب", MedicalCrescentIcon, tonedArgb(0xFFDC2626)),
        SectionEntry("Governance", "الحوكمة", Icons.Default.AccountBalance, tonedArgb(0xFF0E7490)),
        SectionEntry("Courses", "كورسات", Icons.Default.OndemandVideo, tonedArgb(0xFFDC2626)),
    ), "المنصات"),
    SectionGroup("المشاريع", listOf(
        SectionEntry("Projects", "المشروعات", Icons.Default.Assignment, tonedArgb(0xFF0284C7)),
        SectionEntry("RealEstate", "هندسة العقارات", Icons.Default.HomeWork, tonedArgb(0xFF0F766E)),
        SectionEntry("Design", "التصاميم", Icons.Default.Palette, tonedArgb(0xFFC026D3)),
    ), "المشاريع"),
)
