/*
 * The actions of each section: the route keys (those openRouteKey knows) that a section's page and
 * hub list. The same table tells the subscription and work-profile checks which routes belong to
 * a section. The global platforms list their own pages; a section without a table has one action,
 * its own route.
 */
package com.pelbevex.erp.feature.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Factory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.HomeWork
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.HomeRepairService
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelbevex.erp.domain.ModuleCatalog
import com.pelbevex.erp.feature.platforms.globalPlatform
import com.pelbevex.erp.feature.platforms.trade.TradeTab

/** Routes of one section, all with one icon: pairs of route key and title. */
private fun actions(icon: ImageVector, vararg routes: Pair<String, String>): List<HubAction> =
    routes.map { (route, title) -> HubAction(title, "", route, icon) }

/**
 * Built on first access and reused after that, so every call returns the same list instances. Keys
 * are section keys and each value is the ordered list that section's page and hub show. A route
 * may sit under more than one section: "Promotions" is in Sales and Marketing, "ArchStudio" in
 * RealEstate and Design, and "Meetings" in Medical and Meetings. Any check that maps a route back
 * to its section can therefore match more than one section. Some lists start with the section's
 * own key, such as Sales and Purchases, while others, such as Marketing and Decisions, do not.
 */
private val hubTable: Map<String, List<HubAction>> by lazy {
    // The map keeps insertion order, and no section key repeats. Through actions, every entry gets
    // an empty subtitle and its section's one icon, so a new route added to a section needs only a
    // key and an Arabic title. Its key must also be one openRouteKey can open.
    mapOf(
        "Sales" to actions(
            Icons.Default.ShoppingCart,
            "Sales" to "لوحة المبيعات", "PointOfSale" to "نقطة البيع", "SalesInvoices" to "فواتير المبيعات",
            "SalesQuotations" to "عروض الأسعار", "SalesOrders" to "أوامر البيع", "SalesReturns" to "مرتجعات المبيعات",
            "ProductSales" to "مبيعات الأصناف", "SalesReport" to "تقرير المبيعات", "CancelledSalesInvoices" to "الفواتير الملغاة",
            "CashierCustody" to "عهدة الكاشير", "Customers" to "العملاء", "CustomerGroupPrices" to "أسعار فئات العملاء",
            "Promotions" to "العروض", "PosShifts" to "ورديات نقطة البيع", "PosDiscountTax" to "الخصم والضريبة",
            "PaymentDevices" to "أجهزة الدفع",
        ),
        "Purchases" to actions(
            Icons.Default.ReceiptLong,
            "Purchases" to "لوحة المشتريات", "PurchaseEntry" to "فاتورة شراء", "PurchaseOrders" to "أوامر الشراء",
            "PurchaseRequisitions" to "طلبات الشراء", "PurchaseReturns" to "مرتجعات المشتريات", "PurchaseBudgets" to "موازنات الشراء",
            "PurchaseCosts" to "تكاليف الشراء", "PurchaseExpenses" to "مصاريف الشراء", "PurchasePlanning" to "تخطيط المشتريات",
            "SmartPurchaseRecommendations" to "توصيات الشراء الذكية", "QuantityAnalysis" to "تحليل الكميات",
            "Suppliers" to "الموردون", "SupplierAnalysis" to "تحليل الموردين", "ItemRequests" to "طلبات الأصناف", "Imports" to "الاستيراد",
        ),
        "Inventory" to actions(
            Icons.Default.Inventory2,
            "Inventory" to "لوحة المخزون", "Products" to "الأصناف", "Warehouses" to "المستودعات", "StockReceipts" to "سندات الاستلام",
            "StockIssues" to "سندات الصرف", "StockTransfers" to "التحويلات المخزنية", "InventoryCounts" to "الجرد",
            "InventoryCategories" to "التصنيفات", "InventoryUnits" to "الوحدات", "InventoryBrands" to "العلامات التجارية",
            "InventoryHoldingCosts" to "تكاليف الاحتفاظ", "InventoryAccountingLink" to "الربط المحاسبي",
            "InventoryAccountingSettings" to "إعدادات محاسبة المخزون", "Barcodes" to "الباركود",
        ),
        "Accounting" to actions(
            Icons.Default.Calculate,
            "Accounting" to "لوحة المحاسبة", "AccountingChart" to "دليل الحسابات", "AccountingJournals" to "القيود اليومية",
            "AccountingVouchers" to "السندات", "AccountingReceipt" to "سند قبض", "AccountingPayment" to "سند صرف",
            "AccountingLedger" to "دفتر الأستاذ", "AccountingTrial" to "ميزان المراجعة", "AccountingIncome" to "قائمة الدخل",
            "AccountingPosition" to "المركز المالي", "AccountingEquity" to "التغير في حقوق الملكية", "AccountingCashFlow" to "التدفقات النقدية",
            "AccountingNotes" to "الإيضاحات", "AccountingCostCenters" to "مراكز التكلفة",
        ),
        "HumanResources" to actions(
            Icons.Default.Badge,
            "HumanResources" to "لوحة الموارد البشرية", "HrEmployees" to "الموظفون", "HrAttendance" to "الحضور",
            "HrLeaves" to "الإجازات", "HrPayroll" to "الرواتب", "HrLoans" to "السلف", "HrRewards" to "المكافآت",
            "HrPerformance" to "تقييم الأداء", "HrDocuments" to "الوثائق", "HrOrganization" to "الهيكل التنظيمي",
            "HrBranches" to "الفروع", "HrBiometricDevices" to "أجهزة البصمة", "HrEmployeesApp" to "تطبيق الموظفين",
            "HrMeetings" to "الاجتماعات", "HrReports" to "تقارير الموارد البشرية",
        ),
        "Manufacturing" to actions(
            Icons.Default.Factory,
            "Manufacturing" to "لوحة التصنيع", "MfgOrders" to "أوامر الإنتاج", "MfgBom" to "قوائم المواد", "MfgCosts" to "تكاليف التصنيع",
            "MfgReports" to "تقارير التصنيع", "FactoryProducts" to "منتجات المصنع", "FactoryOrders" to "طلبيات المصنع",
            "FactoryQuality" to "الجودة", "FactoryResources" to "الموارد", "FactoryFloor" to "أرضية المصنع", "FactoryTrace" to "التتبع",
        ),
        "Marketing" to actions(
            Icons.Default.Campaign,
            "MarketingCrm" to "إدارة علاقات العملاء", "MarketingStrategy" to "الاستراتيجية", "MarketingMix" to "المزيج التسويقي",
            "MarketingDigital" to "التسويق الرقمي", "CustomerGroups" to "فئات العملاء", "Promotions" to "العروض",
        ),
        "Decisions" to actions(
            Icons.Default.Psychology,
            "DecOverview" to "نظرة عامة", "DecAssign" to "التخصيص", "DecLp" to "البرمجة الخطية", "DecSimulation" to "المحاكاة",
            "DecProject" to "جدولة المشروعات", "DecTransport" to "مسائل النقل", "DecBayes" to "تحليل بايز", "DecForecast" to "التنبؤ",
            "DecQueue" to "صفوف الانتظار", "DecMarkov" to "سلاسل ماركوف", "DecInventory" to "نماذج المخزون", "DecMatrix" to "مصفوفة القرار",
            "DecGames" to "نظرية الألعاب", "DecTopsis" to "TOPSIS", "DecAhp" to "التحليل الهرمي AHP", "DecTree" to "شجرة القرار",
            "DecCases" to "الحالات", "DecLibrary" to "المكتبة", "DecGuide" to "الدليل",
        ),
        "Sustainability" to actions(
            Icons.Default.Eco,
            "SusDashboard" to "لوحة الاستدامة", "SusCompliance" to "الامتثال", "SusSafety" to "السلامة", "SusResources" to "الموارد",
            "SusCarbon" to "الكربون", "SusMateriality" to "الأهمية النسبية", "SusGovernance" to "الحوكمة",
        ),
        "RealEstate" to actions(
            Icons.Default.HomeWork,
            "EstateDashboard" to "لوحة العقارات", "EstateLands" to "الأراضي", "EstateBuildings" to "المباني", "EstateUnits" to "الوحدات",
            "EstateContracts" to "العقود", "ArchStudio" to "الاستوديو المعماري",
        ),
        "Governance" to actions(Icons.Default.Public, "GovCountries" to "الدول", "GovPins" to "المثبّتة"),
        "Design" to actions(
            Icons.Default.Palette,
            "DesignPrints" to "تصاميم الطباعة", "DesignPrintOrders" to "طلبات الطباعة", "DesignCanvas" to "محرر التصميم",
            "DesignBrand" to "هوية العلامة", "DesignPhotos" to "استوديو الصور", "DesignBuildings" to "استوديو المباني",
            "DesignFromData" to "تصاميم من البيانات", "DesignProfiles" to "ملفات الشركة", "ArchStudio" to "الاستوديو المعماري",
        ),
        "OnlineStore" to actions(
            Icons.Default.Storefront,
            "StoreDashboard" to "لوحة المتجر", "StoreOrders" to "الطلبات", "StoreCustomers" to "العملاء", "StoreCoupons" to "القسائم",
            "StoreDeals" to "العروض", "StoreReturns" to "المرتجعات", "StoreReviews" to "التقييمات", "StoreQuestions" to "الأسئلة",
            "StoreMessages" to "الرسائل", "OnlineStoreSettings" to "إعدادات المتجر",
        ),
        "Medical" to actions(
            Icons.Default.MedicalServices,
            "MedDashboard" to "لوحة الطب", "MedPatients" to "المرضى", "MedVisits" to "الزيارات", "MedRecords" to "السجلات",
            "MedPharmacy" to "الصيدلية", "MedLab" to "المختبر", "MedExams" to "الفحوص", "MedEquipment" to "الأجهزة",
            "MedInsurance" to "التأمين", "MedProviders" to "مقدمو الخدمة", "MedCommunity" to "المجتمع", "MedAfya" to "عافية",
            "MedOverview" to "نظرة عامة", "MedGuide" to "الدليل", "Meetings" to "الاجتماعات",
        ),
        "Templates" to actions(
            Icons.Default.Description,
            "TemplatesLibrary" to "مكتبة القوالب", "TemplatesDesigner" to "مصمم القوالب", "InvoiceTemplates" to "قوالب الفواتير",
            "PosTemplates" to "قوالب نقطة البيع", "InventoryTemplates" to "قوالب المخزون", "PurchaseTemplates" to "قوالب المشتريات",
            "LabelTemplates" to "قوالب الملصقات", "FinanceTemplates" to "القوالب المالية", "ExcelTemplates" to "قوالب الجداول",
        ),
        "Excel" to actions(Icons.Default.TableChart, "ExcelWorkbooks" to "المصنفات", "ExcelImport" to "الاستيراد", "ExcelExport" to "التصدير"),
        "Meetings" to actions(
            Icons.Default.VideoCall,
            "Meetings" to "الاجتماعات", "MeetingAudio" to "اجتماع صوتي", "MeetingVideo" to "اجتماع مرئي", "MeetingSchedule" to "جدولة اجتماع",
        ),
        "Notifications" to actions(Icons.Default.Notifications, "Notifications" to "التنبيهات", "AutoMessaging" to "الرسائل التلقائية", "AutomationTasks" to "المهام الآلية"),
        "SmartAssistant" to actions(Icons.Default.AutoFixHigh, "SmartAssistant" to "المساعد الذكي", "RealtimeVoice" to "المحادثة الصوتية", "LiveTalk" to "التحدث المباشر"),
        "AdministrativeTools" to actions(Icons.Default.HomeRepairService, "AdminToolsHome" to "الأدوات الإدارية"),
        "Reports" to actions(Icons.Default.Assessment, "Reports" to "التقارير", "Dashboard" to "المؤشرات"),
    )
}

