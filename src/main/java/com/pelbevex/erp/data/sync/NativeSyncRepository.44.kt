/*
 * Builds a read-only ERP snapshot from the latest known sync operations, which the class holds in
 * memory keyed by entity, together with an outbox of pending operations and a trash of deleted
 * entity keys. buildSnapshotUncached reads every live entity operation once and routes each
 * payload by entity type, or by feature label for generic feature operations, into typed
 * collections. Several collections resolve duplicates by entity version. The routing then rebuilds
 * invoices from line envelopes, merges the chart of accounts with a built-in catalog, fills in
 * product audit fields, sorts every list and packs them into NativeErpSnapshot with the
 * pending-operation count.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.OdooChartCatalog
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
import com.pelbevex.erp.data.model.SalesInvoiceLine
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.SalesReturn
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.model.syncedRecordTables
import org.json.JSONObject

/**
 * Keeps the sync state for one device in memory; every map here is insertion-ordered, so when two
 * operations tie on version, the one that comes later in iteration order wins.
 */
class NativeSyncRepository(context: Context) {
    /**
     * Supplies deviceId, which is compared with each product operation's sourceDeviceId to label
     * who last changed a product.
     */
    private val device = DeviceIdentity(context)

    /**
     * Only used here to add its pending count for the current tenant to the outbox size in the
     * snapshot.
     */
    private val categoryArtwork = CategoryArtworkRepository.getInstance(context)

    /**
     * Nullable until set; when null, the artwork pending count is asked for with an empty tenant
     * id.
     */
    private var tenantId: String? = null

    /**
     * The latest operation per entity; buildSnapshotUncached reads only this map's values and
     * skips deletes and trashed keys.
     */
    private val entities = linkedMapOf<String, EntityState>()
    /**
     * Only its size is read here, as part of the pending count reported in the snapshot.
     */
    private val outbox = linkedMapOf<String, SyncOperation>()
    /**
     * Its keys are compared with entityKey(entityType, entityId), so any entity listed here is
     * left out of the snapshot even if its last operation is not a delete.
     */
    private val trash = linkedMapOf<String, TrashEntry>()

