/*
 * Each private helper builds one fixed Screen destination, forwarding the page string where it
 * takes one, and hands it to navigate along with the shared current-screen state and the nullable
 * handoff state. Several helpers produce the same destination, so callers can use whichever name
 * fits. Two extension functions then classify any Screen: usesNavigationHandoff decides whether it
 * is routed through the handoff, and navigationSkeletonPreset picks the loading layout. Both are
 * plain `when` lookups with a catch-all else, so a screen that isn't listed gets the default
 * result.
 */
package com.pelbevex.erp.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset

private fun navigateToConnectors(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Connectors)
}

private fun navigateToSuppliers(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Suppliers)
}

private fun navigateToProducts(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

/**
 * The argument travels inside the Screen value; navigationSkeletonPreset matches
 * CommercialDocuments with `is`, so any argument, "PurchaseRequisitions" included, gets the TABLE
 * preset.
 */
private fun navigateToPurchaseRequisitions(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.CommercialDocuments("PurchaseRequisitions"))
}

/**
 * Same class as navigateToInventoryCounts with a different argument; both resolve to the TABLE
 * preset because the match ignores the argument.
 */
private fun navigateToSupplierInventoryOps(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Suppliers"))
}

private fun navigateToPurchaseEntry(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    // PurchaseEntry appears in neither `when`, so it goes through the handoff and falls to the
    // LIST skeleton.
    navigate(state, navigationHandoff, Screen.PurchaseEntry(true))
}

/**
 * Produces exactly the Screen.Suppliers value that navigateToSuppliers produces.
 */
private fun navigateToSuppliersList(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Suppliers)
}

private fun navigateToProductsList(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun navigateToPurchases(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Purchases)
}

private fun navigateToProductsPage(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.Products)
}

private fun navigateToInventoryCounts(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.SupplyInventoryOps("Counts"))
}

/**
 * ModuleHub isn't listed in navigationSkeletonPreset, so this destination shows the LIST skeleton.
 */
private fun navigateToOnlineStore(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.ModuleHub("OnlineStore"))
}

private fun navigateToFinancialManagement(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.FinancialManagement())
}

private fun navigateToFinancialManagementPage(state: MutableState<Screen>, navigationHandoff: MutableState<String?>) {
    navigate(state, navigationHandoff, Screen.FinancialManagement())
}

/**
 * The caller's string is passed unchanged as the page argument; HumanResourcesPage and
 * ManufacturingPage both fall to the LIST skeleton.
 */
private fun navigateToHumanResources(state: MutableState<Screen>, navigationHandoff: MutableState<String?>, it: String) {
    navigate(state, navigationHandoff, Screen.HumanResourcesPage(it))
}

private fun navigateToHumanResourcesPage(state: MutableState<Screen>, navigationHandoff: MutableState<String?>, it: String) {
    navigate(state, navigationHandoff, Screen.HumanResourcesPage(it))
}

private fun navigateToManufacturing(state: MutableState<Screen>, navigationHandoff: MutableState<String?>, it: String) {
    navigate(state, navigationHandoff, Screen.ManufacturingPage(it))
}

private fun navigateToManufacturingPage(state: MutableState<Screen>, navigationHandoff: MutableState<String?>, it: String) {
    navigate(state, navigationHandoff, Screen.ManufacturingPage(it))
}

// Entry and top-level screens are shown directly; every other screen goes through the navigation handoff.
private fun Screen.usesNavigationHandoff(): Boolean = when (this) {
    // These singleton screens are matched by equality; no parameterized screen is listed, so every
    // helper above yields a destination that returns true.
    Screen.Splash,
    Screen.Onboarding,
    Screen.Login,
    Screen.InitialSetup,
    Screen.Home,
    Screen.Modules,
    Screen.Inventory,
    Screen.Profile,
    Screen.CompanyApps -> false

    else -> true
}

// Loading skeleton shown while navigating to a screen; screens not listed fall back to a list layout.
private fun Screen.navigationSkeletonPreset(): PelbevexSkeletonPreset = when (this) {
    // Branches are checked top to bottom and the first match wins, so Home gets DASHBOARD, and
    // FinancialManagement gets it whatever its arguments.
    Screen.Dashboard,
    Screen.Home,
    Screen.Reports,
    is Screen.FinancialManagement -> PelbevexSkeletonPreset.DASHBOARD

    // Inventory skips the handoff yet still has a preset, GRID, for whenever this function is
    // called on it.
    Screen.Modules,
    Screen.Products,
    Screen.Inventory,
    Screen.PointOfSale -> PelbevexSkeletonPreset.GRID

    // The `is` entries cover every instance of those classes, so a screen built with any argument
    // lands here.
    Screen.SalesInvoices,
    Screen.SalesReport,
    Screen.ProductSales,
    Screen.CancelledSalesInvoices,
    Screen.Promotions,
    is Screen.Marketing,
    is Screen.Factory,
    is Screen.Sustainability,
    is Screen.Medical,
    is Screen.Decisions,
    is Screen.Governance,
    is Screen.GlobalPlatform,
    is Screen.TradeMarket,
    Screen.CashierCustody,
    is Screen.CommercialDocuments,
    is Screen.SupplyInventoryOps,
    Screen.InventoryBrands,
    is Screen.AccountingPage,
    Screen.Accounting -> PelbevexSkeletonPreset.TABLE

    // Profile is also excluded from the handoff but maps to FORM here.
    Screen.Settings,
    Screen.Profile,
    Screen.OnlineStoreSettings,
    Screen.StorePlatformAdmin,
    Screen.PaymentDevices,
    Screen.PosPolicy,
    Screen.LanguageInput,
    Screen.AppLockSettings,
    Screen.About,
    is Screen.PlatformCenter -> PelbevexSkeletonPreset.FORM

    else -> PelbevexSkeletonPreset.LIST
}