/**
 * The actions of section [key]: its table above, else the pages of a global platform (the Trade hub
 * opens the trade market first), else the section's own route when the catalogue or the sections know it.
 */
internal fun hubActions(key: String): List<HubAction> {
    // The table is checked first, so a key listed here never reaches the platform, catalogue or
    // section lookups below, even if those also know it. The stored list itself is returned, not a
    // copy.
    hubTable[key]?.let { return it }
    // Only a non-null result from globalPlatform takes this branch. Each platform page becomes an
    // action with the page's own title, subtitle and icon, and a route made by prefixing
    // "Platform:" to the page key. For example, a page keyed "Orders" opens the route
    // "Platform:Orders".
    globalPlatform(key)?.let { platform ->
        val pages = platform.pages.map { HubAction(it.title, it.subtitle, "Platform:" + it.key, it.icon) }
        // The trade-market action is built for every platform that reaches here, but it is used
        // only for the "Trade" key. Its route joins "Trade:" with the name of TradeTab.Home. Its
        // title, subtitle and icon come from that tab, not from a platform page.
        val market = TradeTab.Home.let { HubAction(it.title, it.subtitle, "Trade:" + it.name, it.icon) }
        // For "Trade" the market action is placed ahead of the pages, so the list holds one more
        // item than the platform has pages. Every other platform gets exactly its pages, in the
        // platform's order.
        return if (key == "Trade") listOf(market) + pages else pages
    }
    // This is reached only when neither the table nor a global platform knows the key. If several
    // catalogue modules share the key, firstOrNull picks the first one in ModuleCatalog.all order.
    val module = ModuleCatalog.all.firstOrNull { it.key == key }
    // A catalogue module yields a single action: its Arabic name as the title, an empty subtitle,
    // and the section key itself as the route. Opening it lands on the section's own page.
    if (module != null) return listOf(HubAction(module.ar, "", key, module.icon))
    // This is the last resort. Entries from all section groups are flattened in group order, and
    // the first matching key wins. A key found nowhere returns an empty list, so callers must
    // handle a section with no actions.
    val entry = sectionGroups.flatMap { it.entries }.firstOrNull { it.key == key } ?: return emptyList()
    // As with catalogue modules, the single action routes to the key itself and takes the entry's
    // title and icon with an empty subtitle.
    return listOf(HubAction(entry.title, "", key, entry.icon))
}