    companion object {
        // Multiplies epoch milliseconds by 10,000 and adds the fixed offset, so 1 ms after the
        // epoch gives 10,000 plus 621_355_968_000_000_000.
        private fun dotNetTicksNow(): Long = System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        // Rounds to two decimals with kotlin.math.round, which sends exact ties to the even
        // neighbour; 12.3456 becomes 1234.56, rounds to 1235 and returns 12.35.
        private fun round2(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0

        // Same as round2 with four decimals: 1.234567 becomes 12345.67, rounds to 12346 and
        // returns 1.2346.
        private fun round4(value: Double): Double = kotlin.math.round(value * 10_000.0) / 10_000.0
    }

    /**
     * Rebuilds every snapshot list from scratch on each call, reading nothing cached between
     * calls; online and message pass straight through to the result. Types keyed by a business
     * number keep only the highest entity version. Most feature lists simply collect every
     * matching operation, so duplicates are removed later by distinctBy or by the merge helpers.
     */
    private fun buildSnapshotUncached(online: Boolean, message: String): NativeErpSnapshot {
        // Keyed by normalised product code, holding the winning entity version and the parsed
        // product.
        val products = mutableMapOf<String, Pair<Long, Product>>()
        // Per product code, the earliest known creation time and the first non-blank creator,
        // collected across all operations for that code.
        val productOrigin = mutableMapOf<String, Pair<String, String>>()
        // Per product code, the occurredAt of the winning operation and whether this device
        // produced it.
        val productLastOp = mutableMapOf<String, Pair<String, Boolean>>()
        val customers = mutableListOf<Customer>()
        val suppliers = mutableListOf<Supplier>()
        // Keyed by lowercased invoice number; filled both by whole-invoice operations and by
        // invoices rebuilt from line envelopes after the loop.
        val salesInvoices = mutableMapOf<String, Pair<Long, SalesInvoice>>()
        // Per lowercased invoice number, every line envelope seen with its entity version; folded
        // into invoices after the main loop.
        val salesLineEnvelopes = mutableMapOf<String, MutableList<Pair<Long, JSONObject>>>()
        val salesReturns = mutableListOf<SalesReturn>()
        val posHeldSales = mutableListOf<PosHeldSale>()
        val posPayments = mutableListOf<PosPaymentRecord>()
        val purchases = mutableListOf<PurchaseInvoice>()
        val salesQuotations = mutableListOf<SalesQuotation>()
        val salesOrders = mutableListOf<SalesOrder>()
        val purchaseRequisitions = mutableListOf<PurchaseRequisition>()
        val purchaseOrders = mutableListOf<PurchaseOrderDocument>()
        val purchaseReturns = mutableListOf<PurchaseReturnDocument>()
        val purchaseBudgets = mutableListOf<PurchaseBudget>()
        val units = mutableListOf<UnitDefinition>()
        val stockVouchers = mutableMapOf<String, Pair<Long, StockVoucher>>()
        // Only the settings with the highest version survive; the snapshot falls back to default
        // settings when none were seen.
        var accountingSettings: Pair<Long, InventoryAccountingSettings>? = null
        val posShifts = mutableMapOf<String, Pair<Long, PosShift>>()
        val warehouses = mutableListOf<WarehouseDefinition>()
        val inventoryCounts = mutableListOf<InventoryCountDocument>()
        val importShipments = mutableListOf<ImportShipment>()
        val inventoryCategories = mutableListOf<InventoryCategory>()
        val spreadsheetWorkbooks = mutableListOf<SpreadsheetWorkbook>()
        val documentTemplates = mutableListOf<DocumentTemplate>()
        val onlineStoreProfiles = mutableListOf<OnlineStoreProfile>()
        val paymentProviders = mutableListOf<PaymentProviderConfig>()
        val promotions = mutableListOf<PromotionRule>()
        val meetingPlans = mutableListOf<MeetingPlan>()
        val inventoryMovements = mutableListOf<InventoryMovement>()
        val journalEntries = mutableListOf<JournalEntry>()
        val remoteChartAccounts = mutableListOf<ChartAccount>()
        val employees = mutableListOf<HrEmployee>()
        val hrDocuments = mutableListOf<HrDocumentRecord>()
        val hrLeaves = mutableListOf<HrLeaveRequest>()
        val hrLoans = mutableListOf<HrLoanRecord>()
        val hrRewards = mutableListOf<HrRewardRecord>()
        val hrPerformance = mutableListOf<HrPerformanceReview>()
        val hrBiometricDevices = mutableListOf<HrBiometricDevice>()
        val hrAttendance = mutableListOf<HrAttendanceRecord>()
        // HR and operational branches keep their versions so mergeHrBranches can weigh them,
        // together with the employee list.
        val hrBranches = mutableListOf<Pair<Long, HrBranchRecord>>()
        val operationalBranches = mutableListOf<Pair<Long, HrBranchRecord>>()
        val hrDepartments = mutableListOf<HrDepartmentRecord>()
        val hrPositions = mutableListOf<HrPositionRecord>()
        val hrJobGrades = mutableListOf<HrJobGradeRecord>()
        val hrPayroll = mutableListOf<HrPayrollRecord>()
        val erpProjects = mutableListOf<ErpProject>()
        val erpProjectTasks = mutableListOf<ErpProjectTask>()
        val erpProjectCosts = mutableListOf<ErpProjectCost>()
        val manufacturingBomComponents = mutableListOf<ManufacturingBomComponent>()
        val manufacturingOrders = mutableListOf<ManufacturingOrder>()
        val manufacturingCostElements = mutableListOf<ManufacturingCostElement>()
        // Feature name to record key to record; a later record with the same key replaces an
        // earlier one.
        val syncedRecords = mutableMapOf<String, MutableMap<String, SyncedRecord>>()
        // Copied into a hash set once, so the membership test per entity is constant time.
        val deletedEntityKeys = trash.keys.toHashSet()

        entities.values.forEach { state ->
            val operation = state.operation
            // Delete operations contribute nothing, not even a removal from collections already
            // filled.
            if (operation.operationType.equals("Delete", ignoreCase = true)) return@forEach
            if (deletedEntityKeys.contains(entityKey(operation.entityType, operation.entityId))) return@forEach
            // A payload that fails to parse, or a factory that throws, drops only that entity; the
            // loop goes on with the next one and no error reaches the caller.
            runCatching {
                val payload = JSONObject(operation.payloadJson)
                when (operation.entityType) {
                    "Product" -> {
                        val product = Product.fromPayload(payload)
                        // The key is the trimmed, lowercased code, falling back to the entity id,
                        // so " AB1 " and "ab1" collapse into one product.
                        val code = product.code.trim().lowercase().ifBlank { operation.entityId.trim().lowercase() }
                        val current = products[code]
                        // >= lets a later operation with an equal version replace the stored
                        // product.
                        if (current == null || operation.entityVersion >= current.first) {
                            products[code] = operation.entityVersion to product
                            // Recorded only when this operation's product wins, so the updated-by
                            // label always matches the product that is shown.
                            productLastOp[code] = operation.occurredAt to (operation.sourceDeviceId == device.deviceId)
                        }
                        // A product without its own creation time borrows the operation's
                        // occurredAt.
                        val createdAt = product.createdAt.ifBlank { operation.occurredAt }
                        val origin = productOrigin[code]
                        // Keep the earliest known creation time and the first known creator.
                        val mustUseThisOperation = origin == null ||
                            (createdAt.isNotBlank() && (origin.first.isBlank() || createdAt < origin.first)) ||
                            (origin.second.isBlank() && product.createdBy.isNotBlank())
                        // The comparison is on strings, so the earliest time is chosen correctly
                        // only when all timestamps share one lexically sortable format. For
                        // example, with origin ("T2", "") and an operation giving createdAt "T1"
                        // and createdBy "u", the condition holds because "T1" < "T2", and the
                        // origin becomes ("T1", "u").
                        if (mustUseThisOperation) {
                            // Keeps the stored time unless the new one is earlier or the stored
                            // one is blank; with stored "T1" and new "T3", "T1" stays.
                            val useCreatedAt = origin?.first?.takeIf { it.isNotBlank() && (createdAt.isBlank() || createdAt >= it) } ?: createdAt
                            // A blank creator on this operation keeps the creator already stored.
                            val useCreatedBy = product.createdBy.ifBlank { origin?.second.orEmpty() }
                            productOrigin[code] = useCreatedAt to useCreatedBy
                        }
                    }
                    "Customer" -> customers.add(Customer.fromPayload(payload))
                    "Supplier" -> suppliers.add(Supplier.fromPayload(payload))
                    "SalesInvoice" -> {
                        val invoice = SalesInvoice.fromPayload(payload)
                        // Same normalisation as products: the trimmed, lowercased invoice number,
                        // or the entity id when the number is blank.
                        val key = invoice.invoiceNo.trim().lowercase().ifBlank { operation.entityId.trim().lowercase() }
                        val current = salesInvoices[key]
                        // Version ties go to the later operation; line-envelope invoices can still
                        // replace this entry after the loop.
                        if (current == null || operation.entityVersion >= current.first) salesInvoices[key] = operation.entityVersion to invoice
                    }
                    "SalesInvoiceLine" -> {
                        // Envelopes without an invoice number or a line object are ignored;
                        // grouping is by lowercased number, but the header keeps its original
                        // casing.
                        val invoiceNo = payload.optString("invoiceNo").trim()
                        if (invoiceNo.isNotBlank() && payload.optJSONObject("line") != null) {
                            // Every envelope is kept, not only the newest, because each one
                            // carries a different line of the same invoice.
                            salesLineEnvelopes.getOrPut(invoiceNo.lowercase()) { mutableListOf() }.add(operation.entityVersion to payload)
                        }
                    }
                    "SalesReturn" -> salesReturns.add(SalesReturn.fromPayload(payload))
                    "PurchaseInvoice" -> purchases.add(PurchaseInvoice.fromPayload(payload))
                    "InventoryMovement" -> inventoryMovements.add(InventoryMovement.fromPayload(payload))
                            "JournalEntry" -> journalEntries.add(JournalEntry.fromPayload(payload))
                            "HrEmployee" -> employees.add(HrEmployee.fromPayload(payload))
                            "ChartAccount" -> remoteChartAccounts.add(ChartAccount.fromJson(payload))
                    "FeatureOperation" -> {
                        // A missing featureKey yields an empty name that matches no label below.
                        val featureName = payload.optString("featureKey")
                        // Missing fields become an empty object, so the factories below still
                        // receive a JSONObject.
                        val fields = payload.optJSONObject("fields") ?: JSONObject()
                        // Features with a synced-record table are also kept as generic records.
                        if (featureName in syncedRecordTables.keys) {
                            // The part of the entity id after the first ':' serves as the record
                            // key seed; an id without ':' is used whole.
                            val stableOperationKey = operation.entityId.substringAfter(':')
                            // Records whose key comes out blank are not stored.
                            val record = SyncedRecord.fromFields(featureName, fields, stableOperationKey)
                            if (record.key.isNotBlank()) {
                                syncedRecords.getOrPut(featureName) { mutableMapOf() }[record.key] = record
                            }
                        }
                        // Each case accepts its English and Arabic labels; a feature name matching
                        // no label adds nothing beyond its generic record.
                        when (featureName) {
                            "Warehouses", "المستودعات" ->
                                WarehouseDefinition.fromFields(fields).also { raw ->
                                    warehouses.add(raw.copy(
                                        code = raw.code.ifBlank { operation.entityId.substringAfter(':') },
                                        sourceEntityIds = listOf(operation.entityId),
                                        version = operation.entityVersion
                                    ))
                                }
                            "Operational Branches", "فروع المنشأة" ->
                                operationalBranches.add(operation.entityVersion to HrBranchRecord.fromFields(fields, operation.entityId.substringAfter(':')))
                            "HR Branches", "فروع الموارد البشرية" ->
                                hrBranches.add(operation.entityVersion to HrBranchRecord.fromFields(fields, operation.entityId.substringAfter(':')))
                            "Units", "Inventory Units", "الوحدات" ->
                                UnitDefinition.fromFields(fields).also { raw ->
                                    units.add(raw.copy(
                                        code = raw.code.ifBlank { operation.entityId.substringAfter(':') },
                                        sourceEntityIds = listOf(operation.entityId),
                                        version = operation.entityVersion
                                    ))
                                }
                            "Sales Quotations", "عروض الأسعار" ->
                                salesQuotations.add(SalesQuotation.fromFields(fields))
                            "Sales Orders", "أوامر البيع" ->
                                salesOrders.add(SalesOrder.fromFields(fields))
                            "Purchase Requisitions", "طلبات الشراء" ->
                                purchaseRequisitions.add(PurchaseRequisition.fromFields(fields))
                            "Purchase Orders", "أوامر الشراء" ->
                                purchaseOrders.add(PurchaseOrderDocument.fromFields(fields))
                            "Purchase Returns", "مردودات المشتريات" ->
                                purchaseReturns.add(PurchaseReturnDocument.fromFields(fields))
                            "Purchase Budgets", "موازنة المشتريات" ->
                                purchaseBudgets.add(PurchaseBudget.fromFields(fields))
                            "POS Held Sales", "فواتير POS المعلقة" ->
                                posHeldSales.add(PosHeldSale.fromFields(fields))
                            "Inventory Categories", "تصنيفات الأصناف" ->
                                inventoryCategories.add(InventoryCategory.fromFields(fields))
                            "Spreadsheet Workbooks", "مصنفات جداول" ->
                                spreadsheetWorkbooks.add(SpreadsheetWorkbook.fromFields(fields))
                            "Online Store", "المتجر الإلكتروني" ->
                                onlineStoreProfiles.add(OnlineStoreProfile.fromFields(fields))
                            "Payment Providers", "أجهزة الدفع" ->
                                paymentProviders.add(PaymentProviderConfig.fromFields(fields))
                            "Promotions", "Offers and Discounts", "العروض والتخفيضات" ->
                                promotions.add(PromotionRule.fromFields(fields))
                            "Meetings", "الاجتماعات" ->
                                meetingPlans.add(MeetingPlan.fromFields(fields))
                            "Chart of Accounts", "شجرة الحسابات", "دليل الحسابات" ->
                                ChartAccount.fromFields(fields).also { account ->
                                    if (account.code.isNotBlank()) remoteChartAccounts.add(account)
                                }
                            "Inventory Counts", "الجرد" ->
                                inventoryCounts.add(InventoryCountDocument.fromFields(fields))
                            "Import Shipments", "الاستيراد" ->
                                importShipments.add(ImportShipment.fromFields(fields))
                            "POS Payments", "مدفوعات POS" ->
                                posPayments.add(PosPaymentRecord.fromFields(fields))
                            "Projects", "المشاريع" ->
                                erpProjects.add(ErpProject.fromFields(fields))
                            "Project Tasks", "مهام المشاريع" ->
                                erpProjectTasks.add(ErpProjectTask.fromFields(fields))
                            "Project Costs", "تكاليف المشاريع" ->
                                erpProjectCosts.add(ErpProjectCost.fromFields(fields))
                            "Stock Vouchers", "أذونات المخزون" ->
                                StockVoucher.fromFields(fields).takeIf { it.voucherNo.isNotBlank() }?.let { voucher ->
                                    val key = voucher.voucherNo.lowercase()
                                    // Vouchers with a blank number are skipped; per lowercased
                                    // number, the highest version wins and ties go to the later
                                    // operation.
                                    val current = stockVouchers[key]
                                    if (current == null || operation.entityVersion >= current.first) stockVouchers[key] = operation.entityVersion to voucher
                                }
                            "POS Shifts", "\u0648\u0631\u062f\u064a\u0627\u062a \u0627\u0644\u0643\u0627\u0634\u064a\u0631" ->
                                PosShift.fromFields(fields).takeIf { it.shiftNo.isNotBlank() }?.let { shift ->
                                    val key = shift.shiftNo.lowercase()
                                    // Same rule as stock vouchers, keyed by the lowercased shift
                                    // number.
                                    val current = posShifts[key]
                                    if (current == null || operation.entityVersion >= current.first) posShifts[key] = operation.entityVersion to shift
                                }
                            "HR Documents", "مستندات الموظفين" ->
                                hrDocuments.add(HrDocumentRecord.fromFields(fields))
                            "Loans", "HR Loans", "السلف والقروض" ->
                                hrLoans.add(HrLoanRecord.fromFields(fields))
                            "Attendance", "HR Attendance", "حركات الحضور" ->
                                hrAttendance.add(HrAttendanceRecord.fromFields(fields))
                            "Biometric Devices", "أجهزة الحضور والانصراف" ->
                                hrBiometricDevices.add(HrBiometricDevice.fromFields(fields))
                            "Payroll", "الرواتب", "HR Payroll" ->
                                hrPayroll.add(HrPayrollRecord.fromFields(fields))
                            "HR Departments", "إدارات الموارد البشرية" ->
                                hrDepartments.add(HrDepartmentRecord.fromFields(fields))
                            "HR Positions", "وظائف الموارد البشرية" ->
                                hrPositions.add(HrPositionRecord.fromFields(fields))
                            "HR Job Grades", "الدرجات الوظيفية" ->
                                hrJobGrades.add(HrJobGradeRecord.fromFields(fields))
                            "Production Orders", "Manufacturing Orders", "أوامر التصنيع" ->
                                manufacturingOrders.add(ManufacturingOrder.fromFields(fields))
                            "Bill of Materials", "Manufacturing BOM", "تركيبة المواد BOM" ->
                                manufacturingBomComponents.add(ManufacturingBomComponent.fromFields(fields))
                            "Cost Elements", "Manufacturing Cost Elements", "عناصر التكلفة" ->
                                manufacturingCostElements.add(ManufacturingCostElement.fromFields(fields))
                            "Document Templates", "قوالب المستندات" ->
                                documentTemplates.add(DocumentTemplate.fromFields(fields))
                            "Inventory Accounting", "إعدادات محاسبة المخزون" ->
                                if ((accountingSettings?.first ?: Long.MIN_VALUE) <= operation.entityVersion) {
                                    accountingSettings = operation.entityVersion to InventoryAccountingSettings.fromFields(fields)
                                }
                            "Leaves", "HR Leaves", "الإجازات" ->
                                hrLeaves.add(HrLeaveRequest.fromFields(fields))
                            "Rewards", "HR Rewards", "المكافآت والحوافز" ->
                                hrRewards.add(HrRewardRecord.fromFields(fields))
                            "HR Performance", "Performance", "تقييم الأداء" ->
                                hrPerformance.add(HrPerformanceReview.fromFields(fields))
                        }
                    }
                }
            }
        }
        // Rebuilds each invoice from its line envelopes, taking the header fields from the newest
        // envelope and the lines from all of them.
        salesLineEnvelopes.forEach { (key, envelopes) ->
            if (envelopes.isEmpty()) return@forEach
            // Sorting by version fixes the line order; sortedBy is stable, so envelopes with equal
            // versions keep their arrival order.
            val ordered = envelopes.sortedBy { it.first }
            // maxBy returns the first maximal element, so among envelopes tied on the top version,
            // the header comes from the earliest one to arrive.
            val (version, envelope) = ordered.maxBy { it.first }
            // Lines that fail to parse are dropped; every envelope contributes its line, including
            // the same line resent under several versions.
            val lines = ordered.mapNotNull { (_, item) ->
                item.optJSONObject("line")?.let { runCatching { SalesInvoiceLine.fromJson(it) }.getOrNull() }
            }
            // An invoice whose lines all failed to parse is not rebuilt, and any whole-invoice
            // entry is left as it is.
            if (lines.isEmpty()) return@forEach

            // Header totals and line totals come from separate operations; each total
            // takes the larger of the header value and the value derived from the lines.
            val derivedSubtotal = lines.sumOf { (it.lineTotal - it.vatAmount).coerceAtLeast(0.0) }
            val derivedVat = lines.sumOf { it.vatAmount.coerceAtLeast(0.0) }
            val derivedTotal = lines.sumOf { it.lineTotal.coerceAtLeast(0.0) }
            val headerSubtotal = envelope.optDouble("invoiceSubtotal", 0.0).coerceAtLeast(0.0)
            val headerVat = envelope.optDouble("invoiceVatTotal", 0.0).coerceAtLeast(0.0)
            val headerTotal = envelope.optDouble("invoiceTotal", 0.0).coerceAtLeast(0.0)
            val subtotal = maxOf(headerSubtotal, derivedSubtotal)
            val vatTotal = maxOf(headerVat, derivedVat)
            // The total is never below subtotal plus VAT; with zero header values and the lines
            // above it comes out as 172.5.
            val invoiceTotal = maxOf(headerTotal, derivedTotal, subtotal + vatTotal)
            val paidAmount = envelope.optDouble("paidAmount", 0.0).coerceAtLeast(0.0)
            val headerRemaining = envelope.optDouble("remainingAmount", 0.0)
            // With a total of 172.5, a payment of 100 and a header remaining of 0, remaining is
            // max(0, 72.5) = 72.5; a larger header remaining always wins.
            val remainingAmount = maxOf(headerRemaining, maxOf(invoiceTotal - paidAmount, 0.0))
            // The discount is the larger of the header discount and the summed non-negative line
            // discounts.
            val discountTotal = maxOf(
                envelope.optDouble("invoiceDiscountTotal", 0.0).coerceAtLeast(0.0),
                lines.sumOf { it.discount.coerceAtLeast(0.0) }
            )
            val invoice = SalesInvoice(
                invoiceNo = envelope.optString("invoiceNo"),
                date = envelope.optString("invoiceDate"),
                customerCode = envelope.optString("customerCode"),
                customerName = envelope.optString("customerName"),
                paymentMethod = envelope.optString("paymentMethod"),
                cashier = envelope.optString("cashier"),
                branch = envelope.optString("branch"),
                subtotal = subtotal,
                discountTotal = discountTotal,
                vatTotal = vatTotal,
                invoiceTotal = invoiceTotal,
                paidAmount = paidAmount,
                remainingAmount = remainingAmount,
                status = envelope.optString("status"),
                lines = lines,
                dueDate = envelope.optString("dueDate", envelope.optString("DueDate"))
            )
            val current = salesInvoices[key]
            // >= means a rebuilt invoice replaces a whole-invoice entry that has the same version.
            if (current == null || version >= current.first) salesInvoices[key] = version to invoice
        }


        // The catalog seeds the tree; treeByCode starts as a copy so that officialByCode keeps the
        // untouched catalog for comparisons.
        val officialByCode = OdooChartCatalog.items.associateBy { it.code }
        val treeByCode = officialByCode.toMutableMap()
        // Removals are collected and applied only after pending accounts are attached.
        val removedChartCodes = mutableSetOf<String>()
        val pendingChartAccounts = mutableListOf<ChartAccount>()
        // Processing follows remoteChartAccounts order, so a later non-deleted entry for a catalog
        // code revives it and a later deletion removes it again.
        remoteChartAccounts.forEach { remote ->
            if (remote.isDeleted) {
                // Deletions only apply to accounts of the default tree or the catalog.
                if (remote.inPelbevexTree || officialByCode.containsKey(remote.code)) {
                    removedChartCodes.add(remote.code)
                }
                return@forEach
            }
            // Catalog accounts take remote values only when flagged inPelbevexTree; parent, level
            // and group flag always come from the catalog, and a blank account type falls back to
            // the catalog's type.
            val official = officialByCode[remote.code]
            if (official != null) {
                if (remote.inPelbevexTree) {
                    removedChartCodes.remove(remote.code)
                    treeByCode[remote.code] = remote.copy(
                        parentCode = official.parentCode,
                        level = official.level,
                        isGroupAccount = official.isGroupAccount,
                        isActive = remote.isActive,
                        accountType = remote.accountType.ifBlank { official.accountType }
                    )
                }
            } else {
                // Non-catalog accounts wait here until their parent is present in the tree.
                pendingChartAccounts.add(remote)
            }
        }
        var attachedPendingAccount: Boolean
        // Repeats passes until one attaches nothing, so a child listed before its pending parent
        // still attaches once the parent does; accounts that never attach are left out of the
        // result.
        do {
            attachedPendingAccount = false
            val iterator = pendingChartAccounts.iterator()
            while (iterator.hasNext()) {
                val remote = iterator.next()
                val parentCode = remote.parentCode ?: ""
                // The text before the first '-' counts as the parent code; "1100-01-02" infers
                // "1100", and a code without '-' infers nothing.
                val inferredParent = remote.code.substringBefore('-', "")
                // A declared parent qualifies only when it is already in the tree and the code
                // extends it; with parent "11", code "1101" attaches but "1201" does not.
                val inDefaultTree =
                    remote.inPelbevexTree ||
                        (inferredParent.isNotBlank() && treeByCode.containsKey(inferredParent)) ||
                        (parentCode.isNotBlank() && treeByCode.containsKey(parentCode) && remote.code.startsWith(parentCode) && remote.code.length > parentCode.length)
                if (inDefaultTree) {
                    treeByCode[remote.code] = remote
                    iterator.remove()
                    attachedPendingAccount = true
                }
            }
        } while (attachedPendingAccount && pendingChartAccounts.isNotEmpty())
        // Because removal runs after attachment, accounts attached under a code removed here stay
        // in the list.
        removedChartCodes.forEach { treeByCode.remove(it) }
        val chartAccounts = treeByCode.values.toList()

        // Products with blank audit fields take them from the origin and last-operation maps; the
        // result is sorted by name.
        val productsList = products.map { (code, entry) ->
            val product = entry.second
            val origin = productOrigin[code]
            val lastOp = productLastOp[code]
            product.copy(
                createdAt = product.createdAt.ifBlank { origin?.first ?: "" },
                createdBy = product.createdBy.ifBlank { origin?.second ?: "" },
                updatedAt = product.updatedAt.ifBlank { lastOp?.first ?: "" },
                updatedBy = product.updatedBy.ifBlank {
                    // The updated-by label depends on whether the winning operation came from this
                    // device; it stays blank when no operation was recorded.
                    when {
                        lastOp == null -> ""
                        lastOp.second -> "هذا الجهاز"
                        else -> "جهاز آخر (Windows أو نقطة البيع)"
                    }
                }
            )
        }.sortedBy { it.name }
        val customersList = customers.sortedBy { it.name }
        val suppliersList = suppliers.sortedBy { it.name }
        val salesList = salesInvoices.values.map { it.second }.sortedByDescending { it.date }
        val returnsList = salesReturns.sortedByDescending { it.date }
        val posHeldList = posHeldSales.sortedByDescending { it.date }
        val posPaymentsList = posPayments.sortedByDescending { it.date }
        val purchasesList = purchases.sortedByDescending { it.date }
        val salesQuotationsList = salesQuotations.sortedByDescending { it.date }
        val salesOrdersList = salesOrders.sortedByDescending { it.date }
        val purchaseRequisitionsList = purchaseRequisitions.sortedByDescending { it.date }
        val purchaseOrdersList = purchaseOrders.sortedByDescending { it.date }
        val purchaseReturnsList = purchaseReturns.sortedByDescending { it.date }
        val purchaseBudgetsList = purchaseBudgets.sortedByDescending { it.fromDate }
        // Units are merged with UnitDefinition.merge, using the code, source ids and versions set
        // during routing, before sorting by code.
        val unitsList = UnitDefinition.merge(units).sortedBy { it.code }
        // Warehouses go through mergeWarehouses, which receives the same code, source-id and
        // version data.
        val warehousesList = mergeWarehouses(warehouses)
        val inventoryCountsList = inventoryCounts.sortedByDescending { it.date }
        val importShipmentsList = importShipments.sortedByDescending { it.date }
        // Categories sort by code, then by level, then by Arabic name.
        val inventoryCategoriesList = inventoryCategories.sortedWith(compareBy({ it.code }, { it.level }, { it.arabicName }))
        val spreadsheetsList = spreadsheetWorkbooks.sortedByDescending { it.updatedAt }
        val documentTemplatesList = documentTemplates.sortedWith(compareBy({ it.category }, { it.sourceLabel }, { it.templateKey }))
        val onlineStoreList = onlineStoreProfiles.sortedByDescending { it.updatedAt }
        // Supported providers form the base, and synced providers with the same key replace them,
        // because the right-hand map wins in map addition.
        val paymentProvidersList = (PaymentProviderConfig.supported.associateBy { it.key } + paymentProviders.associateBy { it.key })
            .values.sortedBy { it.sourceLabel }
        // distinctBy keeps the first promotion per lowercased number, which follows the order of
        // the entities map.
        val promotionsList = promotions.distinctBy { it.promotionNo.lowercase() }
            .sortedWith(compareBy({ it.code }, { it.name }, { it.promotionNo }))
        val meetingPlansList = meetingPlans.sortedByDescending { it.meetingDate }
        val inventoryMovementsList = inventoryMovements.sortedByDescending { it.date }
        val journalEntriesList = journalEntries.sortedByDescending { it.date }
        val hrEmployeesList = employees.sortedBy { it.name }
        val hrDocumentsList = hrDocuments.sortedWith(compareBy({ it.issueDate }, { it.employeeCode }))
        val hrLeavesList = hrLeaves.sortedByDescending { it.startDate }
        val hrLoansList = hrLoans.sortedByDescending { it.startDate }
        val hrRewardsList = hrRewards.sortedByDescending { it.rewardDate }
        val hrPerformanceList = hrPerformance.sortedByDescending { it.evaluationDate }
        val hrBiometricDevicesList = hrBiometricDevices.sortedBy { it.branch }
        // Attendance is newest first by date, and within a day by timestamp.
        val hrAttendanceList = hrAttendance.sortedWith(compareByDescending<HrAttendanceRecord> { it.date }.thenByDescending { it.timestamp })
        // Branch, department and position lists are also derived from the employee list, together
        // with their own synced records.
        val hrBranchesList = mergeHrBranches(hrBranches, operationalBranches, employees)
        val hrDepartmentsList = mergeHrDepartments(hrDepartments, employees)
        val hrPositionsList = mergeHrPositions(hrPositions, employees)
        // The first grade per lowercased code is kept, then the list is sorted by level.
        val hrJobGradesList = hrJobGrades.distinctBy { it.gradeCode.lowercase() }.sortedBy { it.level }
        // The first payroll per lowercased number is kept, then the list is sorted by month,
        // newest first, and by employee code within a month.
        val hrPayrollList = hrPayroll.distinctBy { it.payrollNo.lowercase() }.sortedWith(compareByDescending<HrPayrollRecord> { it.month }.thenBy { it.employeeCode })
        val erpProjectsList = erpProjects.sortedBy { it.code }
        val erpProjectTasksList = erpProjectTasks.sortedBy { it.code }
        val erpProjectCostsList = erpProjectCosts.sortedByDescending { it.date }
        val mfgBomList = manufacturingBomComponents.sortedWith(compareBy({ it.productCode }, { it.componentCode }))
        val mfgOrdersList = manufacturingOrders.sortedByDescending { it.date }
        val mfgCostElementsList = manufacturingCostElements.sortedBy { it.category }
        // Each feature's generic records become a list, in the insertion order of their record
        // keys.
        val recordsSnapshot = RecordData(syncedRecords.mapValues { it.value.values.toList() })

        // Stock vouchers and POS shifts are taken from the version-resolved maps, newest first.
        val stockVouchersList = stockVouchers.values.map { it.second }
            .sortedByDescending { it.date }
        val accountingSettingsValue = accountingSettings?.second ?: InventoryAccountingSettings()
        val posShiftsList = posShifts.values.map { it.second }
            .sortedByDescending { it.startedAt }

        // The pending count adds the outbox size to the category artwork pending for the tenant;
        // online and message pass through unchanged.
        return NativeErpSnapshot(
            productsList, customersList, suppliersList, salesList, returnsList, posHeldList,
            posPaymentsList, purchasesList, salesQuotationsList, salesOrdersList,
            purchaseRequisitionsList, purchaseOrdersList, purchaseReturnsList, purchaseBudgetsList,
            unitsList, warehousesList, inventoryCountsList, importShipmentsList, inventoryCategoriesList,
            spreadsheetsList, documentTemplatesList, onlineStoreList, paymentProvidersList, promotionsList, meetingPlansList,
            inventoryMovementsList, journalEntriesList, chartAccounts, hrEmployeesList, hrDocumentsList, hrLeavesList,
            hrLoansList,
            hrRewardsList, hrPerformanceList, hrBiometricDevicesList, hrAttendanceList, hrBranchesList, hrDepartmentsList, hrPositionsList, hrJobGradesList, hrPayrollList,
            erpProjectsList, erpProjectTasksList, erpProjectCostsList, mfgBomList, mfgOrdersList, mfgCostElementsList,
            outbox.size + categoryArtwork.pendingCount(tenantId ?: ""),
            online,
            message,
            recordsSnapshot,
            stockVouchersList,
            accountingSettingsValue,
            posShiftsList
        )
    }

}
