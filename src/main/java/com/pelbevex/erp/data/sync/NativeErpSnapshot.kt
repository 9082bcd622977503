/*
 * Gathers every collection the ERP data layer carries into one value: sales, purchasing and
 * inventory documents, HR records, projects and manufacturing. It also holds a pending-operations
 * count, an online flag and a sync message, so the data and that status travel together. Nothing
 * here loads, saves or changes data; instances are only built and read. Every property is a val,
 * so a changed state means a new instance, for example one made through the generated copy
 * function, which keeps all untouched lists and replaces only the named ones.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrEmployee
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.InventoryAccountingSettings
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.InventoryMovement
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.data.model.MeetingPlan
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.PaymentProviderConfig
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PosPaymentRecord
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.SalesReturn
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition

/**
 * As a data class it gets equals, hashCode, toString, copy and component1 to component54 over all
 * 54 constructor properties, in declaration order. Equality compares each List element by element
 * through the elements' own equals, so comparing or hashing two snapshots walks every collection.
 * Only the last four properties have defaults: an empty RecordData, empty stockVouchers and
 * posShifts lists, and default InventoryAccountingSettings. Call sites that leave them out still
 * compile. A new property added earlier, without a default, would shift every positional argument
 * and destructuring component after it.
 */
data class NativeErpSnapshot(
    val products: List<Product>,
    val customers: List<Customer>,
    val suppliers: List<Supplier>,
    val salesInvoices: List<SalesInvoice>,
    val salesReturns: List<SalesReturn>,
    val posHeldSales: List<PosHeldSale>,
    val posPayments: List<PosPaymentRecord>,
    val purchaseInvoices: List<PurchaseInvoice>,
    val salesQuotations: List<SalesQuotation>,
    val salesOrders: List<SalesOrder>,
    val purchaseRequisitions: List<PurchaseRequisition>,
    val purchaseOrders: List<PurchaseOrderDocument>,
    val purchaseReturns: List<PurchaseReturnDocument>,
    val purchaseBudgets: List<PurchaseBudget>,
    val units: List<UnitDefinition>,
    val warehouses: List<WarehouseDefinition>,
    val inventoryCounts: List<InventoryCountDocument>,
    val importShipments: List<ImportShipment>,
    val inventoryCategories: List<InventoryCategory>,
    val spreadsheetWorkbooks: List<SpreadsheetWorkbook>,
    val documentTemplates: List<DocumentTemplate>,
    val onlineStoreProfiles: List<OnlineStoreProfile>,
    val paymentProviders: List<PaymentProviderConfig>,
    val promotions: List<PromotionRule>,
    val meetingPlans: List<MeetingPlan>,
    val inventoryMovements: List<InventoryMovement>,
    val journalEntries: List<JournalEntry>,
    val chartOfAccounts: List<ChartAccount>,
    val employees: List<HrEmployee>,
    val hrDocuments: List<HrDocumentRecord>,
    val hrLeaves: List<HrLeaveRequest>,
    val hrLoans: List<HrLoanRecord>,
    val hrRewards: List<HrRewardRecord>,
    val hrPerformanceReviews: List<HrPerformanceReview>,
    val hrBiometricDevices: List<HrBiometricDevice>,
    val hrAttendance: List<HrAttendanceRecord>,
    val hrBranches: List<HrBranchRecord>,
    val hrDepartments: List<HrDepartmentRecord>,
    val hrPositions: List<HrPositionRecord>,
    val hrJobGrades: List<HrJobGradeRecord>,
    val hrPayroll: List<HrPayrollRecord>,
    val projects: List<ErpProject>,
    val projectTasks: List<ErpProjectTask>,
    val projectCosts: List<ErpProjectCost>,
    val manufacturingBomComponents: List<ManufacturingBomComponent>,
    val manufacturingOrders: List<ManufacturingOrder>,
    val manufacturingCostElements: List<ManufacturingCostElement>,
    val pendingOperations: Int,
    val online: Boolean,
    val syncMessage: String,
    val records: RecordData = RecordData(),
    val stockVouchers: List<StockVoucher> = emptyList(),
    val inventoryAccounting: InventoryAccountingSettings = InventoryAccountingSettings(),
    val posShifts: List<PosShift> = emptyList(),
)
