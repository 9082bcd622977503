/*
 * Defines the closed set of navigation destinations as one sealed interface. Fixed screens are
 * data objects, so each exists exactly once. Screens that open on a particular tab, page, section
 * or record are data classes holding that selector as a String. Because the hierarchy is sealed, a
 * Kotlin `when` over Screen can be checked as exhaustive, and adding a destination makes every
 * such `when` without an else branch fail to compile until it handles the new case.
 */
package com.pelbevex.erp.ui

/**
 * Implementations must be declared in the same package and module as this interface, which is what
 * lets the compiler know every subtype.
 */
sealed interface Screen {
    /**
     * As a data object, this has a toString of just its name and an equals that holds for every
     * reference to it.
     */
    data object Splash : Screen
    data object Login : Screen
    data object Onboarding : Screen
    data object InitialSetup : Screen
    data object Home : Screen
    data object Sales : Screen
    data object Purchases : Screen
    /**
     * Data class equality compares the page string, so Marketing() and Marketing("Crm") are equal
     * destinations, while Marketing("crm") is a different one.
     */
    data class Marketing(val page: String = "Crm") : Screen
    data object Accounting : Screen
    /**
     * Both fields take part in equality, so AccountingPage() equals AccountingPage("Chart", false)
     * but not AccountingPage("Chart", true).
     */
    data class AccountingPage(val tab: String = "Chart", val createNew: Boolean = false) : Screen
    data object Inventory : Screen
    data object Projects : Screen
    data object Reports : Screen
    data object Dashboard : Screen
    data class Factory(val page: String = "Orders") : Screen
    data object Manufacturing : Screen
    data object HumanResources : Screen
    /**
     * These page classes have no default, so every caller must name the tab explicitly.
     */
    data class HumanResourcesPage(val tab: String) : Screen
    data class ManufacturingPage(val tab: String) : Screen
    data class RealEstatePage(val tab: String) : Screen
    data class Module(val key: String) : Screen
    data class ModuleHub(val key: String) : Screen
    data class Decisions(val page: String = "Overview") : Screen
    data class Medical(val page: String = "Dashboard") : Screen
    data class Governance(val page: String = "Countries") : Screen
    data class TradeMarket(val section: String) : Screen
    data class CommercialDocuments(val tab: String) : Screen
    data object CompanyMail : Screen
    data object Meetings : Screen
    data object LiveTalk : Screen
    data object RealtimeVoice : Screen
    data object Assistant : Screen
    data class PlatformCenter(val tab: String = "Subscription") : Screen
    data class MeetingAction(val action: String) : Screen
    data object AutomationTasks : Screen
    data object AutoMessaging : Screen
    data object ESign : Screen
    data object Settings : Screen
    data object Notifications : Screen
    data object Attention : Screen
    data object About : Screen
    data object ContactCompany : Screen
    data object SupportTickets : Screen
    data class Spreadsheets(val tab: String = "Workbooks") : Screen
    data object CompanyApps : Screen
    data object Suppliers : Screen
    data object Products : Screen
    /**
     * Unlike AccountingPage, createNew defaults to true here, so PurchaseEntry() and
     * PurchaseEntry(true) are the same destination.
     */
    data class PurchaseEntry(val createNew: Boolean = true) : Screen
    data object SalesInvoices : Screen
    data object ProductSales : Screen
    data object SalesReturns : Screen
    data object CustomerGroups : Screen
    data object Customers : Screen
    data object CustomerGroupPrices : Screen
    data object SalesReport : Screen
    data object CancelledSalesInvoices : Screen
    data object AppLockSettings : Screen
    data object LanguageInput : Screen
    data object Engines : Screen
    /**
     * Equality rests only on id, so two EngineOpen values with the same id are the same
     * destination.
     */
    data class EngineOpen(val id: String) : Screen
    data class StoreAdminPage(val tab: String) : Screen
    data object StorePlatformAdmin : Screen
    data class GlobalPlatform(val page: String) : Screen
    /**
     * The default is lowercase "dashboard", while Medical and Sustainability default to
     * "Dashboard". String comparison is case-sensitive, so these spellings never match each other.
     */
    data class FinancialManagement(val page: String = "dashboard") : Screen
    data object Parity : Screen
    data object OnlineStoreSettings : Screen
    data object Printers : Screen
    data object PosPolicy : Screen
    data object PaymentDevices : Screen
    data class Sustainability(val page: String = "Dashboard") : Screen
    data object CashierCustody : Screen
    data object PointOfSale : Screen
    data object Transport : Screen
    data object Profile : Screen
    data class AdministrativeTools(val tool: String = "") : Screen
    data object UserAccess : Screen
    data object Trash : Screen
    data object Backups : Screen
    data object Courses : Screen
    data object SyncCenter : Screen
    data object Connectors : Screen
    data object Modules : Screen
    data class Templates(val tab: String = "Library") : Screen
    data object DesignFromData : Screen
    data object DesignPhotos : Screen
    data object DesignPrints : Screen
    data object DesignCanvas : Screen
    data object DesignBrand : Screen
    data object DesignBuildings : Screen
    data object DesignPrintOrders : Screen
    data object DesignProfiles : Screen
    data class DesignSection(val section: String) : Screen
    data object ArchStudio : Screen
    data object Promotions : Screen
    data object ItemRequests : Screen
    data object InventoryBrands : Screen
    /**
     * SupplyInventoryOps() is equal to SupplyInventoryOps("Units").
     */
    data class SupplyInventoryOps(val tab: String = "Units") : Screen
}
