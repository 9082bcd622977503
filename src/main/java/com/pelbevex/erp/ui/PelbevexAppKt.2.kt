/*
 * Turns a route key, a plain string, into one navigation call. The function first passes the key
 * to two access checks, and if either refuses it, raises the matching notice flag and stops. An
 * allowed key then goes through three tiers: an "Engine:" prefix test, a long table of exact keys,
 * and a second set of prefix rules. Anything still unmatched ends on a generic module screen.
 * Every branch hands the same state and navigationHandoff holders to navigate or navigatePrimary,
 * together with the chosen Screen. This function reads state.value only for the owner test and
 * writes nothing but the two notice flags.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState

// Maps a route key string to the matching screen, after the subscription and work checks pass.
fun openRouteKey(subscriptionBlockedNotice: MutableState<Boolean>, workBlockedNotice: MutableState<Boolean>, state: MutableState<AppState>, navigationHandoff: MutableState<Screen>, key: String) {
    // The subscription check runs first and sees the raw key with any prefix still on it, so
    // "Engine:" and other prefixed keys are judged by their full text, not by the part after the
    // colon. When a key fails both checks, only the subscription notice is raised, because the
    // function returns here before the work check is reached.
    if (!com.pelbevex.erp.feature.modules.routeAllowedBySubscription(key)) {
        // The flag is only ever set to true here, and nothing in this function clears it, so
        // whatever shows the notice must reset it. Setting it while it is already true leaves the
        // value as it was.
        subscriptionBlockedNotice.value = true
        // Returning here means neither navigate nor navigatePrimary is called, so the current
        // screen and navigationHandoff stay exactly as they were before the key arrived.
        return
    }
    // The work check is reached only for keys the subscription check accepted. It also receives
    // the full, unstripped key, so any prefixed route is judged under its complete text.
    if (!com.pelbevex.erp.feature.modules.routeAllowedByWork(key)) {
        // This flag is kept apart from the subscription flag, so the caller can tell the two
        // refusals apart. Like that flag, it is only set here and never reset.
        workBlockedNotice.value = true
        // Stops before any screen is chosen, matching the subscription refusal above, so a refused
        // key never changes navigation state.
        return
    }

    // Engine keys are tested before the exact-key table because their suffix is open-ended and
    // could not be listed there. The test is case-sensitive and needs the colon, so keys such as
    // "Engines" or "EngineHealth" fall through to the table instead. For example, "Engine:Stock"
    // opens Screen.EngineOpen("Stock").
    if (key.startsWith("Engine:")) {
        // removePrefix strips exactly one leading "Engine:", so the id is everything after it,
        // later colons included. "Engine:a:b" passes "a:b", and a bare "Engine:" passes an empty
        // id.
        navigate(state, navigationHandoff, Screen.EngineOpen(key.removePrefix("Engine:")))
        // The return skips the table below. Without it, the same key would match no exact entry
        // and no later prefix, reach the final fallback, and navigate a second time, to
        // Screen.Module.
        return
    }

    // Exact, case-sensitive string equality picks the branch. Several keys share one target:
    // "Engines" and "EngineHealth" both open Screen.Engines, "AccountingChart" and
    // "AccountingExisting" both open the Chart page, "InventoryCategories" and
    // "InventoryStoreCategories" both open StoreCategories, and "HrMeetings" opens the general
    // Meetings screen. Page names are not always derived from the key ("HrBiometricDevices" gives
    // "Devices", "InvoiceTemplates" gives "Sales"), so read the table rather than infer a name.
    // Only "Inventory" and "Profile" use navigatePrimary, and only "Home" passes root = true.
    when (key) {
        "Dashboard" -> navigate(state, navigationHandoff, Screen.Dashboard)
        "Home" -> navigate(state, navigationHandoff, Screen.Home, root = true)
        "Decisions" -> navigate(state, navigationHandoff, Screen.ModuleHub("Decisions"))
        // Decision tools open with the key minus its "Dec" prefix.
        "DecAssign" -> navigate(state, navigationHandoff, Screen.Decisions("Assign"))
        "DecLp" -> navigate(state, navigationHandoff, Screen.Decisions("Lp"))
        "DecSimulation" -> navigate(state, navigationHandoff, Screen.Decisions("Simulation"))
        "DecProject" -> navigate(state, navigationHandoff, Screen.Decisions("Project"))
        "DecTransport" -> navigate(state, navigationHandoff, Screen.Decisions("Transport"))
        "DecBayes" -> navigate(state, navigationHandoff, Screen.Decisions("Bayes"))
        "DecForecast" -> navigate(state, navigationHandoff, Screen.Decisions("Forecast"))
        "DecQueue" -> navigate(state, navigationHandoff, Screen.Decisions("Queue"))
        "DecMarkov" -> navigate(state, navigationHandoff, Screen.Decisions("Markov"))
        "DecInventory" -> navigate(state, navigationHandoff, Screen.Decisions("Inventory"))
        "DecMatrix" -> navigate(state, navigationHandoff, Screen.Decisions("Matrix"))
        "DecGames" -> navigate(state, navigationHandoff, Screen.Decisions("Games"))
        "DecTopsis" -> navigate(state, navigationHandoff, Screen.Decisions("Topsis"))
        "DecAhp" -> navigate(state, navigationHandoff, Screen.Decisions("Ahp"))
        "DecTree" -> navigate(state, navigationHandoff, Screen.Decisions("Tree"))
        "DecOverview" -> navigate(state, navigationHandoff, Screen.Decisions("Overview"))
        "DecCases" -> navigate(state, navigationHandoff, Screen.Decisions("Cases"))
        "DecLibrary" -> navigate(state, navigationHandoff, Screen.Decisions("Library"))
        "DecGuide" -> navigate(state, navigationHandoff, Screen.Decisions("Guide"))
        "Sustainability" -> navigate(state, navigationHandoff, Screen.ModuleHub("Sustainability"))
        "SusDashboard" -> navigate(state, navigationHandoff, Screen.Sustainability("Dashboard"))
        "SusCompliance" -> navigate(state, navigationHandoff, Screen.Sustainability("Compliance"))
        "SusSafety" -> navigate(state, navigationHandoff, Screen.Sustainability("Safety"))
        "SusResources" -> navigate(state, navigationHandoff, Screen.Sustainability("Resources"))
        "SusCarbon" -> navigate(state, navigationHandoff, Screen.Sustainability("Carbon"))
        "SusMateriality" -> navigate(state, navigationHandoff, Screen.Sustainability("Materiality"))
        "SusGovernance" -> navigate(state, navigationHandoff, Screen.Sustainability("Governance"))
        "RealEstate" -> navigate(state, navigationHandoff, Screen.ModuleHub("RealEstate"))
        "EstateDashboard" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Dashboard"))
        "EstateLands" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Lands"))
        "EstateBuildings" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Buildings"))
        "EstateUnits" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Units"))
        "EstateContracts" -> navigate(state, navigationHandoff, Screen.RealEstatePage("Contracts"))
        "Franchise", "OnlineStore", "Ideas", "Workforce",
        "Advisory", "AdministrativeTools", "Universities", "GeoCommerce",
        "Feasibility" -> navigate(state, navigationHandoff, Screen.ModuleHub(key))
        "Governance" -> navigate(state, navigationHandoff, Screen.ModuleHub("Governance"))
        "FinancialManagement" -> navigate(state, navigationHandoff, Screen.FinancialManagement())
        "Engines" -> navigate(state, navigationHandoff, Screen.Engines)
        "EngineHealth" -> navigate(state, navigationHandoff, Screen.Engines)
        "Onboarding" -> navigate(state, navigationHandoff, Screen.Onboarding)
        "Trash" -> navigate(state, navigationHandoff, Screen.Trash)
        "LanguageInput" -> navigate(state, navigationHandoff, Screen.LanguageInput)
        "RealtimeVoice" -> navigate(state, navigationHandoff, Screen.RealtimeVoice)
        "SmartAssistant" -> navigate(state, navigationHandoff, Screen.Assistant)
        "CompanyMail" -> navigate(state, navigationHandoff, Screen.CompanyMail)
        "ContactCompany" -> navigate(state, navigationHandoff, Screen.ContactCompany)
        "SupportTickets" -> navigate(state, navigationHandoff, Screen.SupportTickets)
        "Courses" -> navigate(state, navigationHandoff, Screen.Courses)
        "Projects" -> navigate(state, navigationHandoff, Screen.Projects)
        "ESign" -> navigate(state, navigationHandoff, Screen.ESign)
        "ArchStudio" -> navigate(state, navigationHandoff, Screen.ArchStudio)
        "Meetings" -> navigate(state, navigationHandoff, Screen.Meetings)
        "MeetingAudio" -> navigate(state, navigationHandoff, Screen.MeetingAction("audio"))
        "MeetingVideo" -> navigate(state, navigationHandoff, Screen.MeetingAction("video"))
        "MeetingSchedule" -> navigate(state, navigationHandoff, Screen.MeetingAction("schedule"))
        "Templates" -> navigate(state, navigationHandoff, Screen.Templates())
        "PosTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Pos"))
        "InventoryTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Inventory"))
        "PurchaseTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Purchases"))
        "LabelTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Labels"))
        "TemplatesLibrary" -> navigate(state, navigationHandoff, Screen.Templates("Library"))
        "TemplatesDesigner" -> navigate(state, navigationHandoff, Screen.Templates("Designer"))
        "InvoiceTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Sales"))
        "FinanceTemplates" -> navigate(state, navigationHandoff, Screen.Templates("Finance"))
        "ExcelTemplates" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Templates"))
        "Excel" -> navigate(state, navigationHandoff, Screen.Spreadsheets())
        "ExcelWorkbooks" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Workbooks"))
        "ExcelImport" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Import"))
        "ExcelExport" -> navigate(state, navigationHandoff, Screen.Spreadsheets("Export"))
        "Medical" -> navigate(state, navigationHandoff, Screen.ModuleHub("Medical"))
        "MedDashboard" -> navigate(state, navigationHandoff, Screen.Medical("Dashboard"))
        "MedAfya" -> navigate(state, navigationHandoff, Screen.Medical("Afya"))
        "HumanResources" -> navigate(state, navigationHandoff, Screen.HumanResources)
        "HrAttendance" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Attendance"))
        "HrBranches" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Branches"))
        "HrDocuments" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Documents"))
        "HrLeaves" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Leaves"))
        "HrOrganization" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Organization"))
        "HrPayroll" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Payroll"))
        "HrPerformance" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Performance"))
        "HrReports" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Reports"))
        "HrRewards" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Rewards"))
        "HrLoans" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Loans"))
        "HrBiometricDevices" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Devices"))
        "HrEmployees" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("Employees"))
        "HrEmployeesApp" -> navigate(state, navigationHandoff, Screen.HumanResourcesPage("EmployeesApp"))
        "HrMeetings" -> navigate(state, navigationHandoff, Screen.Meetings)
        "MedRecords" -> navigate(state, navigationHandoff, Screen.Medical("Records"))
        "MedPatients" -> navigate(state, navigationHandoff, Screen.Medical("Patients"))
        "MedVisits" -> navigate(state, navigationHandoff, Screen.Medical("Visits"))
        "MedPharmacy" -> navigate(state, navigationHandoff, Screen.Medical("Pharmacy"))
        "MedLab" -> navigate(state, navigationHandoff, Screen.Medical("Lab"))
        "MedExams" -> navigate(state, navigationHandoff, Screen.Medical("Exams"))
        "MedEquipment" -> navigate(state, navigationHandoff, Screen.Medical("Equipment"))
        "MedInsurance" -> navigate(state, navigationHandoff, Screen.Medical("Insurance"))
        "MedProviders" -> navigate(state, navigationHandoff, Screen.Medical("Providers"))
        "MedCommunity" -> navigate(state, navigationHandoff, Screen.Medical("Community"))
        "MedOverview" -> navigate(state, navigationHandoff, Screen.Medical("Overview"))
        "MedGuide" -> navigate(state, navigationHandoff, Screen.Medical("Guide"))
        "GovPins" -> navigate(state, navigationHandoff, Screen.Governance("Pins"))
        "GovCountries" -> navigate(state, navigationHandoff, Screen.Governance("Countries"))
        "Marketing" -> navigate(state, navigationHandoff, Screen.ModuleHub("Marketing"))
        "MarketingStrategy" -> navigate(state, navigationHandoff, Screen.Marketing("Strategy"))
        "MarketingMix" -> navigate(state, navigationHandoff, Screen.Marketing("Mix"))
        "MarketingDigital" -> navigate(state, navigationHandoff, Screen.Marketing("Digital"))
        "CustomerGroups" -> navigate(state, navigationHandoff, Screen.CustomerGroups)
        "MarketingCrm" -> navigate(state, navigationHandoff, Screen.Marketing("Crm"))
        "Notifications" -> navigate(state, navigationHandoff, Screen.Notifications)
        "Trade" -> navigate(state, navigationHandoff, Screen.ModuleHub("Trade"))
        "OnlineStoreSettings" -> navigate(state, navigationHandoff, Screen.OnlineStoreSettings)
        "StoreDashboard" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Dashboard"))
        "StoreOrders" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Orders"))
        "StoreCustomers" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Customers"))
        "StoreCoupons" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Coupons"))
        "StoreDeals" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Deals"))
        "StoreReturns" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Returns"))
        "StoreReviews" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Reviews"))
        "StoreQuestions" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Questions"))
        "StoreMessages" -> navigate(state, navigationHandoff, Screen.StoreAdminPage("Messages"))
        "Barcodes" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Barcodes"))
        "About" -> navigate(state, navigationHandoff, Screen.About)
        "LiveTalk" -> navigate(state, navigationHandoff, Screen.LiveTalk)
        "Parity" -> navigate(state, navigationHandoff, Screen.Parity)
        "OwnerApprovals" -> {
            // System owners see the approvals page; everyone else lands on the subscription page.
            val owner = state.value.user?.isSystemOwner == true
            // The owner test reads state.value at the moment of the call. Because of the ?. call
            // followed by == true, a missing user or a null flag both count as not owner. The
            // access checks above ran against "OwnerApprovals", so a non-owner reaches the same
            // PlatformCenter("Subscription") page that the "Subscription" key opens, but under
            // this key's permissions.
            navigate(state, navigationHandoff,
                Screen.PlatformCenter(if (owner) "Approvals" else "Subscription"))
        }
        "Products" -> navigate(state, navigationHandoff, Screen.Products)
        "Transport" -> navigate(state, navigationHandoff, Screen.Transport)
        "Subscription" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Subscription"))
        "Transactions" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Transactions"))
        "Messages" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Messages"))
        "AutoMessaging" -> navigate(state, navigationHandoff, Screen.AutoMessaging)
        "Connectors" -> navigate(state, navigationHandoff, Screen.Connectors)
        "AppDownloads" -> navigate(state, navigationHandoff, Screen.PlatformCenter("Downloads"))
        "Inventory" -> navigatePrimary(state, navigationHandoff, Screen.Inventory)
        "Warehouses" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Warehouses"))
        "StockReceipts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Receipts"))
        "StockIssues" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Issues"))
        "StockTransfers" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Transfers"))
        "InventoryCounts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Counts"))
        "InventoryCategories" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("StoreCategories"))
        "InventoryStoreCategories" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("StoreCategories"))
        "InventoryUnits" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Units"))
        "InventoryBrands" -> navigate(state, navigationHandoff, Screen.InventoryBrands)
        "InventoryHoldingCosts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("HoldingCosts"))
        "InventoryAccountingLink" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Link"))
        "InventoryAccountingSettings" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("AccountingSettings"))
        "PosShifts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Shifts"))
        "SalesReturns" -> navigate(state, navigationHandoff, Screen.SalesReturns)
        "ProductSales" -> navigate(state, navigationHandoff, Screen.ProductSales)
        "SalesReport" -> navigate(state, navigationHandoff, Screen.SalesReport)
        "Imports" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Imports"))
        "DesignPrints" -> navigate(state, navigationHandoff, Screen.DesignPrints)
        "DesignPrintOrders" -> navigate(state, navigationHandoff, Screen.DesignPrintOrders)
        "DesignCanvas" -> navigate(state, navigationHandoff, Screen.DesignCanvas)
        "DesignBrand" -> navigate(state, navigationHandoff, Screen.DesignBrand)
        "DesignPhotos" -> navigate(state, navigationHandoff, Screen.DesignPhotos)
        "DesignBuildings" -> navigate(state, navigationHandoff, Screen.DesignBuildings)
        "DesignFromData" -> navigate(state, navigationHandoff, Screen.DesignFromData)
        "DesignProfiles" -> navigate(state, navigationHandoff, Screen.DesignProfiles)
        "Design" -> navigate(state, navigationHandoff, Screen.ModuleHub("Design"))
        "Customers" -> navigate(state, navigationHandoff, Screen.Customers)
        "CustomerGroupPrices" -> navigate(state, navigationHandoff, Screen.CustomerGroupPrices)
        "Suppliers" -> navigate(state, navigationHandoff, Screen.Suppliers)
        "SupplierAnalysis" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Suppliers"))
        "Sales" -> navigate(state, navigationHandoff, Screen.Sales)
        "PointOfSale" -> navigate(state, navigationHandoff, Screen.PointOfSale)
        "CashierCustody" -> navigate(state, navigationHandoff, Screen.CashierCustody)
        "SalesInvoices" -> navigate(state, navigationHandoff, Screen.SalesInvoices)
        "CancelledSalesInvoices" -> navigate(state, navigationHandoff, Screen.CancelledSalesInvoices)
        "SmartPurchaseRecommendations" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Recommendations"))
        "SalesOrders" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("SalesOrders"))
        "SalesQuotations" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("SalesQuotations"))
        "Promotions" -> navigate(state, navigationHandoff, Screen.Promotions)
        "PosDiscountTax" -> navigate(state, navigationHandoff, Screen.PosPolicy)
        "PaymentDevices" -> navigate(state, navigationHandoff, Screen.PaymentDevices)
        "Purchases" -> navigate(state, navigationHandoff, Screen.Purchases)
        "PurchaseEntry" -> navigate(state, navigationHandoff, Screen.PurchaseEntry(true))
        "PurchaseCosts" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("PurchaseCosts"))
        "PurchaseExpenses" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Expenses"))
        "PurchaseReturns" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseReturns"))
        "PurchaseOrders" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseOrders"))
        "PurchaseRequisitions" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseRequisitions"))
        "PurchaseBudgets" -> navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseBudgets"))
        "PurchasePlanning" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Planning"))
        "QuantityAnalysis" -> navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Quantities"))
        "ItemRequests" -> navigate(state, navigationHandoff, Screen.ItemRequests)
        "Printers" -> navigate(state, navigationHandoff, Screen.Printers)
        "Manufacturing" -> navigate(state, navigationHandoff, Screen.Manufacturing)
        "FactoryProducts" -> navigate(state, navigationHandoff, Screen.Factory("Products"))
        "FactoryOrders" -> navigate(state, navigationHandoff, Screen.Factory("Orders"))
        "FactoryQuality" -> navigate(state, navigationHandoff, Screen.Factory("Quality"))
        "FactoryResources" -> navigate(state, navigationHandoff, Screen.Factory("Resources"))
        "FactoryFloor" -> navigate(state, navigationHandoff, Screen.Factory("Floor"))
        "FactoryTrace" -> navigate(state, navigationHandoff, Screen.Factory("Trace"))
        "MfgOrders" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Orders"))
        "MfgBom" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Bom"))
        "MfgCosts" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Costs"))
        "MfgReports" -> navigate(state, navigationHandoff, Screen.ManufacturingPage("Reports"))
        "Accounting" -> navigate(state, navigationHandoff, Screen.Accounting)
        "AccountingChart" -> navigate(state, navigationHandoff, Screen.AccountingPage("Chart"))
        "AccountingExisting" -> navigate(state, navigationHandoff, Screen.AccountingPage("Chart"))
        "AccountingJournals" -> navigate(state, navigationHandoff, Screen.AccountingPage("Journals"))
        "AccountingVouchers" -> navigate(state, navigationHandoff, Screen.AccountingPage("Vouchers"))
        "AccountingLedger" -> navigate(state, navigationHandoff, Screen.AccountingPage("Ledger"))
        "AccountingTrial" -> navigate(state, navigationHandoff, Screen.AccountingPage("Trial"))
        "AccountingIncome" -> navigate(state, navigationHandoff, Screen.AccountingPage("Income"))
        "AccountingPosition" -> navigate(state, navigationHandoff, Screen.AccountingPage("Position"))
        "AccountingEquity" -> navigate(state, navigationHandoff, Screen.AccountingPage("Equity"))
        "AccountingCashFlow" -> navigate(state, navigationHandoff, Screen.AccountingPage("CashFlow"))
        "AccountingNotes" -> navigate(state, navigationHandoff, Screen.AccountingPage("Notes"))
        "AccountingReceipt" -> navigate(state, navigationHandoff, Screen.AccountingPage("Receipt"))
        "AccountingPayment" -> navigate(state, navigationHandoff, Screen.AccountingPage("Payment"))
        "AccountingCostCenters" -> navigate(state, navigationHandoff, Screen.AccountingPage("CostCenters"))
        "Users" -> navigate(state, navigationHandoff, Screen.UserAccess)
        "Reports" -> navigate(state, navigationHandoff, Screen.Reports)
        "Settings" -> navigate(state, navigationHandoff, Screen.Settings)
        "AppLock" -> navigate(state, navigationHandoff, Screen.AppLockSettings)
        "Profile" -> navigatePrimary(state, navigationHandoff, Screen.Profile)
        "AdminToolsHome" -> navigate(state, navigationHandoff, Screen.AdministrativeTools())
        // Keys outside the fixed list are resolved by their prefix, falling back to a generic module screen.
        else -> when {
            // Prefix rules run only after every exact key has missed, and they are tried in this
            // order. No prefix here begins another, so at most one can match.
            // "FinancialPage:Budget" opens Screen.FinancialManagement("Budget"), the same screen
            // the exact "FinancialManagement" key opens with no argument.
            key.startsWith("FinancialPage:") ->
                navigate(state, navigationHandoff, Screen.FinancialManagement(key.removePrefix("FinancialPage:")))
            // Unlike most prefixes, this one is rewritten rather than dropped. "GovCountry:X"
            // becomes Screen.Governance("Country:X"), so the Governance screen receives a
            // "Country:" form alongside the plain page names "Pins" and "Countries" from the exact
            // table.
            key.startsWith("GovCountry:") ->
                navigate(state, navigationHandoff, Screen.Governance("Country:${key.removePrefix("GovCountry:")}"))
            // Rewritten the same way: "DecLesson:X" becomes Screen.Decisions("Lesson:X"). It
            // shares the Decisions screen with the tool names produced by the "Dec" keys above,
            // told apart by the "Lesson:" part.
            key.startsWith("DecLesson:") ->
                navigate(state, navigationHandoff, Screen.Decisions("Lesson:${key.removePrefix("DecLesson:")}"))
            // The colon matters here. The bare "Trade" key was matched earlier and opens
            // ModuleHub("Trade"), while "Trade:X" opens Screen.TradeMarket("X") with the suffix
            // alone.
            key.startsWith("Trade:") ->
                navigate(state, navigationHandoff, Screen.TradeMarket(key.removePrefix("Trade:")))
            // "Platform:X" opens Screen.GlobalPlatform("X"), which is reached only through this
            // prefix. The exact "Subscription", "Transactions", "Messages" and "AppDownloads" keys
            // open PlatformCenter instead.
            key.startsWith("Platform:") ->
                navigate(state, navigationHandoff, Screen.GlobalPlatform(key.removePrefix("Platform:")))
            // "DesignSection:X" opens Screen.DesignSection("X"). This route is separate from the
            // fixed Design screens and from the "Design" hub listed in the table.
            key.startsWith("DesignSection:") ->
                navigate(state, navigationHandoff, Screen.DesignSection(key.removePrefix("DesignSection:")))
            // Pairs with the exact "AdminToolsHome" key, which calls Screen.AdministrativeTools()
            // with no argument, while "AdminTool:X" passes "X". "AdminToolsHome" can never land
            // here, since it has no colon and was matched earlier. A key that matches nothing at
            // all, including a misspelled one, still navigates, to Screen.Module with the full
            // key, so a typo shows as a generic module rather than an error.
            key.startsWith("AdminTool:") ->
                navigate(state, navigationHandoff, Screen.AdministrativeTools(key.removePrefix("AdminTool:")))
            else -> navigate(state, navigationHandoff, Screen.Module(key))
        }
    }
}
