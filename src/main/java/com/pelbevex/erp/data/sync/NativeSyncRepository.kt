/*
 * Holds sync timing and batch constants, entity and operation type names, and scopeValue, which
 * searches a JSON tree for one unambiguous string value under the given key names.
 */
/*
 * Holds one tenant's ERP sync state in memory and in a JSON file under the app's files directory.
 * It also runs a background loop that refreshes the snapshot and then long-polls the sync gateway
 * for a newer version. startBackgroundSync and stopBackgroundSync change the loop's job and tenant
 * only under one lock, so at most one loop is current. A replaced loop notices through the
 * volatile tenant field and ends. Observers read snapshots per tenant from a replaying shared
 * flow, while peekSnapshot returns the cached one without suspending.
 */
/*
 * Keeps a local outbox of pending sync operations beside a map of rejected ones, and reads
 * cross-device sync diagnostics from a gateway. Retrying moves rejected entries back into the
 * outbox under a mutex. Diagnostics are fetched off the main thread and parsed leniently from
 * JSON.
 */
/*
 * Builds ERP snapshots for a tenant, with one mutex serializing all access to the sync state. Each
 * locked call binds the tenant and purges expired trash first. It then returns local data, skips
 * the network when the last sync was recent and nothing is queued, or syncs and persists. A sync
 * failure still persists, records the error in ConnectionState, and yields an offline snapshot.
 */
/*
 * Keeps one tenant's synced entities, pending outbox operations and trash entries in
 * insertion-ordered maps, and runs every public call under a single coroutine mutex. Each call
 * binds the tenant first, then reads or changes the maps. accountingSnapshot can sync and refresh
 * the chart of accounts before it persists and builds a snapshot; exportLocalBackup writes the
 * three maps into versioned JSON.
 */
/*
 * Turns a backup JSON into sync operations and keeps only the newest non-delete operation for each
 * entity. It then counts how a restore would treat each one against the in-memory entities and
 * trash. previewLocalBackup holds the gate, binds the tenant, checks the format marker, runs
 * backupOperations and tallies adds, replacements and skipped types.
 */
/*
 * Turns a tenant's local backup into sync operations. Under a mutex that guards the in-memory
 * entity and trash maps, it checks the backup's format and tenant, then compares each backed-up
 * operation with the local state. It builds upsert specs for entities that are missing, deleted or
 * trashed, and, when asked, for those that changed. The gate is released before the batch is
 * enqueued and synced.
 */
/*
 * Saves, batch-imports and deletes products for a tenant by queuing Product operations and
 * returning the resulting NativeErpSnapshot. New products are written to the catalog with zero
 * quantity, and any positive opening quantity on an inventory-tracked item is then posted as a
 * draft opening Receipt stock voucher. Existing products, matched by code without regard to case,
 * keep their stored quantity. The save must finish first, because the voucher number and warehouse
 * are taken from the snapshot that the save returns.
 */
/*
 * Turns ERP and HR records into sync operations for one tenant and returns the NativeErpSnapshot
 * that the shared helpers produce. Every public method only delegates: saves go to enqueueAndSync
 * with operation "Upsert", and deletes go to moveToTrashAndSync with operation "Delete".
 * Customers, suppliers and employees are sent under their own entity type, keyed by their bare
 * code or number. Every other record type is wrapped by featureOperationPayload and sent under the
 * one entity type "FeatureOperation". For those, a key of the form "Prefix:number" keeps the
 * record types apart.
 */
/*
 * Turns sales quotations and purchase requisitions into orders, and saves or deletes sales orders,
 * purchase requisitions, purchase orders and purchase budgets, each as a "FeatureOperation" for
 * one tenant. A conversion reads the current snapshot to number the new order, builds the order
 * from the source document, and marks the source "تم التحويل". It then sends the new order and the
 * updated source as one batch. Save calls send one Upsert with an idempotency key built from the
 * record's fields. Delete calls send a Delete through moveToTrashAndSync, and every call returns
 * the snapshot that the sync step produces.
 */
/*
 * Records a purchase return against an existing purchase invoice, and saves unit definitions, by
 * building operation specs that are queued and synced for one tenant. createPurchaseReturn reads
 * one snapshot and checks the requested quantities against that invoice and earlier returns. It
 * then builds a single batch: the return document, an inventory movement and a product update for
 * each line, and a journal entry. Every spec carries an idempotency key, and the unit saves add
 * the current time to their keys.
 */
/*
 * Tenant-bound local store that trashes units and upserts warehouses as feature-operation
 * entities, then attempts a network sync. Unit deletion runs under the mutex, binds the tenant,
 * purges expired trash, trashes ids, persists and reports whether sync succeeded in its snapshot.
 */
/*
 * Deletes warehouses from an insertion-ordered entity map guarded by one mutex, and builds
 * rounded, merged journal lines. A delete binds the tenant, purges expired trash, and moves the
 * warehouse's ids to trash with an operation payload. It then persists, tries a network sync and
 * returns a snapshot.
 */
/*
 * Values outgoing FIFO stock, saves inventory-accounting settings and POS shifts, and closes
 * shifts with a cash journal. outgoingUnitCost reads only the snapshot passed to it and rebuilds
 * cost layers on every call. closeShift reads a snapshot for account rules, builds balanced
 * journal lines, then queues the journal and the closed shift together in one batch.
 */
/*
 * Bills a purchase receipt voucher against a supplier invoice. It checks the voucher, then builds
 * a balanced journal entry from the invoice figures and the role accounts in the tenant snapshot's
 * inventory-accounting rules. It also stamps the voucher with the invoice reference and total. The
 * entry and the updated voucher are queued as one batch and synced, and the resulting snapshot is
 * returned.
 */
/*
 * Converts a stock voucher into an invoice. It first validates the voucher and undoes its stock
 * effect if posted. It then matches each line to a product from a fresh snapshot and creates a
 * purchase or sales invoice. Finally it marks the voucher converted and queues that change for
 * sync.
 */
/*
 * Turns stock vouchers into sync requests, inventory movements and journal lines. Saving requires
 * a voucher number and sends a single save spec through enqueueBatchAndSync. Deleting requires an
 * editable voucher and passes a FeatureOperation record keyed "StockVouchers:<voucherNo>" to
 * moveToTrashAndSync. Journal lines take account rules and product costing from the current
 * snapshot, choose an offset account from the voucher reason, and post every voucher line in
 * either the incoming or the outgoing direction.
 */
/*
 * Validates a stock voucher, then walks its lines by kind (receipt, issue or transfer) against one
 * tenant snapshot. As it goes, it updates an in-memory product map and collects operation specs
 * for movements, an optional journal entry, the changed products and the voucher itself. Every
 * check runs before anything is queued, so a failing line throws and nothing is enqueued. The
 * collected specs go to enqueueBatchAndSync as one batch, and the snapshot it returns is the
 * result.
 */
/*
 * Receives an in-transit stock transfer into its destination warehouse and allows partial receipt.
 * Each voucher line's received quantity is clamped, an inbound movement is queued for what
 * arrived, and the product's quantity is lowered by any shortfall. The shortfall's cost is summed
 * and, when nonzero, booked as a journal entry. All operations, ending with the voucher itself,
 * are collected into one list and handed to enqueueBatchAndSync.
 */
/*
 * Reverses a posted stock voucher and saves or trashes inventory count documents by turning each
 * change into queued operations that are then synced. Reversal reads the current snapshot, builds
 * opposite inventory movements for each line, adjusts in-memory product balances for receipts and
 * issues, may add a reversing journal entry, and re-saves the voucher with a reversed status.
 * Nothing is enqueued until every check has passed.
 */
/*
 * Turns stock counts and import shipments into queued sync operations and returns the snapshot
 * given back by the sync helpers. Posting a count reads the current snapshot, checks the count,
 * then builds operation specs for each line with a difference, covering movements, journal entries
 * and product quantities. A final spec records the count as posted, and all specs go out in one
 * batch call. Import shipments are saved or sent to trash as single feature-operation specs keyed
 * by shipment number.
 */
/*
 * Saves one inventory category for a tenant and queues every change it causes in an ordered
 * outbox. Everything runs under one mutex: validate the category, resolve or create its parent,
 * and reject parent cycles. It then builds the category upsert, parent-label updates for renamed
 * children, and product relinks, and applies each one locally. The result is persisted, a network
 * sync is tried, and a snapshot is returned that is marked online or offline by whether that sync
 * threw.
 */
/*
 * Removes an inventory category and its children in one locked pass, refusing to proceed while any
 * product still names one of them. Categories whose code starts with STORE- are archived through
 * an upsert, others are purged or sent to trash. The pending operations are saved before and after
 * a network sync, and the caller gets a snapshot whose online flag shows whether the sync
 * succeeded.
 */
/*
 * Turns inventory category restores, category deletes and spreadsheet workbook saves into queued
 * "FeatureOperation" entries, each built by featureOperationPayload and keyed by a record code.
 * Restores and saves first check their input, then hand the operation to enqueueBatchAndSync or
 * enqueueAndSync with a stable idempotency key. A delete holds the repository lock while it checks
 * the local snapshot and moves the record to trash. It then persists and tries a network sync.
 */
/*
 * Turns a point-of-sale cart into a priced sales invoice, a balanced journal entry and a payment
 * record, then passes them, with per-product stock updates, to enqueueBatchAndSync as one batch of
 * operations. createPosSale works strictly in order: it validates lines and payments, prices each
 * line with a fixed 15% VAT, adds an optional delivery line, totals the invoice and checks
 * payments against that total. It then derives the postings and operations from the same figures.
 * Amounts pass through round2 at each step, so the invoice, journal and payment record all carry
 * the same rounded totals.
 */
/*
 * Records a point-of-sale return against an earlier sales invoice and queues it for sync as a
 * single batch. The return's lines, prices and VAT are derived from the original invoice lines in
 * the current snapshot, capped by what earlier returns already took back. A balanced journal entry
 * and stock increases for each returned product are built from those lines. All of these are
 * handed together to enqueueBatchAndSync, whose snapshot is returned alongside the new return.
 */
/*
 * Turns a checkout cart into a fully paid sales invoice, a matching posted journal entry and stock
 * updates, then hands them all to enqueueBatchAndSync as one batch. The method prices each line,
 * adds 15% VAT and rounds to cents. It then builds journal lines from the tenant's current
 * snapshot accounting settings and settles small rounding gaps. Monetary values go through round2,
 * which uses Math.rint, so halves round to even.
 */
/*
 * Turns a purchase draft into a priced invoice, a double-entry journal entry and updated product
 * costs and stock, then queues all of them as one sync batch. Invoice totals are rounded to cents
 * first. Journal lines then spread the extra expenses over line costs, in proportion to each
 * line's value, using the inventory accounting rules from the tenant's current snapshot. Product
 * upserts reuse that same expense ratio, so stock value and journal values agree. The invoice and
 * its journal entry share one reference and one accounting date.
 */
/*
 * Checks chart-of-account edits, journal entries and purchase orders on the device, wraps each one
 * as an operation record, and passes it to the enqueue-and-sync helpers, which return a
 * NativeErpSnapshot. Chart accounts and purchase orders go out as "FeatureOperation" records whose
 * payload comes from featureOperationPayload. Journal entries go out as "JournalEntry" records
 * carrying the entry's own JSON. Every check runs before anything is enqueued, so a failed require
 * throws IllegalArgumentException and nothing is sent. The only state held is the device identity,
 * which goes into the journal idempotency keys.
 */
/*
 * Builds double-entry journal entries for cash vouchers and period closings, validates them, and
 * passes each one to enqueueAndSync with a JSON payload and an idempotency key. Each call returns
 * the entry together with the resulting NativeErpSnapshot. A voucher takes its cash account from
 * the caller, else from the tenant's snapshot, else a fixed default. The repository also proposes
 * the next free code for products, customers, suppliers, employees and HR branches, departments
 * and positions.
 */
/*
 * Generates the next sequential document code for many ERP record types, and 12-digit barcodes
 * that avoid a given set; both accept Arabic-Indic digits in existing values. Each public code
 * method takes the number field from its rows and passes it, with a fixed prefix, to nextCode.
 * nextCode normalizes digits, keeps codes with that prefix and returns one past the highest
 * number. generateBarcode builds a set of normalized existing barcodes, then tries
 * time-plus-counter candidates until one is free. The only state kept between calls is the atomic
 * barcode counter, so code numbering depends entirely on the rows the caller passes in.
 */
/*
 * Lists a tenant's trash entries under a mutex. Before listing, it purges expired entries, saves
 * locally, tries a network sync, and saves again. It returns the entries newest-first, with
 * ISO-8601 deletion and expiry times and the whole days left.
 */
/*
 * Keeps an in-memory outbox of sync operations, entity states and trash entries behind one mutex,
 * so each call's bind, purge, mutate, persist and network steps never interleave. A trash restore
 * removes the entry, applies an Upsert rebuilt from its saved payload, persists, then attempts a
 * network sync.
 */
/*
 * Moves a deleted entity into a trash map, saves it, then tries a network sync, all under one
 * mutex. Helpers ending in Locked expect the caller to already hold the gate.
 */
/*
 * Keeps an in-memory outbox of sync operations and a trash of deleted entries, both in
 * insertion-ordered maps. Expired trash entries become Delete operations that are queued in the
 * outbox and passed to applyLocked, then dropped from the trash. Display metadata for trash
 * entries is built from their stored JSON payloads. A single-operation sync delegates to the batch
 * path, and companion helpers give tick timestamps and rounding.
 */
/*
 * Queues a batch of entity changes for one tenant, applies them locally and saves them, then tries
 * to send them over the network, all while holding a single mutex. Each spec becomes a
 * SyncOperation with a random id and a version from nextVersion. Operations are added to the
 * outbox and applied before the first persist, so local state already reflects the batch whether
 * or not sending succeeds.
 */
/*
 * Keeps outbox and entity state in two insertion-ordered maps that are guarded by one Mutex, and
 * methods ending in Locked expect the caller to hold it. syncHrNow takes the lock, binds the
 * tenant and runs the network sync. It refreshes the HR directory only if that sync succeeded,
 * then persists and returns a snapshot with a status message. The chart refresh rebuilds
 * ChartAccount entries from the server snapshot.
 */
/*
 * Mirrors a server HR snapshot into an in-memory map of sync entities. One refresh fetches the
 * snapshot for this device and walks each section. It maps every JSON row into an HR model object
 * and records it as an "Upsert" SyncOperation tagged with the ERP-HR source. Employees are stored
 * under their own entity type, and every other section is wrapped as a FeatureOperation. Entries
 * from other sources that already sit in the map are never overwritten, and the refresh timestamp
 * only moves once every section has been processed.
 */
/*
 * Runs a network sync pass that flushes the outbox, flushes pending category artwork, pulls, and
 * does a second flush-and-pull round when the pull queues more work. On failure it starts one
 * background retry loop for the current tenant, which reads tenant and outbox under the shared
 * mutex.
 */
/*
 * Keeps a local replica of synced entities and exchanges operations with the sync gateway. The
 * outbox is pushed in batches: accepted or conflicting operations leave the outbox, and rejected
 * ones move to the rejected outbox. Pulled pages go through applyLocked, which keeps only the
 * newest version of each entity. For invoices, returns and movements, applyLocked then adjusts the
 * stored product quantity through a derived product state. syncToken is shared by push and pull,
 * and pull advances it page by page.
 */
/*
 * Merges raw warehouse and HR rows into deduplicated, sorted lists, and builds snapshots that
 * reflect the connection state. Each HR merge keeps explicit records keyed by lowercased code. It
 * then adds a generated record for every distinct employee branch, department or position value
 * that no record matches. buildSnapshot updates the shared connection state, then either patches a
 * cached projection or builds and caches a fresh one.
 */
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
/*
 * Keeps one device's sync state in memory for one tenant and saves it as a single JSON file. The
 * state is entity snapshots, a pending outbox, rejected operations and trash. Binding a different
 * tenant clears all of it, including the cursor, and saves the empty state. A one-time convergence
 * step clears the cursor so the next pull is full. After that pull it queues every local entity
 * the cloud did not return, then sets convergenceBootstrapVersion to 1 so neither step runs again.
 * Methods ending in Locked take no lock of their own.
 */
/*
 * Binds the sync repository to one tenant. Every in-memory sync field is reset, and the saved JSON
 * file is reloaded only if it names the same tenant. Entities load before the outbox, so pending
 * operations are replayed on top of them. A stale rereadVersion clears the sync token and causes a
 * rewrite.
 */
package com.pelbevex.erp.data.sync

import android.content.Context
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.OdooChartCatalog
import com.pelbevex.erp.data.model.AccountRef
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.CloudRejectedSyncOperation
import com.pelbevex.erp.data.model.CloudSyncCenterDiagnostics
import com.pelbevex.erp.data.model.CloudSyncDeviceStatus
import com.pelbevex.erp.data.model.CommercialLine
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
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.data.model.MeetingPlan
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.PaymentProviderConfig
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PosPaymentRecord
import com.pelbevex.erp.data.model.PosPaymentSplit
import com.pelbevex.erp.data.model.PosSaleLineRequest
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseDraftLine
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.PurchaseInvoiceLine
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.model.RecordData
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.SalesInvoiceLine
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.SalesReturn
import com.pelbevex.erp.data.model.SalesReturnLine
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.StockVoucherLine
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.SyncDiagnostics
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.VoucherKind
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.model.paymentRole
import com.pelbevex.erp.data.model.salesWarehouse
import com.pelbevex.erp.data.model.SyncedRecordTables
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val BACKGROUND_SYNC_INTERVAL_MS = 15000L
private const val CONVERGENCE_BOOTSTRAP_VERSION = 1
private const val ENTITY_CHART_ACCOUNT = "ChartAccount"
private const val ENTITY_CUSTOMER = "Customer"
private const val ENTITY_FEATURE_OPERATION = "FeatureOperation"
private const val ENTITY_HR_EMPLOYEE = "HrEmployee"
private const val ENTITY_INVENTORY_MOVEMENT = "InventoryMovement"
private const val ENTITY_JOURNAL_ENTRY = "JournalEntry"
private const val ENTITY_PRODUCT = "Product"
private const val ENTITY_PURCHASE_INVOICE = "PurchaseInvoice"
private const val ENTITY_SALES_INVOICE = "SalesInvoice"
private const val ENTITY_SALES_INVOICE_LINE = "SalesInvoiceLine"
private const val ENTITY_SALES_RETURN = "SalesReturn"
private const val ENTITY_SUPPLIER = "Supplier"
private const val HR_OPERATIONAL_REFRESH_WINDOW_MS = 30000L
private const val OP_DELETE = "Delete"
private const val OP_UPSERT = "Upsert"
private const val QUICK_REFRESH_WINDOW_MS = 8000L
private const val REREAD_VERSION = 2100
private const val SYNC_BATCH_SIZE = 250
/**
 * 5184000000 ms is 60 days.
 */
private const val TRASH_RETENTION_MS = 5184000000L

// Collects the trimmed, non-blank string values of keys matching any accepted name (case-insensitive),
// searching nested objects and arrays up to depth 12; returns the value only if exactly one distinct one was found.
internal fun scopeValue(root: JSONObject, acceptedNames: Set<String>): String? {
    // The set drops duplicates, so a value repeated under several matching keys still counts once;
    // trimming before insertion also merges " a" and "a".
    val values = LinkedHashSet<String>()

    fun visit(value: Any?, depth: Int) {
        // The root starts at depth 0, so containers nested deeper than 12 levels are ignored;
        // JSONObject.NULL is treated like a missing value.
        if (depth > 12 || value == null || value == JSONObject.NULL) return
        when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val item = value.opt(key)
                    if (acceptedNames.any { it.equals(key, ignoreCase = true) } && item is String && item.isNotBlank()) {
                        values.add(item.trim())
                    }
                    // A matching key whose value is an object or array is not collected but is
                    // still searched.
                    if (item is JSONObject || item is JSONArray) {
                        visit(item, depth + 1)
                    }
                }
            }
            is JSONArray -> {
                for (index in 0 until value.length()) {
                    visit(value.opt(index), depth + 1)
                }
            }
        }
    }

    visit(root, 0)
    // Returns null when no value was found or when distinct values conflict, such as "a" and "b".
    return values.singleOrNull()
}

/**
 * Holds one tenant's entities, pending outbox and rejected operations in insertion-ordered maps,
 * guarded by gate, and publishes built snapshots both to lock-free fields and to a shared flow.
 */
class NativeSyncRepository(
    context: Context,
    private val api: ApiClient,
    private val device: DeviceIdentity,
    private val categoryArtwork: CategoryArtworkRepository
) {

    private val gate = Mutex()
    private val syncGateway = AndroidSyncApiGateway(api)
    /**
     * The SupervisorJob means a failure in one launched job does not cancel the scope or its other
     * jobs.
     */
    private val retryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Plain lock object that serializes changes to retryJob, backgroundSyncJob and
     * backgroundSyncTenant.
     */
    private val retryScheduleGate = Any()
    @Volatile private var retryJob: Job? = null
    @Volatile private var backgroundSyncJob: Job? = null
    @Volatile private var backgroundSyncTenant: String? = null
    private val file = File(context.filesDir, "pelbevex-native-sync.json")
    private val entities = LinkedHashMap<String, EntityState>()
    private val outbox = LinkedHashMap<String, SyncOperation>()
    private val rejectedOutbox = LinkedHashMap<String, BlockedSyncOperation>()
    private val trash = LinkedHashMap<String, TrashEntry>()
    /**
     * Seeded with the current time in .NET ticks rather than zero.
     */
    private val lastVersion = AtomicLong(dotNetTicksNow())
    private val barcodeSequence = AtomicLong(0L)
    private val networkRefreshInProgress = AtomicBoolean(false)
    private var projectionCacheDirty = true
    private val restoreSkippedTypes: Set<String> = setOf(
        "SalesInvoice",
        "SalesInvoiceLine",
        "SalesReturn",
        "PurchaseInvoice",
        "InventoryMovement",
        "JournalEntry"
    )
    private var convergenceBootstrapVersion: Int = 0
    @Volatile private var hrDirectoryCounts: Pair<Int, Int>? = null
    private var lastHrOperationalRefreshAtMs: Long = 0L
    private var lastSuccessfulSyncAtMs: Long = 0L
    private var projectionCache: NativeErpSnapshot? = null
    @Volatile private var quickSnapshot: NativeErpSnapshot? = null
    @Volatile private var quickSnapshotTenant: String? = null
    private var rereadVersion: Int = 0
    private var syncToken: String? = null
    private var tenantId: String? = null

    /**
     * With replay = 1, a new collector first gets the last emitted pair. With DROP_OLDEST,
     * emitting never suspends, so a slow collector can skip intermediate snapshots.
     */
    private val quickSnapshotEvents = MutableSharedFlow<Pair<String, NativeErpSnapshot>>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    data class LocalBackupPreview(
        val companyName: String,
        val createdAt: String,
        val createdBy: String,
        val sameCompany: Boolean,
        val records: Int,
        val missingNow: Int,
        val changedNow: Int,
        val skippedTransactions: Int,
        val byKind: Map<String, Int>
    )

    /**
     * Returns null for a blank tenant or when the cached snapshot belongs to another tenant.
     */
    fun peekSnapshot(tenant: String): NativeErpSnapshot? =
        quickSnapshot.takeIf { tenant.isNotBlank() && quickSnapshotTenant == tenant }

    fun startBackgroundSync(tenant: String) {
        if (tenant.isBlank()) return
        synchronized(retryScheduleGate) {
            // Keeps the running loop (and its version) when it already serves this tenant.
            if (backgroundSyncTenant == tenant && backgroundSyncJob?.isActive == true) return
            backgroundSyncJob?.cancel()
            backgroundSyncTenant = tenant
            backgroundSyncJob = retryScope.launch {
                var since = 0L
                // The tenant check ends a superseded loop even before its cancellation takes
                // effect.
                while (isActive && backgroundSyncTenant == tenant) {
                    // runCatching keeps a failed refresh from ending the loop. It also swallows
                    // cancellation, which the isActive check just below then catches.
                    runCatching { snapshot(tenant, refresh = true) }
                    if (!isActive || backgroundSyncTenant != tenant) break
                    val waited = runCatching { syncGateway.waitForChange(since) }.getOrNull()

                    // A failed wait backs off 15 seconds and polls again with the same since.
                    if (waited == null) {
                        delay(15_000)
                        continue
                    }

                    // A reply without a version keeps the previous since. For example, since 0 and
                    // reply 42 set since to 42 and wait again; a reply of 43 then sets since to 43
                    // before the next refresh.
                    val version = waited.optLong("version", since)
                    // On the first wait (since == 0) adopt the reported version and wait again, so the first
                    // answer does not trigger a second full refresh; otherwise take the reported version as-is.
                    if (since == 0L && version > 0L) {
                        since = version
                        val wokenByReset = runCatching { syncGateway.waitForChange(since) }.getOrNull()
                        if (wokenByReset == null) {
                            delay(15_000)
                        } else {
                            since = wokenByReset.optLong("version", since)
                        }
                    } else {
                        since = version
                    }
                }
            }
        }
    }

    fun stopBackgroundSync() {
        synchronized(retryScheduleGate) {
            // Clearing the tenant first also stops the loop through its tenant check, besides the
            // cancel.
            backgroundSyncTenant = null
            backgroundSyncJob?.cancel()
            backgroundSyncJob = null
            retryJob?.cancel()
            retryJob = null
        }
    }

    fun observeSnapshots(tenant: String): Flow<NativeErpSnapshot> =
        quickSnapshotEvents
            .filter { (changedTenant, _) -> changedTenant == tenant }
            .map { (_, changedSnapshot) -> changedSnapshot }
            .distinctUntilChanged()

    /**
     * Last known local state.
     *
     * Returns the published snapshot for [tenant] relabelled as local data when there is one;
     * otherwise binds the tenant and rebuilds the snapshot under the gate.
     */
    suspend fun cachedSnapshot(tenant: String): NativeErpSnapshot {
        // This fast path takes no lock and returns a copy, so the published snapshot keeps its own
        // message.
        peekSnapshot(tenant)?.let { return it.copy(syncMessage = "البيانات المحلية") }
        return gate.withLock {
            bindTenantLocked(tenant)
            val snapshot = buildSnapshot(online = true, message = "البيانات المحلية")
            // An empty tenant leaves no published snapshot behind.
            if (entities.isEmpty() && outbox.isEmpty()) {
                // Both fields are cleared together so a later peek finds nothing for an empty
                // tenant and rebuilds instead.
                quickSnapshotTenant = null
                quickSnapshot = null
            }
            snapshot
        }
    }

    /** Invalidate the active projection. Must be called from inside gate.withLock. */
    private fun invalidateProjectionLocked() { projectionCacheDirty = true }

    /**
     * Publish a freshly-built snapshot for the bound tenant. Must be called from inside gate.withLock.
     */
    private fun publishQuickSnapshotLocked(snapshot: NativeErpSnapshot) {
        quickSnapshotTenant = tenantId
        quickSnapshot = snapshot
        // A null or blank tenant still updates the fields above but emits no event.
        val current = tenantId?.takeIf { it.isNotBlank() } ?: return
        quickSnapshotEvents.tryEmit(current to snapshot)
    }

    suspend fun diagnostics(tenant: String, refresh: Boolean = false): SyncDiagnostics {
        // Built outside the lock, so the counts read below come from a second locked section and
        // can include changes made in between.
        val snapshot = snapshot(tenant, refresh)
        return gate.withLock {
            bindTenantLocked(tenant)
            SyncDiagnostics(
                tenantId = tenant,
                deviceId = device.deviceId,
                pendingOperations = outbox.size + categoryArtwork.pendingCount(tenantId.orEmpty()),
                cachedEntities = entities.size,
                syncTokenHint = syncToken?.let { "…${it.takeLast(12)}" } ?: "—",
                localStoreBytes = if (file.exists()) file.length() else 0L,
                online = snapshot.online,
                message = snapshot.syncMessage,
                rejectedOperations = rejectedOutbox.size,
            )
        }
    }

    suspend fun rejectedOperations(tenant: String): List<RejectedSyncOperation> = gate.withLock {
        bindTenantLocked(tenant)
        // The result follows the rejected map's insertion order.
        rejectedOutbox.values.map {
            RejectedSyncOperation(
                operationId = it.operation.operationId,
                entityType = it.operation.entityType,
                entityId = it.operation.entityId,
                reason = it.reason,
                retryGroupId = it.retryGroupId,
            )
        }
    }

    /**
     * Returns false and changes nothing when the id is not in rejectedOutbox; otherwise returns
     * true after the moved entries are persisted.
     */
    suspend fun retryRejectedOperation(tenant: String, operationId: String): Boolean {
        return gate.withLock {
            bindTenantLocked(tenant)
            val rejected = rejectedOutbox[operationId] ?: return@withLock false
            val groupId = rejected.retryGroupId
            // Operations sharing a retry group are moved back to the outbox together.
            val operationsToRetry = if (groupId.isNullOrBlank()) {
                listOf(operationId to rejected)
            } else {
                // The requested id matches its own group, so it is always included. Example: if A
                // and B share group g and C has none, retrying A moves A and B and leaves C. The
                // filter builds a separate list first, so removing entries in the loop does not
                // disturb the iteration.
                rejectedOutbox.filterValues { it.retryGroupId == groupId }.toList()
            }
            operationsToRetry.forEach { (id, blocked) ->
                rejectedOutbox.remove(id)
                outbox[id] = blocked.operation
            }
            // Runs once, after the whole group has moved, so what is saved never holds a
            // half-moved group.
            persistLocked()
            true
        }
    }

    /**
     * The gateway call and parsing run on the IO dispatcher. Missing counts default to zero, and a
     * missing protocol version defaults to one.
     */
    suspend fun cloudSyncCenterDiagnostics(): CloudSyncCenterDiagnostics = withContext(Dispatchers.IO) {
        val json: JSONObject = syncGateway.centerDiagnostics()
        val devices = json.optJSONArray("devices")
        val rejected = json.optJSONArray("rejectedOperations")
        CloudSyncCenterDiagnostics(
            protocolVersion = json.optInt("protocolVersion", 1),
            activeDevices = json.optInt("activeDevices", 0),
            staleDevices = json.optInt("staleDevices", 0),
            pendingOperations = json.optInt("pendingOperations", 0),
            failedOperations = json.optInt("failedOperations", 0),
            unresolvedConflicts = json.optInt("unresolvedConflicts", 0),
            devices = (0 until (devices?.length() ?: 0)).mapNotNull { index ->
                val item = devices?.optJSONObject(index) ?: return@mapNotNull null
                CloudSyncDeviceStatus(
                    deviceId = item.optString("deviceId"),
                    lastSuccessfulSyncAt = item.optString("lastSuccessfulSyncAt").takeIf { it.isNotBlank() && it != "null" },
                    lastPushAt = item.optString("lastPushAt").takeIf { it.isNotBlank() && it != "null" },
                    lastPullAt = item.optString("lastPullAt").takeIf { it.isNotBlank() && it != "null" },
                    pendingOperations = item.optInt("pendingOperations", 0),
                    failedOperations = item.optInt("failedOperations", 0),
                    online = item.optBoolean("online", false),
                    status = item.optString("status")
                )
            },
            rejectedOperations = (0 until (rejected?.length() ?: 0)).mapNotNull { index ->
                val item = rejected?.optJSONObject(index) ?: return@mapNotNull null
                CloudRejectedSyncOperation(
                    deviceId = item.optString("deviceId"),
                    operationId = item.optString("operationId"),
                    entityType = item.optString("entityType"),
                    entityId = item.optString("entityId"),
                    reason = item.optString("reason"),
                    attempts = item.optInt("attempts", 0),
                    firstRejectedAt = item.optString("firstRejectedAt").takeIf { it.isNotBlank() && it != "null" },
                    lastRejectedAt = item.optString("lastRejectedAt").takeIf { it.isNotBlank() && it != "null" },
                    retryGroupId = item.optString("retryGroupId").takeIf { it.isNotBlank() && it != "null" }
                )
            }
        )
    }

    /** Pulls from the server now; the name several screens call. */
    suspend fun refresh(tenant: String): NativeErpSnapshot = snapshot(tenant, refresh = true)

    suspend fun refreshSnapshot(tenant: String): NativeErpSnapshot = snapshot(tenant, refresh = true)

    /** Sends the outbox now; the network pass that does it also pulls. */
    suspend fun flushPending(tenant: String): NativeErpSnapshot = snapshot(tenant, refresh = true)

    suspend fun snapshot(tenant: String, refresh: Boolean): NativeErpSnapshot {
        // While a network refresh is already running, return the cached snapshot
        // right away instead of waiting for the lock.
        if (refresh && networkRefreshInProgress.get()) {
            // If no cached snapshot exists for the tenant, the call falls through and waits on the
            // lock.
            peekSnapshot(tenant)?.let { cached ->
                return cached.copy(syncMessage = "جاري التحديث في الخلفية")
            }
        }

        return gate.withLock {
            bindTenantLocked(tenant)

            if (purgeExpiredTrashLocked()) persistLocked()

            if (!refresh) {
                return@withLock buildSnapshot(
                    online = true,
                    message = "البيانات المحلية"
                )
            }

            val nowMs = System.currentTimeMillis()
            // Example: a last sync at 100000 ms and now at 105000 ms gives 5000, under 8000, so no
            // network call. Any queued operation always forces a sync.
            if (outbox.isEmpty() && lastSuccessfulSyncAtMs > 0 && nowMs - lastSuccessfulSyncAtMs < 8000L) {
                return@withLock buildSnapshot(
                    online = true,
                    message = "محدثة الآن"
                )
            }

            // The finally block resets this, so a thrown error never leaves it stuck true.
            networkRefreshInProgress.set(true)
            try {
                try {
                    syncNetworkLocked()

                    // Refresh the HR directory at most every 30 seconds; a failure
                    // there does not fail the sync.
                    if (nowMs - lastHrOperationalRefreshAtMs >= 30_000L) {
                        runCatching { refreshHrDirectoryLocked() }
                    }
                    persistLocked()
                    buildSnapshot(
                        online = true,
                        message = if (outbox.isEmpty()) "تمت المزامنة" else "توجد ${outbox.size} عملية بانتظار المزامنة"
                    )
                } catch (error: Exception) {
                    // Persists even when the sync throws, so in-memory state is still written.
                    persistLocked()
                    ConnectionState.reason = error.message.orEmpty()
                    buildSnapshot(online = false, message = "")
                }
            } finally {
                networkRefreshInProgress.set(false)
            }
        }
    }

    suspend fun accountingSnapshot(tenant: String, refresh: Boolean): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        // Without refresh, no network call is made, yet the snapshot still reports online as true.
        if (!refresh) return buildSnapshot(online = true, message = "البيانات المحلية")
        var online = false
        var status = try {
            syncNetworkLocked()
            online = true
            "تمت المزامنة"
        } catch (error: Exception) {
            "تعذر الاتصال؛ يتم عرض دليل الحسابات المحلي المتوافق مع Windows. ${error.message.orEmpty()}".trim()
        }
        // The chart refresh runs even after a failed sync. Its error replaces the status only if
        // the status still equals the success literal, so a sync error message is kept, but online
        // is always cleared.
        try {
            refreshRemoteChartOfAccountsLocked()
        } catch (error: Exception) {
            if (status == "تمت المزامنة") status = "تعذر تحديث دليل الحسابات من الخادم؛ يتم عرض آخر نسخة محفوظة والمتوافقة مع Windows. ${error.message.orEmpty()}".trim()
            online = false
        }
        persistLocked()
        // Once online, pending operations replace the status: with 3 queued operations, the
        // message carries the count 3.
        buildSnapshot(online, if (online && outbox.isNotEmpty()) "توجد ${outbox.size} عملية بانتظار المزامنة" else status)
    }

    @Throws(JSONException::class)
    suspend fun exportLocalBackup(tenant: String, companyName: String, userName: String): JSONObject = gate.withLock {
        bindTenantLocked(tenant)
        JSONObject()
            .put("format", "PELBEVEX-BACKUP")
            .put("version", 1)
            .put("tenantId", tenant)
            .put("companyName", companyName)
            .put("createdBy", userName)
            .put("createdAt", Instant.now().toString())
            .put("deviceId", device.deviceId)
            .put("entities", JSONArray().also { all -> entities.values.forEach { all.put(it.operation.toJson()) } })
            .put("outbox", JSONArray().also { all -> outbox.values.forEach { all.put(it.toJson()) } })
            .put("trash", JSONArray().also { all -> trash.values.forEach { all.put(it.toJson()) } })
    }

    private fun backupOperations(root: JSONObject): List<SyncOperation> {
        val all = mutableListOf<SyncOperation>()
        val ents = root.optJSONArray("entities") ?: JSONArray()
        for (i in 0 until ents.length()) {
            // A malformed entry is dropped without error, so the preview total counts only entries
            // that parsed.
            runCatching { SyncOperation.fromJson(ents.getJSONObject(i)) }.onSuccess { all += it }
        }
        val ob = root.optJSONArray("outbox") ?: JSONArray()
        for (i in 0 until ob.length()) {
            runCatching { SyncOperation.fromJson(ob.getJSONObject(i)) }.onSuccess { all += it }
        }
        // Collapse to the single latest operation per entity (highest version).
        val latest = LinkedHashMap<String, MutableList<SyncOperation>>()
        for (op in all) {
            val k = entityKey(op.entityType, op.entityId)
            latest.getOrPut(k) { mutableListOf() }.add(op)
        }
        // maxByOrNull keeps the first of equal maxima, so on a version tie the entry from
        // "entities" beats the outbox one. Versions 3 and 5 yield 5.
        val winners = latest.values.mapNotNull { list -> list.maxByOrNull { it.entityVersion } }
        // Entities whose latest operation is a delete are excluded.
        return winners.filter { !it.operationType.equals("Delete", ignoreCase = true) }
    }

    /**
     * Only added items reach this labelling. A FeatureOperation is grouped by its payload's
     * featureKey, and a parse failure or blank key falls back to the shared label.
     */
    private fun restoreKind(op: SyncOperation): String = when (op.entityType) {
        "Customer" -> "العملاء"
        "Supplier" -> "الموردون"
        "Product" -> "الأصناف"
        "ChartAccount" -> "الحسابات"
        "HrEmployee" -> "الموظفون"
        "FeatureOperation" -> runCatching { org.json.JSONObject(op.payloadJson).optString("featureKey") }
            .getOrDefault(null)?.takeIf { it.isNotBlank() } ?: "بيانات أخرى"
        else -> "بيانات أخرى"
    }

    /** Validates a local backup JSON object and previews what restoring it would do. */
    suspend fun previewLocalBackup(tenant: String, root: JSONObject): LocalBackupPreview = gate.withLock {
        bindTenantLocked(tenant)
        val format = root.optString("format")
        if (format != "PELBEVEX-BACKUP") throw IllegalArgumentException("الملف ليس نسخة احتياطية من PELBEVEX.")
        val ops = backupOperations(root)
        var add = 0
        var replace = 0
        var conflict = 0
        val breakdown = mutableMapOf<String, Int>()
        for (op in ops) {
            // Skipped types never reach the breakdown map.
            if (op.entityType in restoreSkippedTypes) { conflict += 1; continue }
            val key = entityKey(op.entityType, op.entityId)
            val existing = entities[key]
            // An entity that is absent, whose stored operation is a delete, or whose key sits in
            // trash counts as an add.
            val isNew = existing == null || existing.operation.operationType.equals("Delete", ignoreCase = true) || trash.containsKey(key)
            if (isNew) {
                add += 1
                val k = restoreKind(op); breakdown[k] = (breakdown[k] ?: 0) + 1
            } else if (existing!!.operation.payloadJson != op.payloadJson) {
                replace += 1
            }
        }
        LocalBackupPreview(
            companyName = root.optString("companyName"),
            createdAt = root.optString("createdAt"),
            createdBy = root.optString("createdBy"),
            sameCompany = root.optString("tenantId").trim().equals(tenant.trim(), ignoreCase = true),
            records = ops.size, missingNow = add, changedNow = replace, skippedTransactions = conflict,
            byKind = breakdown,
        )
    }

    // Locks the gate, binds the tenant and turns the backup's operations into upsert specs,
    // then releases the gate and enqueues the specs for sync.
    suspend fun restoreLocalBackup(
        tenant: String,
        root: JSONObject,
        includeChanged: Boolean,
    ): NativeErpSnapshot {
        // Throwing inside withLock releases the mutex before the exception propagates.
        val plan = gate.withLock {
            bindTenantLocked(tenant)
            if (root.optString("format") != "PELBEVEX-BACKUP") {
                throw IllegalArgumentException("الملف ليس نسخة احتياطية من PELBEVEX.")
            }
            val fileTenant = root.optString("tenantId")
            // Both sides are trimmed and compared ignoring case, so "T1 " matches "t1".
            if (!fileTenant.trim().equals(tenant.trim(), ignoreCase = true)) {
                throw IllegalArgumentException("هذه النسخة لحساب آخر ولا تُستعاد هنا.")
            }

            // One timestamp is shared by every spec of a restore, and the entity key keeps each
            // operationId unique.
            val stamp = System.currentTimeMillis()
            val specs = mutableListOf<OperationSpec>()
            backupOperations(root).forEach { op ->
                if (op.entityType in restoreSkippedTypes) return@forEach
                val key = entityKey(op.entityType, op.entityId)
                val current = entities[key]?.operation
                val trashed = trash.containsKey(key)
                // An entity counts as missing if it has no local operation, its last one is a
                // Delete (any case), or it sits in the trash. Missing entities are always
                // restored, and present ones only when includeChanged is set and the payload
                // differs.
                val missing = current == null || current.operationType.equals("Delete", true) || trashed
                if (!missing) {
                    if (!includeChanged) return@forEach
                    // The payloads are compared as raw strings, so the same fields in a different
                    // key order count as changed.
                    if (current!!.payloadJson == op.payloadJson) return@forEach
                }
                // A payload that fails to parse is skipped without failing the restore.
                val payload = runCatching { JSONObject(op.payloadJson) }.getOrNull() ?: return@forEach

                // التعافي من النسخة لا يمحو الواقع المحلي الأحدث: إن وجد المنتج محلياً،
                // تُصان كمياته وتكاليفه المتراكمة، ولا تُكتب صفرية أبداً.
                if (!missing && op.entityType == "Product") {
                    val localPayload = runCatching { JSONObject(current!!.payloadJson) }.getOrNull()
                    if (localPayload != null) {
                        // optDouble falls back to 0.0 when the local payload lacks the key.
                        payload.put("quantity", localPayload.optDouble("quantity", 0.0))
                        payload.put("cost", localPayload.optDouble("cost", 0.0))
                    }
                }

                specs += OperationSpec(
                    entityType = op.entityType,
                    entityId = op.entityId,
                    operationType = "Upsert",
                    payload = payload,
                    stableIdempotencyKey = "backup-restore:$stamp:$key",
                )
            }
            specs
        }

        // This check runs after the lock is released, so an empty plan fails without enqueueing
        // anything.
        if (plan.isEmpty()) {
            throw IllegalArgumentException("لا يوجد ما يُستعاد: البيانات الحالية تحتوي كل ما في النسخة.")
        }
        return enqueueBatchAndSync(tenant, plan)
    }

    suspend fun saveProduct(
        tenant: String,
        product: Product,
    ): NativeErpSnapshot {
        val currentState = snapshot(tenant, false)
        val existing = currentState.products.firstOrNull { it.code.equals(product.code, ignoreCase = true) }
        if (existing != null) {
            // Existing products keep their stored quantity.
            return enqueueAndSync(
                tenant,
                "Product",
                product.code,
                "Upsert",
                product.copy(quantity = existing.quantity).toPayload(),
            )
        }
        // This check runs only for new products; an existing product's quantity is replaced by the
        // stored one instead.
        require(product.quantity >= 0.0) { "الكمية الافتتاحية لا تكون سالبة." }
        // The catalog row starts at zero so that the opening stock is counted once, through the
        // voucher.
        val catalogProduct = product.copy(quantity = 0.0)
        val savedState = enqueueAndSync(
            tenant,
            "Product",
            product.code,
            "Upsert",
            catalogProduct.toPayload(),
        )
        // A quantity of 5 with trackInventory true posts a voucher line of 5, while a quantity of
        // 0 or an untracked item returns the saved state as is.
        val openingItems = listOf(product).filter { it.trackInventory && it.quantity > 0.0 }
        if (openingItems.isEmpty()) return savedState
        val afterOpening = postOpeningVoucher(tenant, savedState, openingItems)
        return afterOpening
    }

    private suspend fun postOpeningVoucher(
        tenant: String,
        currentState: NativeErpSnapshot,
        items: List<Product>,
    ): NativeErpSnapshot {
        // The first non-blank createdBy serves as both the voucher's responsible person and the
        // posting actor.
        val actor = items.asSequence().map { it.createdBy }.firstOrNull { it.isNotBlank() }.orEmpty()
        val voucherNo = nextStockVoucherNo("Receipt", currentState.stockVouchers)
        // Falls back to a fixed default name when no sales warehouse is found or its name is
        // blank.
        val warehouse = currentState.warehouses.salesWarehouse()?.name?.takeIf { it.isNotBlank() } ?: "المستودع الرئيسي"
        val voucher = StockVoucher(
            voucherNo = voucherNo,
            kind = "Receipt",
            date = LocalDate.now().toString(),
            status = "مسودة",
            reason = "opening",
            warehouse = warehouse,
            partner = if (items.size == 1) "رصيد افتتاحي عند إنشاء الصنف" else "أرصدة افتتاحية لأصناف مستوردة",
            createdBy = actor,
            lines = items.map {
                // The name falls back from Arabic to English to the code, the unit defaults to a
                // fixed unit, and a negative cost becomes 0.
                StockVoucherLine(
                    productCode = it.code,
                    productName = it.arabicName.ifBlank { it.englishName }.ifBlank { it.code },
                    unit = it.unit.ifBlank { "حبة" },
                    quantity = it.quantity,
                    unitCost = it.cost.coerceAtLeast(0.0),
                )
            },
        )
        val result = postStockVoucher(tenant, voucher, actor)
        return result
    }

    suspend fun saveProductsBatch(
        tenant: String,
        products: List<Product>,
    ): NativeErpSnapshot {
        // Duplicate codes keep the last product, so "AB1" followed by " ab1" keeps the second.
        val deduped = products.associateBy { it.code.trim().lowercase(Locale.ROOT) }
        deduped.values.forEach { product -> require(product.code.isNotBlank()) { "كود الصنف مطلوب للاستيراد." } }
        require(deduped.isNotEmpty()) { "لا توجد أصناف جديدة أو معدلة للاستيراد." }

        val currentState = snapshot(tenant, false)
        val existingByCode = currentState.products.associateBy { it.code.trim().lowercase(Locale.ROOT) }
        // Opening balances apply only to codes not already in the snapshot, the same rule that
        // saveProduct uses.
        val openingItems = deduped.entries
            .filter { !existingByCode.containsKey(it.key) && it.value.trackInventory && it.value.quantity > 0.0 }
            .map { it.value }
        val operations = deduped.entries.map { (code, product) ->
            val existing = existingByCode[code]
            val payloadProduct = if (existing != null) product.copy(quantity = existing.quantity) else product.copy(quantity = 0.0)
            OperationSpec(
                "Product",
                product.code,
                "Upsert",
                payloadProduct.toPayload(),
            )
        }
        // All upserts go in one batch, so a single voucher then covers every new tracked item.
        val savedState = enqueueBatchAndSync(tenant, operations)
        if (openingItems.isEmpty()) return savedState
        val afterOpening = postOpeningVoucher(tenant, savedState, openingItems)
        return afterOpening
    }

    suspend fun deleteProduct(
        tenant: String,
        product: Product,
    ): NativeErpSnapshot {
        val result = moveToTrashAndSync(
            tenant,
            "Product",
            product.code,
            "Delete",
            JSONObject().put("code", product.code),
        )
        return result
    }


    /**
     * The key is customer.code alone, so two customers with the same code map to the same key. No
     * sixth argument is passed, unlike the feature-operation saves further down.
     */
    suspend fun saveCustomer(tenant: String, customer: Customer): NativeErpSnapshot =
        enqueueAndSync(tenant, "Customer", customer.code, "Upsert", customer.toPayload())

    /**
     * The delete payload is a new JSONObject holding only "code", so the helper gets the code
     * twice, as key and as payload, and none of the customer's other fields.
     */
    suspend fun deleteCustomer(tenant: String, customer: Customer): NativeErpSnapshot =
        moveToTrashAndSync(tenant, "Customer", customer.code, "Delete", JSONObject().put("code", customer.code))

    /**
     * Same shape as saveCustomer but with entity type "Supplier", so a customer and a supplier
     * that share a code still differ by entity type.
     */
    suspend fun saveSupplier(tenant: String, supplier: Supplier): NativeErpSnapshot =
        enqueueAndSync(tenant, "Supplier", supplier.code, "Upsert", supplier.toPayload())

    suspend fun deleteSupplier(tenant: String, supplier: Supplier): NativeErpSnapshot =
        moveToTrashAndSync(tenant, "Supplier", supplier.code, "Delete", JSONObject().put("code", supplier.code))

    /**
     * Keys by employeeNo and sends the model's own toPayload under "HrEmployee" rather than a
     * feature-operation wrapper.
     */
    suspend fun saveEmployee(tenant: String, employee: HrEmployee): NativeErpSnapshot =
        enqueueAndSync(tenant, "HrEmployee", employee.employeeNo, "Upsert", employee.toPayload())

    /**
     * The escaped label, the operation name, the row's toFields result and branchCode go to
     * featureOperationPayload, and the key is "HrBranches:" plus the code. The last argument joins
     * chosen fields with colons: branchCode "B1", arabicName "N", city "C" and isActive true give
     * "hr-branch:B1:N:C:true". A save that changes any of those four values therefore yields a
     * different string.
     */
    suspend fun saveHrBranch(tenant: String, row: HrBranchRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrBranches:${row.branchCode}",
        "Upsert",
        featureOperationPayload("\u0641\u0631\u0648\u0639 \u0627\u0644\u0645\u0648\u0627\u0631\u062f \u0627\u0644\u0628\u0634\u0631\u064a\u0629", "Upsert", row.toFields(), row.branchCode),
        "hr-branch:${row.branchCode}:${row.arabicName}:${row.city}:${row.isActive}"
    )

    /**
     * The string holds both branchCode and parentDepartmentCode, so re-parenting a department
     * changes it even when the name stays. Kotlin templates write a null value as the text "null".
     */
    suspend fun saveHrDepartment(tenant: String, row: HrDepartmentRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrDepartments:${row.departmentCode}",
        "Upsert",
        featureOperationPayload("\u0625\u062f\u0627\u0631\u0627\u062a \u0627\u0644\u0645\u0648\u0627\u0631\u062f \u0627\u0644\u0628\u0634\u0631\u064a\u0629", "Upsert", row.toFields(), row.departmentCode),
        "hr-department:${row.departmentCode}:${row.arabicName}:${row.branchCode}:${row.parentDepartmentCode}:${row.isActive}"
    )

    /**
     * Department and job grade codes are part of the string, so reassigning a position to another
     * grade alters it.
     */
    suspend fun saveHrPosition(tenant: String, row: HrPositionRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrPositions:${row.positionCode}",
        "Upsert",
        featureOperationPayload("\u0648\u0638\u0627\u0626\u0641 \u0627\u0644\u0645\u0648\u0627\u0631\u062f \u0627\u0644\u0628\u0634\u0631\u064a\u0629", "Upsert", row.toFields(), row.positionCode),
        "hr-position:${row.positionCode}:${row.arabicName}:${row.departmentCode}:${row.jobGradeCode}:${row.isActive}"
    )

    /**
     * minSalary and maxSalary enter the string in their toString form. A range of 1000 to 5000
     * adds ":1000:5000" for integers, or ":1000.0:5000.0" for doubles.
     */
    suspend fun saveHrJobGrade(tenant: String, row: HrJobGradeRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrJobGrades:${row.gradeCode}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u062f\u0631\u062c\u0627\u062a \u0627\u0644\u0648\u0638\u064a\u0641\u064a\u0629", "Upsert", row.toFields(), row.gradeCode),
        "hr-grade:${row.gradeCode}:${row.arabicName}:${row.minSalary}:${row.maxSalary}:${row.isActive}"
    )

    /**
     * The key prefix is the singular "HrPayroll", so a payrollNo of "P-7" gives the key
     * "HrPayroll:P-7"; netSalary and status are tracked in the string.
     */
    suspend fun saveHrPayroll(tenant: String, row: HrPayrollRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrPayroll:${row.payrollNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0631\u0648\u0627\u062a\u0628", "Upsert", row.toFields(), row.payrollNo),
        "hr-payroll:${row.payrollNo}:${row.employeeNo}:${row.period}:${row.netSalary}:${row.status}"
    )

    /**
     * The string tracks expiryDate and status, so renewing a document or changing its status
     * produces a new string for the same key.
     */
    suspend fun saveHrDocument(tenant: String, row: HrDocumentRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrDocuments:${row.documentNo}",
        "Upsert",
        featureOperationPayload("\u0645\u0633\u062a\u0646\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0638\u0641\u064a\u0646", "Upsert", row.toFields(), row.documentNo),
        "hr-document:${row.documentNo}:${row.employeeNo}:${row.documentType}:${row.expiryDate}:${row.status}"
    )

    /**
     * Uses the exact key and escaped label that saveHrDocument uses, so both calls name
     * "HrDocuments:number". Editing the prefix or label in only one of the pair would make them
     * refer to different keys.
     */
    suspend fun deleteHrDocument(tenant: String, row: HrDocumentRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrDocuments:${row.documentNo}",
        "Delete",
        featureOperationPayload("\u0645\u0633\u062a\u0646\u062f\u0627\u062a \u0627\u0644\u0645\u0648\u0638\u0641\u064a\u0646", "Delete", row.toFields(), row.documentNo)
    )

    /**
     * Start and end dates are both in the string, so moving either date changes it.
     */
    suspend fun saveHrLeave(tenant: String, row: HrLeaveRequest): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrLeaves:${row.leaveNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0625\u062c\u0627\u0632\u0627\u062a", "Upsert", row.toFields(), row.leaveNo),
        "hr-leave:${row.leaveNo}:${row.employeeNo}:${row.startDate}:${row.endDate}:${row.status}"
    )

    /**
     * Unlike the customer and supplier deletes, feature-operation deletes carry the row's full
     * toFields result, with "Delete" given both to the payload builder and as the operation
     * argument.
     */
    suspend fun deleteHrLeave(tenant: String, row: HrLeaveRequest): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrLeaves:${row.leaveNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0625\u062c\u0627\u0632\u0627\u062a", "Delete", row.toFields(), row.leaveNo)
    )

    /**
     * Both amount and paidAmount are tracked, so each repayment that changes paidAmount changes
     * the string while the key "HrLoans:loanNo" stays fixed.
     */
    suspend fun saveHrLoan(tenant: String, row: HrLoanRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrLoans:${row.loanNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0633\u0644\u0641 \u0648\u0627\u0644\u0642\u0631\u0648\u0636", "Upsert", row.toFields(), row.loanNo),
        "hr-loan:${row.loanNo}:${row.employeeNo}:${row.amount}:${row.paidAmount}:${row.status}"
    )

    /**
     * The key and label must stay identical to saveHrLoan for the delete to name the same loan.
     */
    suspend fun deleteHrLoan(tenant: String, row: HrLoanRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrLoans:${row.loanNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0633\u0644\u0641 \u0648\u0627\u0644\u0642\u0631\u0648\u0636", "Delete", row.toFields(), row.loanNo)
    )

    /**
     * The string holds amount and period, so moving a reward to another period alters it under the
     * same key.
     */
    suspend fun saveHrReward(tenant: String, row: HrRewardRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrRewards:${row.rewardNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0645\u0643\u0627\u0641\u0622\u062a \u0648\u0627\u0644\u062d\u0648\u0627\u0641\u0632", "Upsert", row.toFields(), row.rewardNo),
        "hr-reward:${row.rewardNo}:${row.employeeNo}:${row.amount}:${row.period}:${row.status}"
    )

    /**
     * Shares the key and label with saveHrReward; no sixth argument is passed on deletes.
     */
    suspend fun deleteHrReward(tenant: String, row: HrRewardRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrRewards:${row.rewardNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0645\u0643\u0627\u0641\u0622\u062a \u0648\u0627\u0644\u062d\u0648\u0627\u0641\u0632", "Delete", row.toFields(), row.rewardNo)
    )

    /**
     * The key prefix is "HrPerformance", not the model's full name, and both score and status feed
     * the string.
     */
    suspend fun saveHrPerformanceReview(tenant: String, row: HrPerformanceReview): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrPerformance:${row.reviewNo}",
        "Upsert",
        featureOperationPayload("\u062a\u0642\u064a\u064a\u0645 \u0627\u0644\u0623\u062f\u0627\u0621", "Upsert", row.toFields(), row.reviewNo),
        "hr-performance:${row.reviewNo}:${row.employeeNo}:${row.period}:${row.score}:${row.status}"
    )

    /**
     * Must keep the "HrPerformance" prefix used by saveHrPerformanceReview so both calls refer to
     * the same review.
     */
    suspend fun deleteHrPerformanceReview(tenant: String, row: HrPerformanceReview): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrPerformance:${row.reviewNo}",
        "Delete",
        featureOperationPayload("\u062a\u0642\u064a\u064a\u0645 \u0627\u0644\u0623\u062f\u0627\u0621", "Delete", row.toFields(), row.reviewNo)
    )

    /**
     * The string includes host and port as well as branch and status, so pointing a device at
     * another address changes it.
     */
    suspend fun saveHrBiometricDevice(tenant: String, row: HrBiometricDevice): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrBiometricDevices:${row.deviceNo}",
        "Upsert",
        featureOperationPayload("\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u062d\u0636\u0648\u0631 \u0648\u0627\u0644\u0627\u0646\u0635\u0631\u0627\u0641", "Upsert", row.toFields(), row.deviceNo),
        "hr-biometric:${row.deviceNo}:${row.branch}:${row.host}:${row.port}:${row.status}"
    )

    /**
     * Matches the key and label of saveHrBiometricDevice.
     */
    suspend fun deleteHrBiometricDevice(tenant: String, row: HrBiometricDevice): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrBiometricDevices:${row.deviceNo}",
        "Delete",
        featureOperationPayload("\u0623\u062c\u0647\u0632\u0629 \u0627\u0644\u062d\u0636\u0648\u0631 \u0648\u0627\u0644\u0627\u0646\u0635\u0631\u0627\u0641", "Delete", row.toFields(), row.deviceNo)
    )

    /**
     * Six fields form the string, including checkIn, checkOut and source. A record whose check-out
     * is filled in later therefore gives a different string from its first save.
     */
    suspend fun saveHrAttendance(tenant: String, row: HrAttendanceRecord): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "HrAttendance:${row.attendanceNo}",
        "Upsert",
        featureOperationPayload("\u062d\u0631\u0643\u0627\u062a \u0627\u0644\u062d\u0636\u0648\u0631", "Upsert", row.toFields(), row.attendanceNo),
        "hr-attendance:${row.attendanceNo}:${row.employeeNo}:${row.attendanceDate}:${row.checkIn}:${row.checkOut}:${row.source}"
    )

    /**
     * Shares the "HrAttendance" prefix and label with saveHrAttendance.
     */
    suspend fun deleteHrAttendance(tenant: String, row: HrAttendanceRecord): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "HrAttendance:${row.attendanceNo}",
        "Delete",
        featureOperationPayload("\u062d\u0631\u0643\u0627\u062a \u0627\u0644\u062d\u0636\u0648\u0631", "Delete", row.toFields(), row.attendanceNo)
    )

    /**
     * Projects use the plain prefix "Projects". The string includes plannedCost and
     * progressPercent, so a progress update from 40 to 50 changes it.
     */
    suspend fun saveProject(tenant: String, project: ErpProject): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "Projects:${project.projectNo}",
        "Upsert",
        featureOperationPayload("\u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Upsert", project.toFields(), project.projectNo),
        "project:${project.projectNo}:${project.projectName}:${project.plannedCost}:${project.progressPercent}:${project.status}"
    )

    /**
     * Sends the project's full fields with "Delete" under the same key as saveProject.
     */
    suspend fun deleteProject(tenant: String, project: ErpProject): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "Projects:${project.projectNo}",
        "Delete",
        featureOperationPayload("\u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Delete", project.toFields(), project.projectNo)
    )

    /**
     * The string ties the task to its projectNo and tracks progress, status and dueDate.
     */
    suspend fun saveProjectTask(tenant: String, task: ErpProjectTask): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "ProjectTasks:${task.taskNo}",
        "Upsert",
        featureOperationPayload("\u0645\u0647\u0627\u0645 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Upsert", task.toFields(), task.taskNo),
        "project-task:${task.taskNo}:${task.projectNo}:${task.progressPercent}:${task.status}:${task.dueDate}"
    )

    /**
     * Matches the "ProjectTasks" key and label used by saveProjectTask.
     */
    suspend fun deleteProjectTask(tenant: String, task: ErpProjectTask): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "ProjectTasks:${task.taskNo}",
        "Delete",
        featureOperationPayload("\u0645\u0647\u0627\u0645 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Delete", task.toFields(), task.taskNo)
    )

    /**
     * The string includes referenceNo along with projectNo, amount and status.
     */
    suspend fun saveProjectCost(tenant: String, cost: ErpProjectCost): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "ProjectCosts:${cost.costNo}",
        "Upsert",
        featureOperationPayload("\u062a\u0643\u0627\u0644\u064a\u0641 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Upsert", cost.toFields(), cost.costNo),
        "project-cost:${cost.costNo}:${cost.projectNo}:${cost.amount}:${cost.referenceNo}:${cost.status}"
    )

    /**
     * Matches the "ProjectCosts" key and label used by saveProjectCost.
     */
    suspend fun deleteProjectCost(tenant: String, cost: ErpProjectCost): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "ProjectCosts:${cost.costNo}",
        "Delete",
        featureOperationPayload("\u062a\u0643\u0627\u0644\u064a\u0641 \u0627\u0644\u0645\u0634\u0627\u0631\u064a\u0639", "Delete", cost.toFields(), cost.costNo)
    )

    /**
     * The key is "SalesQuotations:" plus quotationNo. The string records customerCode, total,
     * status and validUntil, so extending validity alone changes it.
     */
    suspend fun saveSalesQuotation(tenant: String, quotation: SalesQuotation): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "SalesQuotations:${quotation.quotationNo}",
        "Upsert",
        featureOperationPayload("\u0639\u0631\u0648\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631", "Upsert", quotation.toFields(), quotation.quotationNo),
        "sales-quotation:${quotation.quotationNo}:${quotation.customerCode}:${quotation.total}:${quotation.status}:${quotation.validUntil}"
    )

    /**
     * Uses the same key and label as saveSalesQuotation, and passes the full quotation fields to
     * the payload builder.
     */
    suspend fun deleteSalesQuotation(tenant: String, quotation: SalesQuotation): NativeErpSnapshot = moveToTrashAndSync(
        tenant,
        "FeatureOperation",
        "SalesQuotations:${quotation.quotationNo}",
        "Delete",
        featureOperationPayload("\u0639\u0631\u0648\u0636 \u0627\u0644\u0623\u0633\u0639\u0627\u0631", "Delete", quotation.toFields(), quotation.quotationNo)
    )


    /**
     * Returns the new order together with the refreshed snapshot, so the caller gets the generated
     * order number without searching the snapshot.
     */
    suspend fun convertSalesQuotationToOrder(
        tenant: String,
        quotation: SalesQuotation
    ): Pair<SalesOrder, NativeErpSnapshot> {
        // Runs before the snapshot is read, so an empty quotation throws IllegalArgumentException
        // and nothing is queued.
        require(quotation.lines.isNotEmpty()) { "عرض السعر لا يحتوي على بنود." }
        // The existing sales orders are needed so that nextSalesOrderCode picks a number not
        // already in use.
        val current = snapshot(tenant, false)
        // The order takes the customer, notes and lines straight from the quotation, and the
        // quotation's validUntil becomes its expected date; orderDate is an ISO-8601 UTC instant
        // string ending in "Z".
        val order = SalesOrder(
            orderNo = nextSalesOrderCode(current.salesOrders),
            orderDate = Instant.now().toString(),
            customerCode = quotation.customerCode,
            customerName = quotation.customerName,
            sourceQuotationNo = quotation.quotationNo,
            expectedDate = quotation.validUntil,
            status = "مفتوح",
            notes = quotation.notes,
            lines = quotation.lines
        )
        // copy leaves the caller's quotation object unchanged; only the queued payload carries the
        // new status.
        val convertedQuotation = quotation.copy(status = "تم التحويل")
        // Both specs go in one batch so the order and the source's converted status are submitted
        // together. Each key holds both the quotation number and the order number, so converting
        // the same quotation into a differently numbered order produces distinct keys.
        val refreshed = enqueueBatchAndSync(
            tenant = tenant,
            specs = listOf(
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "SalesOrders:${order.orderNo}",
                    operationType = "Upsert",
                    payload = featureOperationPayload("أوامر البيع", "Upsert", order.toFields(), order.orderNo),
                    stableIdempotencyKey = "sales-order-from-quote:${quotation.quotationNo}:${order.orderNo}"
                ),
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "SalesQuotations:${quotation.quotationNo}",
                    operationType = "Upsert",
                    payload = featureOperationPayload(
                        "عروض الأسعار",
                        "Upsert",
                        convertedQuotation.toFields(),
                        convertedQuotation.quotationNo
                    ),
                    stableIdempotencyKey = "sales-quotation-converted:${quotation.quotationNo}:${order.orderNo}"
                )
            )
        )
        return order to refreshed
    }

    /**
     * The key joins order number, customer code, total, status and expected date, so saving an
     * order again with those five values unchanged gives the same key.
     */
    suspend fun saveSalesOrder(tenant: String, order: SalesOrder): NativeErpSnapshot = enqueueAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "SalesOrders:${order.orderNo}",
        operationType = "Upsert",
        body = featureOperationPayload("أوامر البيع", "Upsert", order.toFields(), order.orderNo),
        stableIdempotencyKey = "sales-order:${order.orderNo}:${order.customerCode}:${order.total}:${order.status}:${order.expectedDate}"
    )

    /**
     * The full field set is sent with the Delete, and the entityId "SalesOrders:<orderNo>" matches
     * the one used by the save.
     */
    suspend fun deleteSalesOrder(tenant: String, order: SalesOrder): NativeErpSnapshot = moveToTrashAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "SalesOrders:${order.orderNo}",
        operationType = "Delete",
        payload = featureOperationPayload("أوامر البيع", "Delete", order.toFields(), order.orderNo)
    )

    /**
     * Same pattern as saveSalesOrder; here the key uses request number, department, estimated
     * total, status and required date.
     */
    suspend fun savePurchaseRequisition(
        tenant: String,
        request: PurchaseRequisition
    ): NativeErpSnapshot = enqueueAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "PurchaseRequisitions:${request.requestNo}",
        operationType = "Upsert",
        body = featureOperationPayload(
            "طلبات الشراء",
            "Upsert",
            request.toFields(),
            request.requestNo
        ),
        stableIdempotencyKey = "purchase-requisition:${request.requestNo}:${request.department}:${request.estimatedTotal}:${request.status}:${request.requiredDate}"
    )

    /**
     * Mirrors deleteSalesOrder for requisitions, using the same entityId format as
     * savePurchaseRequisition.
     */
    suspend fun deletePurchaseRequisition(
        tenant: String,
        request: PurchaseRequisition
    ): NativeErpSnapshot = moveToTrashAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "PurchaseRequisitions:${request.requestNo}",
        operationType = "Delete",
        payload = featureOperationPayload(
            "طلبات الشراء",
            "Delete",
            request.toFields(),
            request.requestNo
        )
    )

    /**
     * The supplier is passed in because a requisition carries no supplier; its code goes into both
     * the order and the batch key.
     */
    suspend fun convertPurchaseRequisitionToOrder(
        tenant: String,
        request: PurchaseRequisition,
        supplier: Supplier
    ): Pair<PurchaseOrderDocument, NativeErpSnapshot> {
        // Throws before any read or write when the requisition has no lines.
        require(request.lines.isNotEmpty()) { "طلب الشراء لا يحتوي على بنود." }
        val current = snapshot(tenant, false)
        // supplierName falls back from arabicName to englishName to code; ifBlank also treats
        // whitespace-only names as blank. For example, a blank arabicName and a blank englishName
        // leave the code as the name.
        val order = PurchaseOrderDocument(
            orderNo = nextPurchaseOrderCode(current.purchaseOrders),
            orderDate = Instant.now().toString(),
            supplierCode = supplier.code,
            supplierName = supplier.arabicName.ifBlank { supplier.englishName.ifBlank { supplier.code } },
            sourceRequisitionNo = request.requestNo,
            expectedDate = request.requiredDate,
            status = "مفتوح",
            notes = request.notes,
            lines = request.lines
        )
        // Only the payload carries the converted status; the caller's request object is not
        // modified.
        val convertedRequest = request.copy(status = "تم التحويل")
        // Pairs the new purchase order with the converted requisition in one batch, as
        // convertSalesQuotationToOrder does.
        val refreshed = enqueueBatchAndSync(
            tenant = tenant,
            specs = listOf(
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "PurchaseOrders:${order.orderNo}",
                    operationType = "Upsert",
                    payload = featureOperationPayload("أوامر الشراء", "Upsert", order.toFields(), order.orderNo),
                    stableIdempotencyKey = "purchase-order-from-request:${request.requestNo}:${order.orderNo}:${supplier.code}"
                ),
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "PurchaseRequisitions:${request.requestNo}",
                    operationType = "Upsert",
                    payload = featureOperationPayload(
                        "طلبات الشراء",
                        "Upsert",
                        convertedRequest.toFields(),
                        convertedRequest.requestNo
                    ),
                    stableIdempotencyKey = "purchase-requisition-converted:${request.requestNo}:${order.orderNo}"
                )
            )
        )
        return order to refreshed
    }

    /**
     * The key joins order number, supplier code, total, status and expected date.
     */
    suspend fun savePurchaseOrder(tenant: String, order: PurchaseOrderDocument): NativeErpSnapshot = enqueueAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "PurchaseOrders:${order.orderNo}",
        operationType = "Upsert",
        body = featureOperationPayload("أوامر الشراء", "Upsert", order.toFields(), order.orderNo),
        stableIdempotencyKey = "purchase-order:${order.orderNo}:${order.supplierCode}:${order.total}:${order.status}:${order.expectedDate}"
    )

    suspend fun deletePurchaseOrder(tenant: String, order: PurchaseOrderDocument): NativeErpSnapshot = moveToTrashAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "PurchaseOrders:${order.orderNo}",
        operationType = "Delete",
        payload = featureOperationPayload("أوامر الشراء", "Delete", order.toFields(), order.orderNo)
    )

    @Throws(JSONException::class)
    suspend fun savePurchaseBudget(tenant: String, budget: PurchaseBudget): NativeErpSnapshot = enqueueAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "PurchaseBudgets:${budget.budgetNo}",
        operationType = "Upsert",
        body = featureOperationPayload("موازنة المشتريات", "Upsert", budget.toFields(), budget.budgetNo),
        stableIdempotencyKey = "purchase-budget:${budget.budgetNo}:${budget.period}:${budget.totalBudget}:${budget.status}"
    )

    /**
     * Sends the budget's full fields with the Delete under the same "PurchaseBudgets:<budgetNo>"
     * entityId used by savePurchaseBudget.
     */
    @Throws(JSONException::class)
    suspend fun deletePurchaseBudget(tenant: String, budget: PurchaseBudget): NativeErpSnapshot = moveToTrashAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = "PurchaseBudgets:${budget.budgetNo}",
        operationType = "Delete",
        payload = featureOperationPayload("موازنة المشتريات", "Delete", budget.toFields(), budget.budgetNo)
    )

    suspend fun createPurchaseReturn(
        tenant: String,
        originalInvoiceNo: String,
        returnQuantities: Map<String, Double>,
        reason: String,
        warehouse: String,
    ): Pair<PurchaseReturnDocument, NativeErpSnapshot> {
        // All checks below run against this one snapshot, and nothing is re-read before the batch
        // is queued.
        val current = snapshot(tenant, false)
        // The invoice number is matched case-insensitively and the first match wins. If nothing
        // matches, error throws IllegalStateException.
        val invoice = current.purchaseInvoices.firstOrNull { it.invoiceNo.equals(originalInvoiceNo, true) }
            ?: error("لم يتم العثور على فاتورة الشراء الأصلية.")
        val requestedLines = returnQuantities
            .filterValues { it > 0.0001 }
        require(requestedLines.isNotEmpty()) { "حدد كمية مرتجعة واحدة على الأقل." }
        val previousReturns = current.purchaseReturns.filter {
            it.originalInvoiceNo.equals(invoice.invoiceNo, true)
        }
        // Only invoice lines are mapped, so requested codes that are not on the invoice are
        // skipped without error. If every code is skipped, the check after this block rejects the
        // return.
        val returnLines = invoice.lines.mapNotNull { line ->
            val requested = requestedLines[line.productCode] ?: return@mapNotNull null
            // Quantity of this product already returned against the same invoice
            val alreadyReturned = previousReturns.flatMap { it.lines }
                .filter { it.productCode.equals(line.productCode, true) }
                .sumOf { it.quantity }
            // For example, 10 invoiced and 4 already returned leaves 6. A request of 6.00005
            // passes because of the tolerance, but 6.1 fails the requirement.
            val available = (line.quantity - alreadyReturned).coerceAtLeast(0.0)
            require(requested <= available + 0.0001) {
                "كمية المرتجع للصنف ${line.productName} تتجاوز المتاح (${round2(available)})."
            }
            // The return line is priced at the invoice's unit cost, with the sixth value set to
            // zero and the invoice's VAT rate kept.
            CommercialLine(line.productCode, line.productName, line.unit, requested, line.unitCost, 0.0, line.vatRate)
        }
        require(returnLines.isNotEmpty()) { "لا توجد بنود صالحة للمرتجع." }
        val returnNo = nextPurchaseReturnCode(current.purchaseReturns)
        val document = PurchaseReturnDocument(
            returnNo = returnNo,
            returnDate = Instant.now().toString(),
            supplierCode = invoice.supplierCode,
            supplierName = invoice.supplierName,
            originalInvoiceNo = invoice.invoiceNo,
            reason = reason.ifBlank { "مرتجع مشتريات" },
            status = "مرحل",
            lines = returnLines,
        )
        val specs = ArrayList<OperationSpec>()
        // The document spec goes first, and its key ties together the return number, the invoice
        // and the total.
        specs.add(OperationSpec(
            "FeatureOperation",
            "PurchaseReturns:${document.returnNo}",
            "Upsert",
            featureOperationPayload("مردودات المشتريات", "Upsert", document.toFields(), document.returnNo),
            "purchase-return:${document.returnNo}:${invoice.invoiceNo}:${document.total}",
        ))
        returnLines.forEachIndexed { index, line ->
            val product = current.products.firstOrNull { it.code.equals(line.productCode, true) }
                ?: error("الصنف ${line.productCode} غير موجود في المخزون المحلي.")
            // Stock on hand must cover the returned quantity, within the same 0.0001 tolerance.
            require(product.quantity + 0.0001 >= line.quantity) {
                "الرصيد الحالي للصنف ${line.productName} لا يكفي لإرجاع ${round2(line.quantity)}."
            }
            // For example, the second line of return R gets movement number PRT-R-2.
            val movementNo = "PRT-${document.returnNo}-${index + 1}"
            // Quantity and cost are negative because stock leaves the warehouse. For example, 3
            // units at 12.5 give quantity -3 and totalCost -37.5.
            val movement = InventoryMovement(
                movementNo = movementNo,
                movementDate = document.returnDate,
                movementType = "مرتجع مشتريات",
                productCode = line.productCode,
                productName = line.productName,
                warehouse = warehouse,
                quantity = -line.quantity,
                unitCost = line.unitPrice,
                totalCost = -round2(line.quantity * line.unitPrice),
                referenceNo = document.returnNo,
                status = "مرحل",
            )
            specs.add(OperationSpec(
                "InventoryMovement",
                movementNo,
                "Upsert",
                movement.toJson(),
                "purchase-return-movement:${document.returnNo}:${line.productCode}",
            ))
            // The product payload carries the new absolute quantity worked out from the snapshot,
            // not a delta.
            specs.add(OperationSpec(
                "Product",
                product.code,
                "Upsert",
                product.copy(quantity = product.quantity - line.quantity).toPayload(),
                "purchase-return-product:${document.returnNo}:${product.code}",
            ))
        }
        // The first line puts the full document total in the first amount column. Subtotal and any
        // VAT go in the second column.
        // The accounts are the roles the purchase invoice posts to (suppliers, inventory, VAT input).
        val journalLines = ArrayList<JournalEntryLine>()
        journalLines.add(jl(current.inventoryAccounting.account(AccountRole.PAYABLE), document.total, 0.0, "المشتريات", document.returnNo))
        journalLines.add(jl(current.inventoryAccounting.account(AccountRole.INVENTORY), 0.0, document.subtotal, "المشتريات", document.returnNo))
        // The VAT line is added only when the return's VAT exceeds the tolerance.
        if (document.vatTotal > 0.0001) {
            journalLines.add(jl(current.inventoryAccounting.account(AccountRole.VAT_IN), 0.0, document.vatTotal, "المشتريات", document.returnNo))
        }
        val journal = JournalEntry(
            entryNo = "JRN-${document.returnNo}",
            entryDate = document.returnDate,
            description = "ترحيل مرتجع مشتريات ${document.returnNo}",
            sourceModule = "Purchases/Compose",
            referenceNo = document.returnNo,
            status = "مرحل",
            lines = journalLines,
        )
        specs.add(OperationSpec(
            "JournalEntry",
            journal.entryNo,
            "Upsert",
            journal.toJson(),
            "purchase-return-journal:${document.returnNo}",
        ))
        // All specs go through one batch call, in this order: document, then a movement and
        // product update for each line, then the journal.
        return document to enqueueBatchAndSync(tenant, specs)
    }

    /**
     * The first id prefixed "InventoryUnits:" (in any case) is preferred, then any first id, and
     * finally an id built from the unit code.
     */
    private fun unitEntityId(unit: UnitDefinition): String {
        return unit.entityIds.firstOrNull { it.startsWith("InventoryUnits:", true) }
            ?: unit.entityIds.firstOrNull()
            ?: "InventoryUnits:${unit.code}"
    }

    suspend fun saveUnit(tenant: String, unit: UnitDefinition): NativeErpSnapshot = enqueueAndSync(
        tenant = tenant,
        entityType = "FeatureOperation",
        entityId = unitEntityId(unit),
        operationType = "Upsert",
        body = featureOperationPayload("الوحدات", "Upsert", unit.toFields(), referenceNo = unit.code),
        stableIdempotencyKey = "unit:${unit.code}:${unit.arabicName}:${unit.symbol}:${unit.baseUnitCode}:${unit.conversionFactor}:${unit.unitType}:${unit.status}:${System.currentTimeMillis()}",
    )

    /**
     * This batch key leaves out symbol, unitType and status, which the single-unit key includes.
     */
    suspend fun saveUnits(tenant: String, units: List<UnitDefinition>): NativeErpSnapshot =
        enqueueBatchAndSync(tenant, units.map { unit ->
            OperationSpec(
                entityType = "FeatureOperation",
                entityId = unitEntityId(unit),
                operationType = "Upsert",
                payload = featureOperationPayload("الوحدات", "Upsert", unit.toFields(), referenceNo = unit.code),
                stableIdempotencyKey = "unit:${unit.code}:${unit.arabicName}:${unit.baseUnitCode}:${unit.conversionFactor}:${System.currentTimeMillis()}",
            )
        })

    suspend fun deleteUnit(tenant: String, unit: UnitDefinition): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        val deletePayload = featureOperationPayload("الوحدات", "Delete", unit.toFields(), unit.code)
        // With no entityIds and code KG this yields Units:KG then InventoryUnits:KG; distinct
        // drops a repeated alias.
        val candidateIds = (unit.entityIds.ifEmpty { listOf("Units:${unit.code}") } + listOf("InventoryUnits:${unit.code}")).distinct()
        // The primary id is always trashed; aliases only when they are actually stored.
        val idsToTrash = candidateIds.filter { entities.containsKey(entityKey("FeatureOperation", it)) || it == candidateIds.first() }
        idsToTrash.forEach { entityId ->
            moveToTrashLocked("FeatureOperation", entityId, deletePayload)
        }
        persistLocked()
        // A sync failure is caught and only clears the online flag; persisting before and after
        // keeps the trash move either way.
        val online = runCatching { syncNetworkLocked() }.isSuccess
        persistLocked()
        buildSnapshot(online, "نُقلت الوحدة إلى سلة المهملات ويمكن استعادتها خلال 60 يومًا")
    }

    /**
     * Prefers an InventoryWarehouses id (any case), then any stored id, then one built from the
     * code.
     */
    private fun warehouseEntityId(warehouse: WarehouseDefinition): String =
        warehouse.entityIds.firstOrNull { it.startsWith("InventoryWarehouses:", ignoreCase = true) }
            ?: warehouse.entityIds.firstOrNull()
            ?: "InventoryWarehouses:${warehouse.code}"

    suspend fun saveWarehouse(tenant: String, warehouse: WarehouseDefinition): NativeErpSnapshot =
        saveWarehouses(tenant, listOf(warehouse))

    suspend fun saveWarehouses(tenant: String, warehouses: List<WarehouseDefinition>): NativeErpSnapshot {
        // One command id is shared by the batch; each key also carries the warehouse code.
        val commandId = UUID.randomUUID().toString()
        val specs = warehouses.map { w ->
            OperationSpec(
                "FeatureOperation",
                warehouseEntityId(w),
                "Upsert",
                featureOperationPayload("المستودعات", "Upsert", w.toFields(), w.code),
                "warehouse:${w.code}:$commandId"
            )
        }
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun deleteWarehouse(tenant: String, warehouse: WarehouseDefinition): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        val payload = featureOperationPayload(
            "المستودعات",
            "Delete",
            warehouse.toFields(),
            warehouse.code
        )
        // With code "W1" and no entityIds this gives "Warehouses:W1" and "InventoryWarehouses:W1";
        // distinct drops a repeated inventory id.
        val ids = warehouse.entityIds.ifEmpty { listOf("Warehouses:${warehouse.code}") }
            .plus("InventoryWarehouses:${warehouse.code}")
            .distinct()
        // The first id is always trashed; the others only if already stored under a
        // FeatureOperation key.
        ids.filter { id -> entities.containsKey(entityKey("FeatureOperation", id)) || id == ids.first() }
            .forEach { id -> moveToTrashLocked("FeatureOperation", id, payload) }
        // Persisting before the sync keeps the local delete if the sync throws.
        persistLocked()
        // A failed network sync still completes the delete locally; the snapshot is then marked offline.
        val synced = runCatching { syncNetworkLocked(); true }.getOrDefault(false)
        persistLocked()
        buildSnapshot(synced, "نُقل المستودع إلى سلة المهملات ويمكن استعادته خلال 60 يومًا")
    }

    private fun newJournalLine(
        account: AccountRef,
        debit: Double,
        credit: Double,
        costCenterCode: String,
        costCenterName: String
    ) = JournalEntryLine(account.code, account.name, round2(debit), round2(credit), costCenterCode, costCenterName)

    private fun jl(account: AccountRef, debit: Double, credit: Double, center: String, ref: String) =
        newJournalLine(account, debit, credit, center, ref)

    private fun balanced(lines: List<JournalEntryLine>): List<JournalEntryLine> {
        // Merges lines by account, side and cost center, e.g. debits 10.25 and 5 become 15.25;
        // lines whose sums are both zero are dropped.
        val result = lines.groupBy { Triple(it.accountCode, it.debit > 0, it.costCenter) }
            .map { (_, group) -> group.first().copy(debit = round2(group.sumOf { it.debit }), credit = round2(group.sumOf { it.credit })) }
            .filter { it.debit > 0.004 || it.credit > 0.004 }
        return result
    }


/* تكلفة الوحدة الصادرة وفق FIFO: تُبنى الطبقات من المشتريات ومرتجعات المبيعات والمبيعات وحركات المخزون مرتبة حسب التاريخ، وما لا تغطيه الطبقات يُقيَّم بتكلفة الصنف. */
    private fun outgoingUnitCost(current: NativeErpSnapshot, product: Product, qty: Double): Double {
        val rules = current.inventoryAccounting
        // Non-FIFO categories and non-positive quantities return the item cost floored at zero;
        // this also keeps the division at the end off a zero qty.
        if (rules.costingFor(product.mainCategory) != "FIFO" || qty <= 0.0) return product.cost.coerceAtLeast(0.0)
        val code = product.code
        val events = mutableListOf<Triple<String, Double, Double>>()
        current.purchaseInvoices.filterNot { it.status.contains("\u0645\u0644\u063a") }.forEach { invoice ->
            val factor = if (invoice.subtotal > 0.0) invoice.expensesTotal / invoice.subtotal else 0.0
            invoice.lines.filter { it.productCode.equals(code, true) }.forEach { events += Triple(invoice.invoiceDate, it.quantity, it.unitCost * (1.0 + factor)) }
        }
        // Returns are not filtered by status and re-enter at the current item cost.
        current.salesReturns.forEach { sr -> sr.lines.filter { it.productCode.equals(code, true) }.forEach { events += Triple(sr.returnDate, it.quantity, product.cost) } }
        // Sales only consume layers, so their price slot is never read.
        current.salesInvoices.filterNot { it.status.contains("\u0645\u0644\u063a") }.forEach { si -> si.lines.filter { it.productCode.equals(code, true) }.forEach { events += Triple(si.invoiceDate, -it.quantity, 0.0) } }
        current.inventoryMovements.filter { it.productCode.equals(code, true) }.forEach { m ->
            val outbound = m.quantity < 0 || m.movementType.contains("\u0635\u0631\u0641") || m.movementType.contains("\u0645\u0631\u062a\u062c\u0639 \u0645\u0634\u062a\u0631\u064a\u0627\u062a")
            events += Triple(m.movementDate, if (outbound) -abs(m.quantity) else abs(m.quantity), abs(m.unitCost))
        }
        val layers = ArrayDeque<DoubleArray>()
        // Dates are compared as strings; sortedBy is stable, so same-date events keep insertion
        // order: purchases, returns, sales, then movements.
        events.sortedBy { it.first }.forEach { (_, q, price) ->
            if (q > 0) layers.addLast(doubleArrayOf(q, price))
            else {
                var remaining = -q
                // Outbound quantity beyond the remaining layers is dropped, so no negative layer
                // is ever created.
                while (remaining > 1e-9 && layers.isNotEmpty()) {
                    val layer = layers.first()
                    val used = min(remaining, layer[0])
                    layer[0] -= used
                    remaining -= used
                    // The 1e-9 tolerance removes layers left with only floating-point residue.
                    if (layer[0] <= 1e-9) layers.removeFirst()
                }
            }
        }
        var need = qty; var total = 0.0
        // The return@forEach just skips later layers; layers are read, not consumed. Example: a
        // layer of 3 at 6 and qty 4 uses 18 from it.
        layers.forEach { layer ->
            if (need <= 1e-9) return@forEach
            val used = min(need, layer[0])
            total += used * layer[1]; need -= used
        }
        // Continuing the example, the uncovered 1 unit at cost 7 gives 25 in total, and 25 / 4 =
        // 6.25.
        if (need > 1e-9) total += product.cost.coerceAtLeast(0.0) * need
        return total / qty
    }

    /**
     * All saves share the key InventoryAccounting:default, and updatedAt is stamped with the
     * current instant.
     */
    suspend fun saveInventoryAccounting(tenant: String, settings: InventoryAccountingSettings): NativeErpSnapshot =
        enqueueAndSync(tenant, "FeatureOperation", "InventoryAccounting:default", "Upsert", featureOperationPayload("\u0625\u0639\u062f\u0627\u062f\u0627\u062a \u0645\u062d\u0627\u0633\u0628\u0629 \u0627\u0644\u0645\u062e\u0632\u0648\u0646", "Upsert", settings.copy(updatedAt = Instant.now().toString()).toFields(), "default"), "inventory-accounting:${System.currentTimeMillis()}")

    fun nextShiftNo(rows: List<PosShift>) = nextCode(rows.map { it.shiftNo }, "SHF")
    /**
     * The last argument carries the status and current millis, so each save of the same shift
     * differs.
     */
    suspend fun saveShift(tenant: String, shift: PosShift): NativeErpSnapshot =
        enqueueAndSync(tenant, "FeatureOperation", "PosShifts:${shift.shiftNo}", "Upsert", featureOperationPayload("\u0648\u0631\u062f\u064a\u0627\u062a \u0627\u0644\u0643\u0627\u0634\u064a\u0631", "Upsert", shift.toFields(), shift.shiftNo), "pos-shift:${shift.shiftNo}:${shift.status}:${System.currentTimeMillis()}")

    suspend fun closeShift(tenant: String, shift: PosShift): NativeErpSnapshot {
        val snap = snapshot(tenant, false)
        val rules = snap.inventoryAccounting
        val now = Instant.now().toString()
        val cash = rules.account(AccountRole.CASH)
        val lines = mutableListOf<JournalEntryLine>()
        // Differences within 0.004 of zero post nothing; a diff of -12.5 puts 12.5 on the short
        // account and cash in opposite slots.
        val diff = round2(shift.difference)
        if (diff < -0.004) { lines += jl(rules.account(AccountRole.CASH_SHORT), -diff, 0.0, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo); lines += jl(cash, 0.0, -diff, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo) }
        if (diff > 0.004) { lines += jl(cash, diff, 0.0, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo); lines += jl(rules.account(AccountRole.CASH_OVER), 0.0, diff, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo) }
        if (shift.deposited > 0.004) {
            lines += jl(rules.account(AccountRole.MAIN_SAFE), shift.deposited, 0.0, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo)
            lines += jl(cash, 0.0, shift.deposited, "\u0627\u0644\u0648\u0631\u062f\u064a\u0627\u062a", shift.shiftNo)
        }
        // journalNo stays empty when no lines exist, and the closed shift then carries that empty
        // value.
        val specs = mutableListOf<OperationSpec>(); var journalNo = ""
        if (lines.isNotEmpty()) {
            // The number derives only from the shift number, so closing the same shift twice
            // targets the same entry number.
            journalNo = "JRN-SHF-${shift.shiftNo}"
            val entry = JournalEntry(journalNo, now, "\u0625\u063a\u0644\u0627\u0642 \u0648\u0631\u062f\u064a\u0629 ${shift.shiftNo} \u2014 ${shift.cashier}", "Shifts/Compose", shift.shiftNo, "\u0645\u0631\u062d\u0644", lines)
            specs += OperationSpec("JournalEntry", entry.entryNo, "Upsert", entry.toJson(), "shift-journal:${shift.shiftNo}")
        }
        val closed = shift.copy(status = "\u0645\u063a\u0644\u0642\u0629", closedAt = now, journalNo = journalNo)
        specs += OperationSpec("FeatureOperation", "PosShifts:${shift.shiftNo}", "Upsert", featureOperationPayload("\u0648\u0631\u062f\u064a\u0627\u062a \u0627\u0644\u0643\u0627\u0634\u064a\u0631", "Upsert", closed.toFields(), shift.shiftNo), "pos-shift-close:${shift.shiftNo}")
        // The journal spec is added before the shift spec, and both go in one batch call.
        return enqueueBatchAndSync(tenant, specs)
    }


    suspend fun billReceipt(
        tenant: String,
        voucher: StockVoucher,
        supplierInvoiceNo: String,
        invoiceSubtotal: Double,
        vatRate: Double,
        paid: Double
    ): NativeErpSnapshot {
        // Only a purchase receipt with this one exact status value can be billed, and a non-blank
        // billedInvoiceNo rejects a second billing of the same voucher.
        require(voucher.kind == "Receipt" && voucher.reason == "purchase" && voucher.status == "مرحّل") {
            "الفوترة لإذن استلام مشتريات مرحّل فقط."
        }
        require(voucher.billedInvoiceNo.isBlank()) {
            "هذا الإذن مفوتر برقم " + voucher.billedInvoiceNo + "."
        }
        require(invoiceSubtotal > 0.0) { "قيمة الفاتورة غير صالحة." }
        val rules = snapshot(tenant, false).inventoryAccounting
        val now = Instant.now().toString()
        val received = round2(voucher.total)
        val subtotal = round2(invoiceSubtotal)
        // A negative VAT rate counts as zero; for example, subtotal 100 at rate 0.15 gives vat 15
        // and total 115.
        val vat = round2(subtotal * vatRate.coerceAtLeast(0.0))
        val total = round2(subtotal + vat)
        // Paid is clamped to the range zero to total, so paying 200 against a total of 115 books
        // 115 to cash and leaves no payable line.
        val cashPaid = round2(paid.coerceIn(0.0, total))
        val ref = supplierInvoiceNo.ifBlank { "BILL-" + voucher.voucherNo }
        // Clears received-not-billed at receipt value; the gap to the invoice goes to price difference,
        // and the invoice total is credited to cash (paid part) and payables (the rest).
        val lines = mutableListOf(
            jl(rules.account(AccountRole.RECEIVED_NOT_BILLED), received, 0.0, "المشتريات", voucher.voucherNo)
        )
        // With received 90 and subtotal 100, diff is 10 and is debited; with received 110 it is
        // credited. The 0.004 band skips rounding noise.
        val diff = round2(subtotal - received)
        if (diff > 0.004) {
            lines.add(jl(rules.account(AccountRole.PRICE_DIFFERENCE), diff, 0.0, "المشتريات", voucher.voucherNo))
        }
        if (diff < -0.004) {
            lines.add(jl(rules.account(AccountRole.PRICE_DIFFERENCE), 0.0, -diff, "المشتريات", voucher.voucherNo))
        }
        if (vat > 0.0) {
            lines.add(jl(rules.account(AccountRole.VAT_IN), vat, 0.0, "المشتريات", voucher.voucherNo))
        }
        if (cashPaid > 0.0) {
            lines.add(jl(rules.account(AccountRole.CASH), 0.0, cashPaid, "المشتريات", voucher.voucherNo))
        }
        // Payables take the unpaid rest; for example, total 115 with 40 paid credits 75.
        if (total - cashPaid > 0.004) {
            lines.add(jl(rules.account(AccountRole.PAYABLE), 0.0, total - cashPaid, "المشتريات", voucher.voucherNo))
        }
        val partnerSuffix = if (voucher.partner.isNotBlank()) " — " + voucher.partner else ""
        val entry = JournalEntry(
            "JRN-BILL-" + voucher.voucherNo,
            now,
            "فاتورة المورد " + ref + " على الاستلام " + voucher.voucherNo + partnerSuffix,
            "StockVoucher/Bill",
            voucher.voucherNo,
            "مرحل",
            lines
        )
        val specs = listOf(
            OperationSpec("JournalEntry", entry.entryNo, "Upsert", entry.toJson(), "voucher-bill:" + voucher.voucherNo),
            voucherSpec(voucher.copy(billedInvoiceNo = ref, billedAmount = total), "bill")
        )
        return enqueueBatchAndSync(tenant, specs)
    }

    /**
     * Numbers continue only among vouchers of the same kind, using that kind's prefix.
     */
    fun nextStockVoucherNo(kind: String, rows: List<StockVoucher>): String {
        return nextCode(rows.filter { it.kind == kind }.map { it.voucherNo }, VoucherKind.prefix(kind))
    }

    /**
     * The tag and the current milliseconds make the last value differ on every call, even for the
     * same voucher.
     */
    private fun voucherSpec(v: StockVoucher, tag: String): OperationSpec {
        return OperationSpec(
            "FeatureOperation",
            "StockVouchers:" + v.voucherNo,
            "Upsert",
            featureOperationPayload("أذونات المخزون", "Upsert", v.toFields(), v.voucherNo),
            "stock-voucher:" + v.voucherNo + ":" + tag + ":" + System.currentTimeMillis()
        )
    }

    // Turns a stock voucher into a sales or purchase invoice, then re-reads the snapshot and
    // queues the voucher's updated state.
    suspend fun convertVoucherToInvoice(
        tenant: String,
        voucher: StockVoucher,
        customer: Customer?,
        supplier: Supplier?,
        paymentMethod: String?,
        paid: Double,
        userName: String
    ): Pair<String, NativeErpSnapshot> {
        // Each require throws IllegalArgumentException with its message, so a failed check stops
        // before any stock or invoice change.
        require(voucher.kind != "Transfer") { "التحويل المخزني لا يتحول إلى فاتورة." }
        require(voucher.convertedTo.isBlank()) { "هذا الإذن حُوِّل من قبل إلى ${voucher.convertedTo}." }
        require(voucher.lines.isNotEmpty() && voucher.lines.all { it.quantity > 0 }) { "أضف أصنافًا بكميات صحيحة." }
        require(voucher.status != "معكوس" && voucher.status != "ملغى") { "هذا الإذن ${voucher.status}." }
        require(!(voucher.kind == "Receipt" && supplier == null)) { "اختر المورد لفاتورة الشراء." }
        require(voucher.billedInvoiceNo.isBlank()) { "هذا الاستلام عليه فاتورة مورد ${voucher.billedInvoiceNo}." }
        // Reversal runs before the snapshot, so the products read next are taken after the
        // voucher's stock effect is undone.
        if (voucher.status == "مرحّل") reverseStockVoucher(tenant, voucher)
        val before = snapshot(tenant, false)
        // Codes are lowercased on both sides, so "ABC" and "abc" match; if two products share a
        // code, the last one wins.
        val byCode = before.products.associateBy { it.code.lowercase() }
        // A line with no matching product throws IllegalStateException, after any reversal above
        // has already run.
        val rows = voucher.lines.map { line ->
            val product = byCode[line.productCode.lowercase()]
                ?: error("الصنف ${line.productName} غير موجود.")
            product to line
        }
        // Every kind other than Issue becomes a purchase invoice; for a Receipt, the earlier check
        // guarantees a supplier.
        val billedNo = if (voucher.kind != "Issue") {
            // A line cost of zero or less falls back to the product cost, e.g. unitCost 0 with
            // cost 12.5 bills 12.5; a negative paid becomes 0.
            val created = createPurchaseInvoice(
                tenant = tenant,
                supplier = supplier!!,
                lines = rows.map { (product, line) ->
                    PurchaseDraftLine(
                        product = product,
                        quantity = line.quantity,
                        unitCost = line.unitCost.takeIf { it > 0 } ?: product.cost
                    )
                },
                expenses = 0.0,
                paid = paid.coerceAtLeast(0.0),
                supplierInvoiceNo = voucher.externalRef,
                supplierInvoiceDate = voucher.date,
                source = "StockVoucher:${voucher.voucherNo}",
                scanConfidence = 0,
                scanWarnings = emptyList()
            )
            created.first.invoiceNo
        } else {
            // Each line's salePrice is passed, keyed by product code, as that item's price.
            val created = createSalesInvoice(
                tenant = tenant,
                customer = customer,
                lines = rows.map { (product, line) -> product to line.quantity },
                paymentMethod = paymentMethod.orEmpty(),
                cashier = userName,
                branch = "",
                prices = rows.associate { (product, line) -> product.code to line.salePrice },
                invoiceNoOverride = ""
            )
            created.first.invoiceNo
        }
        val after = snapshot(tenant, false)
        // Falls back to the passed-in voucher if the re-read snapshot no longer lists it.
        val latest = after.stockVouchers.firstOrNull { it.voucherNo == voucher.voucherNo } ?: voucher
        // An already reversed voucher keeps that status, and any other gets the cancelled status.
        // The conversion note is joined after any non-blank existing notes.
        val converted = latest.copy(
            status = if (latest.status == "معكوس") "معكوس" else "ملغى",
            notes = listOf(
                latest.notes,
                "حُوِّل إلى ${if (voucher.kind == "Issue") "فاتورة مبيعات" else "فاتورة مشتريات"} $billedNo بواسطة $userName"
            ).filter(String::isNotBlank).joinToString(" • "),
            convertedTo = billedNo
        )
        val specs = listOf(
            voucherSpec(converted, "converted")
        )
        // Returns the invoice number with the snapshot that comes back from queuing the converted
        // voucher.
        return billedNo to enqueueBatchAndSync(tenant, specs)
    }


    suspend fun saveStockVoucher(tenant: String, voucher: StockVoucher): NativeErpSnapshot {
        // A blank voucher number fails here with IllegalArgumentException before anything is
        // queued.
        require(voucher.voucherNo.isNotBlank()) { "رقم الإذن مطلوب." }
        return enqueueBatchAndSync(tenant, listOf(voucherSpec(voucher, "save")))
    }

    suspend fun deleteStockVoucher(tenant: String, voucher: StockVoucher): NativeErpSnapshot {
        require(voucher.isEditable()) { "لا يُحذف إذن مرحّل؛ اعكسه بدل ذلك." }
        return moveToTrashAndSync(
            tenant,
            "FeatureOperation",
            "StockVouchers:${voucher.voucherNo}",
            "Delete",
            featureOperationPayload("أذونات المخزون", "Delete", voucher.toFields(), voucher.voucherNo)
        )
    }

    /**
     * Takes qty off the product's stored quantity (the given product when it is not stored) and
     * keeps the result, so a later line of the same product starts from it.
     */
    private fun MutableMap<String, Product>.deduct(product: Product, qty: Double): Product {
        val key = product.code.lowercase()
        val base = this[key] ?: product
        return base.copy(quantity = base.quantity - qty).also { this[key] = it }
    }

    private fun duplicateLineSuffix(voucher: StockVoucher, line: StockVoucherLine): String {
        if (voucher.lines.count { it.productCode.equals(line.productCode, ignoreCase = true) } < 2) return ""
        return "-" + (voucher.lines.indexOfFirst { it === line } + 1)
    }

    /**
     * The id joins voucher number, product code and role, and replaces every character outside
     * letters, digits, underscore and hyphen with a hyphen, so "V/1", "P 2", "in" gives
     * "V-1-P-2-in". A blank warehouse falls back to a fixed default name.
     */
    private fun voucherMovement(
        voucher: StockVoucher,
        line: StockVoucherLine,
        type: String,
        warehouse: String,
        quantity: Double,
        unitCost: Double,
        now: Instant,
        role: String
    ): InventoryMovement = InventoryMovement(
        movementNo = ("${voucher.voucherNo}-${line.productCode}-$role" + duplicateLineSuffix(voucher, line)).replace(Regex("[^A-Za-z0-9_-]"), "-"),
        movementDate = now.toString(),
        movementType = type,
        productCode = line.productCode,
        productName = line.productName,
        warehouse = warehouse.ifBlank { "المستودع الرئيسي" },
        quantity = quantity,
        unitCost = unitCost,
        totalCost = round2(quantity * unitCost),
        referenceNo = voucher.voucherNo,
        status = "مكتمل"
    )

    /**
     * The reasons purchase, adjust-in/out, damaged/expired and supplier-return map to configured
     * account roles. Any other reason uses the account code and name carried on
     * voucher.reasonInfo.
     */
    private fun reasonAccount(rules: InventoryAccountingSettings, voucher: StockVoucher): com.pelbevex.erp.data.model.AccountRef =
        when (voucher.reason) {
            "purchase" -> rules.account(com.pelbevex.erp.data.model.AccountRole.RECEIVED_NOT_BILLED)
            "adjust-in", "adjust-out" -> rules.account(com.pelbevex.erp.data.model.AccountRole.ADJUSTMENTS)
            "damaged", "expired" -> rules.account(com.pelbevex.erp.data.model.AccountRole.SCRAP)
            "supplier-return" -> rules.account(com.pelbevex.erp.data.model.AccountRole.PAYABLE)
            else -> com.pelbevex.erp.data.model.AccountRef(voucher.reasonInfo.accountCode, voucher.reasonInfo.accountName)
        }

    private fun voucherJournalLines(
        current: NativeErpSnapshot,
        voucher: StockVoucher,
        reverse: Boolean
    ): List<JournalEntryLine> {
        val rules = current.inventoryAccounting
        // Product codes match case-insensitively. A line with no matching product gets
        // inventoryFor(null) and never uses a standard cost.
        val productsByCode = current.products.associateBy { it.code.lowercase() }
        // A receipt posts as incoming and any other kind as outgoing. reverse flips the direction,
        // so a reversal mirrors the original entries.
        val isIncoming = (voucher.kind == "Receipt") != reverse
        val reasonAccount = reasonAccount(rules, voucher)
        return balanced(buildList {
            voucher.lines.forEach { line ->
                val product = productsByCode[line.productCode.lowercase()]
                val inventoryAccount = rules.inventoryFor(product?.mainCategory)
                val invoiceAmount = line.quantity * line.unitCost
                // Receipts of standard-costed products are stocked at the standard cost;
                // the difference to the invoice amount goes to the price difference account.
                val standardCost = if (
                    voucher.kind == "Receipt" &&
                    product != null &&
                    rules.costingFor(product.mainCategory) == "STANDARD" &&
                    product.cost > 0
                ) product.cost else -1.0
                // Only receipts of STANDARD-costed products with a positive cost use the standard
                // cost. For 10 units invoiced at 12 with a standard cost of 10, stock is 100,
                // invoice is 120 and the variance is 20.
                val stockAmount = if (standardCost > 0) line.quantity * standardCost else invoiceAmount
                val varianceAmount = invoiceAmount - stockAmount
                // Incoming debits inventory at the stock amount, posts the variance to price
                // difference, and credits the reason account with the invoice amount. In the
                // example above this is 100 + 20 against 120. Variances within ±0.004 add no line.
                if (isIncoming) {
                    this += jl(inventoryAccount, stockAmount, 0.0, voucher.title, voucher.voucherNo)
                    if (varianceAmount > 0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), varianceAmount, 0.0, voucher.title, voucher.voucherNo)
                    if (varianceAmount < -0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), 0.0, -varianceAmount, voucher.title, voucher.voucherNo)
                    this += jl(reasonAccount, 0.0, invoiceAmount, voucher.title, voucher.voucherNo)
                } else {
                    // Outgoing posts the same three amounts on the opposite sides, so a reversed
                    // receipt exactly offsets its original posting.
                    this += jl(reasonAccount, invoiceAmount, 0.0, voucher.title, voucher.voucherNo)
                    if (varianceAmount > 0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), 0.0, varianceAmount, voucher.title, voucher.voucherNo)
                    if (varianceAmount < -0.004) this += jl(rules.account(com.pelbevex.erp.data.model.AccountRole.PRICE_DIFFERENCE), -varianceAmount, 0.0, voucher.title, voucher.voucherNo)
                    this += jl(inventoryAccount, 0.0, stockAmount, voucher.title, voucher.voucherNo)
                }
            }
        })
    }


    suspend fun postStockVoucher(tenant: String, voucher: StockVoucher, approvedBy: String): NativeErpSnapshot {
        // All three checks throw IllegalArgumentException before the snapshot is read.
        require(voucher.lines.isNotEmpty()) { "أضف صنفًا واحدًا على الأقل." }
        require(voucher.lines.all { it.quantity > 0 }) { "كل الكميات يجب أن تكون أكبر من صفر." }
        require(voucher.isEditable()) { "هذا الإذن ${voucher.status}." }

        val current = snapshot(tenant, false)
        val now = Instant.now()
        // Keys are lowercased product codes, so line codes match case-insensitively; if two codes
        // differ only in case, associateBy keeps the last. Changes go into this copy, so a later
        // line for the same product sees the quantity left by an earlier one.
        val products = current.products.associateBy { it.code.lowercase() }.toMutableMap()
        val specs = mutableListOf<OperationSpec>()
        // Insertion-ordered set of product keys changed by receipt or issue lines, so a product
        // that appears on several lines is upserted only once.
        val touched = linkedSetOf<String>()
        // Matched by name or code, ignoring case. When nothing matches, warehouse is null and the
        // balance checks below treat negative stock as not allowed.
        val warehouse = current.warehouses.firstOrNull { it.name.equals(voucher.warehouse, true) || it.code.equals(voucher.warehouse, true) }
        val reason = voucher.reasonInfo
        // سطور الصرف بالتكلفة المستحقة فعليًا
        var postedLines = voucher.lines

        if (voucher.kind == "Receipt") {
            for (line in voucher.lines) {
                val product = products[line.productCode.lowercase()] ?: error("الصنف ${line.productName} غير موجود.")
                val newQty = product.quantity + line.quantity
                // تكلفة متوسطة متحركة عند الاعتماد، إلا مع التكلفة المعيارية
                val standard = current.inventoryAccounting.costingFor(product.mainCategory) == "STANDARD" && product.cost > 0
                // The cost stays unchanged when cost update is off, the line cost is not positive,
                // or standard costing applies; otherwise it becomes a weighted average. Example:
                // 10 on hand at 5 plus 10 received at 7 gives (50 + 70) / 20 = 6.0. With no stock
                // or no prior cost, the line cost is taken as is.
                val newCost = if (!voucher.updateCost || !(line.unitCost > 0) || standard) {
                    product.cost
                } else if (product.quantity > 0 && product.cost > 0) {
                    round4(((product.quantity * product.cost) + (line.quantity * line.unitCost)) / newQty)
                } else {
                    line.unitCost
                }
                products[product.code.lowercase()] = product.copy(quantity = newQty, cost = newCost)
                touched += product.code.lowercase()
                // The movement carries the line's own unit cost, not the averaged product cost.
                val mv = voucherMovement(voucher, line, "وارد", voucher.warehouse, line.quantity, line.unitCost, now, "IN")
                specs += OperationSpec("InventoryMovement", mv.movementNo, "Upsert", mv.toJson(), "voucher-move:${mv.movementNo}")
            }
        } else if (voucher.kind == "Issue") {
            // التكلفة المستحقة تُحسب قبل الخصم
            val postedWithCost = voucher.lines.map { line ->
                val product = products[line.productCode.lowercase()] ?: error("الصنف ${line.productName} غير موجود.")
                // The 0.0001 tolerance lets 4.99995 on hand cover an issue of 5. Because the map
                // accumulates, 10 on hand with two lines of 6 fails on the second line: the first
                // line leaves 4.
                if (!(warehouse?.allowNegative == true) && !(product.quantity + 0.0001 >= line.quantity)) {
                    throw IllegalArgumentException("رصيد «${line.productName}» ${"%.2f".format(Locale.US, product.quantity)} لا يكفي لصرف ${"%.2f".format(Locale.US, line.quantity)}.")
                }
                // A positive manual cost wins. Otherwise outgoingUnitCost is asked before the
                // quantity is reduced, and a non-positive result falls back to the line's cost.
                val unitCost = if (line.costManual && line.unitCost > 0) line.unitCost else outgoingUnitCost(current, product, line.quantity).takeIf { it > 0 } ?: line.unitCost
                products[product.code.lowercase()] = product.copy(quantity = product.quantity - line.quantity)
                touched += product.code.lowercase()
                val mv = voucherMovement(voucher, line, "صرف", voucher.warehouse, line.quantity, unitCost, now, "OUT")
                specs += OperationSpec("InventoryMovement", mv.movementNo, "Upsert", mv.toJson(), "voucher-move:${mv.movementNo}")
                // Each line is returned with the cost actually used, so the journal built from
                // posted values the issue at that cost.
                line.copy(unitCost = unitCost)
            }
            postedLines = postedWithCost
        } else {
            // تحويل بين مستودعين: حركة صرف من المصدر وحركة وارد للوجهة
            require(voucher.toWarehouse.isNotBlank() && !voucher.toWarehouse.equals(voucher.warehouse, true)) { "اختر مستودعين مختلفين." }
            //  - خطوة واحدة: صرف من المصدر + وارد في الوجهة فورًا
            //  - خطوتان: صرف من المصدر فقط
            for (line in voucher.lines) {
                val product = products[line.productCode.lowercase()] ?: error("الصنف ${line.productName} غير موجود.")
                // Same balance check as an issue, but here product quantities are not changed and
                // nothing is added to touched.
                if (!(warehouse?.allowNegative == true) && !(product.quantity + 0.0001 >= line.quantity)) {
                    throw IllegalArgumentException("رصيد «${line.productName}» لا يكفي للتحويل.")
                }
                // Because && binds tighter than ||, the line cost is used when it is manual and
                // positive, or when the product has no positive cost; otherwise the product's
                // current cost is used.
                val unitCost = if (line.costManual && line.unitCost > 0 || !(product.cost > 0)) line.unitCost else product.cost
                val out = voucherMovement(voucher, line, "صرف", voucher.warehouse, line.quantity, unitCost, now, "OUT")
                specs += OperationSpec("InventoryMovement", out.movementNo, "Upsert", out.toJson(), "voucher-move:${out.movementNo}")
                // In two-step mode only the outgoing movement is written here.
                if (!voucher.twoStep) {
                    val inn = voucherMovement(voucher, line, "وارد", voucher.toWarehouse, line.quantity, unitCost, now, "IN")
                    specs += OperationSpec("InventoryMovement", inn.movementNo, "Upsert", inn.toJson(), "voucher-move:${inn.movementNo}")
                }
            }
            // Recomputes each posted line's cost with the same rule the movements used.
            postedLines = voucher.lines.map {
                it.copy(
                    unitCost = if (it.costManual && it.unitCost > 0) it.unitCost else products[it.productCode.lowercase()]?.cost.takeIf { c -> c != null && c > 0 } ?: it.unitCost,
                    // خطوتان: الأرصدة لم تنتقل بعد
                    receivedQuantity = if (voucher.twoStep) -1.0 else it.quantity
                )
            }
        }

        // القيد المحاسبي حسب وضع المخزون:
        //  - الدائم: الإثبات لحظي
        //  - الدوري: لا قيد
        // التحويل بلا قيد — نقل داخل الشركة
        val posted = voucher.copy(lines = postedLines)
        val voucherTotal = round2(posted.total)
        // Transfers, non-positive totals and non-perpetual inventory produce no journal entry.
        if (voucher.kind != "Transfer" && voucherTotal > 0 && current.inventoryAccounting.perpetual) {
            // Built from posted, whose lines carry the resolved costs. The entry number comes from
            // the voucher number, so one voucher always maps to the same entry id.
            val journal = JournalEntry(
                "JRN-V-${voucher.voucherNo}",
                now.toString(),
                "${voucher.title} ${voucher.voucherNo} — ${reason.title}${if (voucher.partner.isNotBlank()) " — ${voucher.partner}" else ""}",
                "StockVoucher/Compose",
                voucher.voucherNo,
                "مرحل",
                voucherJournalLines(current, posted, false)
            )
            specs += OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "voucher-journal:${voucher.voucherNo}")
        }

        // Only products changed by receipt or issue lines are upserted, each with its final
        // quantity and cost after all lines have been applied.
        for (code in touched) {
            products[code]?.let { product ->
                specs += OperationSpec(
                    "Product",
                    product.code,
                    "Upsert",
                    product.toPayload(),
                    "voucher-product:${voucher.voucherNo}:${product.code}"
                )
            }
        }

        // A two-step transfer is left in transit; every other voucher is marked posted.
        val status = if (voucher.kind == "Transfer" && voucher.twoStep) "في الطريق" else "مرحّل"
        // The voucher spec is appended last, after movements, journal and products. A blank
        // approvedBy keeps the voucher's existing approver.
        specs += voucherSpec(
            posted.copy(
                status = status,
                approvedBy = approvedBy.takeIf { it.isNotBlank() } ?: posted.approvedBy,
                postedAt = now.toString()
            ),
            "post"
        )
        // All specs are sent in a single call, and the snapshot it returns is this method's
        // result.
        return enqueueBatchAndSync(tenant, specs)
    }


    /**
     * يستقبل تحويلاً مخزنياً في الطريق مع السماح بالاستلام الجزئي وإثبات الفقد كمياً ومحاسبياً.
     */
    suspend fun receiveStockTransfer(
        tenant: String,
        voucher: StockVoucher,
        received: Map<String, Double>
    ): NativeErpSnapshot {
        require(voucher.kind == "Transfer" && voucher.status == "في الطريق") { "هذا التحويل ليس في الطريق." }
        val snapshot = snapshot(tenant, false)
        val now = Instant.now()
        val operations = mutableListOf<OperationSpec>()
        var lostValue = 0.0
        val postedLines = mutableListOf<StockVoucherLine>()
        // A missing product code means the full line quantity arrived; values are clamped to
        // 0..quantity. Example: quantity 10, received 7 gives a movement of 7, a loss of 3, and a
        // posted line of 7.
        voucher.lines.forEach { line ->
            // الكمية المستلمة الافتراضية هي كامل كمية السطر
            val receivedQty = (received[line.productCode] ?: line.quantity)
                .coerceIn(0.0, line.quantity)
            if (receivedQty > 0.0) {
                val movement = voucherMovement(voucher, line, "وارد", voucher.toWarehouse, receivedQty, line.unitCost, now, "IN")
                operations += OperationSpec("InventoryMovement", movement.movementNo, "Upsert", movement.toJson(), "voucher-move:${movement.movementNo}")
            }
            val lost = line.quantity - receivedQty
            // The 0.0001 tolerance ignores tiny floating-point leftovers from the subtraction.
            // The stock needs no correction: the outgoing movement took the whole line out and
            // only the received part comes back in.
            if (lost > 0.0001) {
                lostValue += line.unitCost * lost
            }
            postedLines += line.copy(quantity = receivedQty)
        }
        lostValue = round2(lostValue)
        if (lostValue > 0.0) {
            val config = snapshot.inventoryAccounting
            // Scrap is debited and inventory credited by the same amount, so the entry balances.
            val lossEntry = JournalEntry(
                entryNo = "JRN-V-${voucher.voucherNo}-LOSS",
                entryDate = now.toString(),
                description = "فقد أثناء النقل — ${voucher.voucherNo}",
                sourceModule = "StockVoucher/Compose",
                referenceNo = voucher.voucherNo,
                status = "مرحل",
                lines = listOf(
                    jl(config.account(AccountRole.SCRAP), lostValue, 0.0, "تحويل مخزني", voucher.voucherNo),
                    jl(config.account(AccountRole.INVENTORY), 0.0, lostValue, "تحويل مخزني", voucher.voucherNo)
                )
            )
            operations += OperationSpec("JournalEntry", lossEntry.entryNo, "Upsert", lossEntry.toJson(), "voucher-loss:${voucher.voucherNo}")
        }
        // The voucher is posted with the received quantities (postedLines), not the shipped ones.
        operations += voucherSpec(voucher.copy(status = "مرحّل", lines = postedLines), "receive")
        return enqueueBatchAndSync(tenant, operations)
    }


    /**
     * يُعكس إذن المخزن المُرحّل:
     *   • الإذن يصير «معكوس».
     *   • حركة مخزون عكسية لكل سطر (التحويل = صرف من المخزن المحوَّل إليه + وارد للمخزن الأصلي).
     *   • رصيد الأصناف يُعدَّل مباشرة لأذونات الوارد والصرف.
     *   • إن لم يكن الإذن تحويلاً وكانت قيمته موجبة والجرد مستمراً: قيد عكسي.
     *   • إذن مُفوتر (billedInvoiceNo): يُرفض.
     * كل ذلك عمليات Upsert تُرفع دفعة واحدة.
     */
    suspend fun reverseStockVoucher(tenant: String, voucher: StockVoucher): NativeErpSnapshot {
        // Only a voucher whose status exactly equals the posted value can be reversed. Any other
        // status throws before the snapshot is read.
        if (voucher.status != "مرحّل") {
            throw IllegalArgumentException("لا يُعكس إلا إذن مرحّل.")
        }
        // The snapshot's products and its inventory accounting setting drive the rest of the
        // reversal.
        val current = snapshot(tenant, refresh = false)
        val now = Instant.now()
        // Products are keyed by lowercased code, so line codes match regardless of case. Updated
        // balances collect in this mutable copy.
        val productsByCode = current.products.associateBy { it.code.lowercase() }.toMutableMap()
        val operations = mutableListOf<OperationSpec>()
        // These are the lowercased codes of products whose balance changed. Each gets one product
        // upsert at the end, even when several lines share it.
        val touched = mutableSetOf<String>()

        // الكمية المستلمة إن وُجدت، وإلا الكمية المطلوبة.
        fun effectiveQtyOf(line: StockVoucherLine): Double =
            if (line.receivedQuantity >= 0.0) line.receivedQuantity else line.quantity

        for (line in voucher.lines) {
            when (voucher.kind) {
                "Receipt", "Issue" -> {
                    // A receipt is undone with an issue, and an issue with a receipt. Both use the
                    // voucher's own warehouse and the full ordered quantity.
                    val type = if (voucher.kind == "Receipt") "صرف" else "وارد"
                    val movement = voucherMovement(voucher, line, type, voucher.warehouse, line.quantity, line.unitCost, now, "REV")
                    operations += OperationSpec("InventoryMovement", movement.movementNo, "Upsert", movement.toJson(), "voucher-move:${movement.movementNo}")
                    // If the line's product is missing from the snapshot, its movement is still
                    // queued but no balance changes.
                    val product = productsByCode[line.productCode.lowercase()] ?: continue
                    // الوارد يُخصم من الرصيد، والصرف يُعاد إليه.
                    val signed = if (voucher.kind == "Receipt") -line.quantity else line.quantity
                    // Reversing a receipt of 5 against a balance of 12 leaves 7. Reversing an
                    // issue of 5 gives 17. Later lines for the same product build on this stored
                    // value.
                    productsByCode[product.code.lowercase()] = product.copy(quantity = product.quantity + signed)
                    touched += product.code.lowercase()
                }
                else -> {
                    // Suppose a line received 3 of 4 ordered: the reversal uses 3. A negative
                    // received value such as -1 falls back to 4. A result of zero or less skips
                    // the line.
                    val qty = effectiveQtyOf(line)
                    if (qty <= 0.0) continue
                    // Stock goes back out of the destination warehouse and into the source
                    // warehouse.
                    val outMovement = voucherMovement(voucher, line, "صرف", voucher.toWarehouse, qty, line.unitCost, now, "REVOUT")
                    val inMovement = voucherMovement(voucher, line, "وارد", voucher.warehouse, qty, line.unitCost, now, "REVIN")
                    operations += OperationSpec("InventoryMovement", outMovement.movementNo, "Upsert", outMovement.toJson(), "voucher-move:${outMovement.movementNo}")
                    operations += OperationSpec("InventoryMovement", inMovement.movementNo, "Upsert", inMovement.toJson(), "voucher-move:${inMovement.movementNo}")
                }
            }
        }

        // قيد العكس المحاسبي للإذن المُقوَّم.
        val totalMoves = round2(voucher.total)
        // إذن مُفوتر لا يُعكس من هنا.
        if (voucher.billedInvoiceNo.isNotBlank()) {
            // Throwing here abandons the whole reversal, including the movements already
            // built, because nothing has been enqueued yet.
            throw IllegalArgumentException(
                "الإذن مفوتر (${voucher.billedInvoiceNo})؛ اعكس قيد فاتورة المورد أولًا."
            )
        }
        // The journal is reversed only when the voucher is not a transfer, its total rounded to
        // two decimals is positive, and inventory is tracked perpetually.
        if (voucher.kind != "Transfer" && totalMoves > 0.0 && current.inventoryAccounting.perpetual) {
            val journal = JournalEntry(
                entryNo = "JRN-V-${voucher.voucherNo}-REV",
                entryDate = now.toString(),
                description = "عكس ${voucher.title} ${voucher.voucherNo}",
                sourceModule = "StockVoucher/Compose",
                referenceNo = voucher.voucherNo,
                status = "مرحل",
                lines = voucherJournalLines(current, voucher, reverse = true)
            )
            operations += OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "voucher-reverse-journal:${voucher.voucherNo}")
        }

        for (code in touched) {
            val product = productsByCode[code] ?: continue
            operations += OperationSpec("Product", product.code, "Upsert", product.toPayload(), "voucher-reverse-product:${voucher.voucherNo}:${product.code}")
        }
        operations += voucherSpec(voucher.copy(status = "معكوس"), "reverse")
        // All operations, ending with the voucher's status change, go out as one batch.
        return enqueueBatchAndSync(tenant, operations)
    }

    /** يُحفظ الجرد كعملية FeatureOperation عبر قائمة الرفع. */
    suspend fun saveInventoryCount(
        tenant: String,
        count: InventoryCountDocument
    ): NativeErpSnapshot = enqueueAndSync(
        tenant,
        "FeatureOperation",
        "InventoryCounts:${count.countNo}",
        "Upsert",
        featureOperationPayload("الجرد", "Upsert", count.toFields(), count.countNo),
        stableIdempotencyKey = "inventory-count:${count.countNo}:${count.status}:${count.countedLines}:${System.currentTimeMillis()}"
    )

    suspend fun deleteInventoryCount(
        tenant: String,
        count: InventoryCountDocument
    ): NativeErpSnapshot {
        // This is a substring match, so any status containing the posted word blocks deletion.
        if (count.status.contains("مرحل", ignoreCase = true)) {
            throw IllegalArgumentException("لا يمكن حذف جرد مرحل.")
        }
        // The count moves to the trash under the same FeatureOperation key used when it is saved.
        return moveToTrashAndSync(
            tenant,
            "FeatureOperation",
            "InventoryCounts:${count.countNo}",
            "Delete",
            featureOperationPayload("الجرد", "Delete", count.toFields(), count.countNo)
        )
    }


    suspend fun postGlobalInventoryCount(
        tenant: String,
        countNo: String,
        counted: InventoryCountDocument?
    ): NativeErpSnapshot {
        // A non-null counted document is used as given; only when it is null is countNo looked up
        // in the snapshot, matching without regard to case.
        val current = snapshot(tenant, false)
        val count = counted
            ?: current.inventoryCounts.firstOrNull { it.countNo.equals(countNo, ignoreCase = true) }
            ?: error("محضر الجرد غير موجود.")
        // These checks run in order, and any failing require throws IllegalArgumentException
        // before a single spec has been built.
        require(count.isGlobalCount) {
            "ترحيل الفروقات متاح فقط لجرد إجمالي المخزون لأن عقد الرصيد الحالي ليس موزعًا حسب المستودع."
        }
        require(!count.isPosted) { "تم ترحيل هذا الجرد مسبقًا." }
        require(!count.isCancelled) { "هذا الجرد ملغى." }
        require(count.lines.any { it.counted }) { "لم يُعدّ أي صنف بعد." }

        // One timestamp is shared by every movement, journal entry and postedAt, so the whole
        // batch carries one posting time.
        val now = Instant.now().toString()
        val specs = mutableListOf<OperationSpec>()
        // Each counted line with a quantity difference yields a stock movement, an optional
        // journal entry (perpetual accounting only) and an updated product quantity.
        val postedLines = count.lines.map { line ->
            if (!line.counted) return@map line
            // Uncounted lines pass through unchanged. A counted line whose product is missing from
            // the snapshot throws and aborts the whole posting.
            val product = current.products.firstOrNull { it.code.equals(line.productCode, ignoreCase = true) }
                ?: error("الصنف ${line.productName} (${line.productCode}) غير موجود.")
            // The system quantity is refreshed from the product at posting time, and the product
            // cost replaces the line's unit cost only when it is positive.
            val line1 = line.copy(
                systemQuantity = product.quantity,
                unitCost = if (product.cost > 0.0) product.cost else line.unitCost
            )
            val diff = line1.countedQuantity - line1.systemQuantity
            // Differences under 0.0001 count as no change, so counted 10.00005 against system 10
            // builds no specs. The refreshed line is still returned.
            if (!(abs(diff) < 0.0001)) {
                // Any character other than letters, digits, underscore or hyphen becomes a hyphen,
                // so count "A/1" with product "P 2" gives "CNT-A-1-P-2".
                val movementNo = Regex("[^A-Za-z0-9_-]").replace("CNT-${count.countNo}-${line.productCode}", "-")
                // The sign of the difference picks the movement type. For example, system 12 and
                // counted 9 give diff -3, quantity 3, and value equal to unit cost times 3 rounded
                // by round2.
                val type = if (diff < 0.0) "صرف" else "وارد"
                val quantity = abs(diff)
                val value = round2(line1.unitCost * quantity)
                val movement = InventoryMovement(
                    movementNo,
                    now,
                    type,
                    product.code,
                    line.productName,
                    "إجمالي المخزون",
                    quantity,
                    line1.unitCost,
                    value,
                    count.countNo,
                    "مكتمل"
                )
                specs += OperationSpec(
                    "InventoryMovement",
                    movement.movementNo,
                    "Upsert",
                    movement.toJson(),
                    "inventory-count-movement:${count.countNo}:${product.code}"
                )
                // A zero-value difference still gets a movement and a product update but no
                // journal entry.
                if (value > 0.0 && current.inventoryAccounting.perpetual) {
                    val accounting = current.inventoryAccounting
                    // A shortage debits the adjustments account and credits the category's
                    // inventory account, and a surplus swaps the sides. Each entry therefore
                    // balances at value.
                    val journalLines = if (type == "صرف") {
                        listOf(
                            jl(accounting.account(AccountRole.ADJUSTMENTS), value, 0.0, "الجرد", count.countNo),
                            jl(accounting.inventoryFor(product.mainCategory), 0.0, value, "الجرد", count.countNo)
                        )
                    } else {
                        listOf(
                            jl(accounting.inventoryFor(product.mainCategory), value, 0.0, "الجرد", count.countNo),
                            jl(accounting.account(AccountRole.ADJUSTMENTS), 0.0, value, "الجرد", count.countNo)
                        )
                    }
                    // The entry number is derived from movementNo, so each movement has at most
                    // one matching entry.
                    val entry = JournalEntry(
                        "JRN-I-$movementNo",
                        now,
                        "فروقات جرد ${count.countNo} — ${line.productName}",
                        "InventoryCount/Compose",
                        count.countNo,
                        "مرحل",
                        journalLines
                    )
                    specs += OperationSpec(
                        "JournalEntry",
                        entry.entryNo,
                        "Upsert",
                        entry.toJson(),
                        "inventory-count-journal:${count.countNo}:${product.code}"
                    )
                }
                // The product's stored quantity is overwritten with the counted quantity.
                specs += OperationSpec(
                    "Product",
                    product.code,
                    "Upsert",
                    product.copy(quantity = line1.countedQuantity).toPayload(),
                    "inventory-count-product:${count.countNo}:${product.code}"
                )
            }
            line1
        }
        // The posted count keeps every line, uncounted ones included, and its spec is appended
        // after all the line specs.
        val posted = count.copy(status = "مرحل", lines = postedLines, postedAt = now)
        specs += OperationSpec(
            "FeatureOperation",
            "InventoryCounts:${count.countNo}",
            "Upsert",
            featureOperationPayload("الجرد", "Upsert", posted.toFields(), posted.countNo),
            "inventory-count-posted:${count.countNo}"
        )
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun saveImportShipment(tenant: String, shipment: ImportShipment): NativeErpSnapshot =
        enqueueAndSync(
            tenant,
            "FeatureOperation",
            "ImportShipments:${shipment.shipmentNo}",
            "Upsert",
            featureOperationPayload("الاستيراد", "Upsert", shipment.toFields(), shipment.shipmentNo),
            "import:${shipment.shipmentNo}:${shipment.supplierCode}:${shipment.landedCost}:${shipment.status}"
        )

    /**
     * Deletion uses the same entity id as saving, with the shipment's current fields in the
     * payload.
     */
    suspend fun deleteImportShipment(tenant: String, shipment: ImportShipment): NativeErpSnapshot =
        moveToTrashAndSync(
            tenant,
            "FeatureOperation",
            "ImportShipments:${shipment.shipmentNo}",
            "Delete",
            featureOperationPayload("الاستيراد", "Delete", shipment.toFields(), shipment.shipmentNo)
        )

    suspend fun saveInventoryCategory(tenant: String, category: InventoryCategory): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        // Blank input is rejected before any state is touched.
        if (category.code.isBlank() || category.name.isBlank()) throw IllegalArgumentException("كود الفئة واسمها مطلوبان.")
        if (category.parentCode.equals(category.code, ignoreCase = true)) throw IllegalArgumentException("لا يمكن أن تكون الفئة أبًا لنفسها.")
        // Taken once; every later lookup reads this snapshot, so a section created below is not in
        // it.
        val current = buildSnapshot(online = true, message = "البيانات المحلية")
        // Skipping the same code lets an edit keep its own name, and removed categories free their
        // names for reuse.
        val nameTaken = current.inventoryCategories.any { item ->
            !item.code.equals(category.code, ignoreCase = true) && !item.isRemoved() && item.name.equals(category.name, ignoreCase = true)
        }
        if (nameTaken) throw IllegalArgumentException("اسم الفئة مستخدم بالفعل.")
        // Null means a new category; nameChanged, parentChanged and the product relink all depend
        // on this.
        val oldCategory = current.inventoryCategories.firstOrNull { it.code.equals(category.code, ignoreCase = true) }
        // A missing store-catalog section parent is created on the fly from the given parent name.
        val parent = category.parentCode.takeIf { it.isNotBlank() }?.let { parentCode ->
            current.inventoryCategories.firstOrNull { it.code.equals(parentCode, ignoreCase = true) }
                ?: if (parentCode.startsWith("STORE-SEC-", ignoreCase = true) && category.parentName.isNotBlank()) {
                    // A parent is created only when its code starts with STORE-SEC- and a parent
                    // name was given; otherwise an unknown parent resolves to null.
                    InventoryCategory(
                        code = parentCode,
                        name = category.parentName,
                        parentCode = "",
                        parentName = "",
                        status = "نشط",
                        notes = "قسم من كتالوج المتجر",
                    ).also { section ->
                        val operation = createOperation(
                            entityType = "FeatureOperation",
                            entityId = "InventoryCategories:${section.code}",
                            operationType = "Upsert",
                            payload = featureOperationPayload("تصنيفات الأصناف", "Upsert", section.toFields(), section.code),
                            stableIdempotencyKey = "inventory-category:${section.code}:${section.name}:catalog-parent",
                        )
                        outbox[operation.operationId] = operation
                        // The section is queued and applied before the child's own operations, so
                        // the parent comes first in the outbox.
                        applyLocked(operation)
                    }
                } else {
                    null
                }
        }
        // A parent code that matched nothing and could not be created fails here.
        if (category.parentCode.isNotBlank() && parent == null) throw IllegalArgumentException("الفئة الرئيسية المحددة غير موجودة.")
        parent?.let { selectedParent ->
            val codeToParent = current.inventoryCategories.associateBy { it.code.lowercase() }.toMutableMap()
            // The snapshot predates any section created above, so that section is added to the
            // lookup by hand.
            codeToParent[selectedParent.code.lowercase()] = selectedParent
            val visited = linkedSetOf<String>()
            var cursor = category.parentCode.lowercase()
            // The walk climbs from the new parent and stops at a top-level category or a revisited
            // code. Example: saving A under B, where B's parent is A, gives cursor b, then a,
            // which equals A's code and throws.
            while (cursor.isNotBlank() && visited.add(cursor)) {
                if (cursor == category.code.lowercase()) throw IllegalArgumentException("لا يمكن إنشاء دورة في شجرة التصنيفات.")
                cursor = codeToParent[cursor]?.parentCode?.lowercase() ?: ""
            }
        }
        // parentName always comes from the resolved parent and is blank without one; the given
        // parentName only names a newly created section.
        val category = category.copy(parentName = parent?.name.orEmpty())
        val nameChanged = oldCategory != null && !oldCategory.name.equals(category.name, ignoreCase = true)
        val parentChanged = oldCategory != null && !oldCategory.parentCode.equals(category.parentCode, ignoreCase = true)
        // One random seed is shared by all operations of this save, so repeating a save with
        // identical values still yields fresh idempotency keys.
        val sequenceSeed = UUID.randomUUID().toString()
        val specifications = buildList {
            add(
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "InventoryCategories:${category.code}",
                    operationType = "Upsert",
                    payload = featureOperationPayload("تصنيفات الأصناف", "Upsert", category.toFields(), category.code),
                    stableIdempotencyKey = "inventory-category:${category.code}:${category.name}:${category.parentCode}:${category.status}:${category.showInStore}:${category.showInPos}:${category.imagePath}:${category.notes}:${sequenceSeed}",
                ),
            )
            // A rename rewrites parentName only on direct children of the old code, not on deeper
            // descendants.
            if (nameChanged) {
                current.inventoryCategories
                    .filter { it.parentCode.equals(oldCategory!!.code, ignoreCase = true) }
                    .forEach { child ->
                        val renamedChild = child.copy(parentName = category.name)
                        add(
                            OperationSpec(
                                entityType = "FeatureOperation",
                                entityId = "InventoryCategories:${renamedChild.code}",
                                operationType = "Upsert",
                                payload = featureOperationPayload("تصنيفات الأصناف", "Upsert", renamedChild.toFields(), renamedChild.code),
                                stableIdempotencyKey = "inventory-category-parent-label:${renamedChild.code}:${category.code}:${category.name}:$sequenceSeed",
                            ),
                        )
                    }
            }
            current.products.forEach { product ->
                val updatedProduct = when {
                    oldCategory == null -> product
                    // For a formerly top-level category, products whose main category equals the
                    // old name move with it. Example: "Drinks" placed under "Food" turns main
                    // "Drinks", sub "" into main "Food", sub "Drinks"; a non-blank sub is kept.
                    oldCategory.parentCode.isBlank() -> {
                        if (!product.mainCategory.equals(oldCategory.name, ignoreCase = true)) product
                        else if (category.parentCode.isBlank()) product.copy(mainCategory = category.name)
                        else product.copy(
                            mainCategory = category.parentName.ifBlank { category.name },
                            subCategory = product.subCategory.ifBlank { category.name },
                        )
                    }
                    else -> {
                        // For a formerly nested category, a product matches only when its sub
                        // equals the old name and its main equals the old parent name, or the old
                        // parent name was blank.
                        val isSelectedLeaf = (oldCategory.parentName.isBlank() || product.mainCategory.equals(oldCategory.parentName, ignoreCase = true)) &&
                            product.subCategory.equals(oldCategory.name, ignoreCase = true)
                        when {
                            !isSelectedLeaf -> product
                            // Promoting the leaf to top level makes it the main category and
                            // clears the sub.
                            category.parentCode.isBlank() -> product.copy(mainCategory = category.name, subCategory = "")
                            parentChanged -> product.copy(
                                mainCategory = category.parentName.ifBlank { product.mainCategory },
                                subCategory = category.name,
                            )
                            else -> product.copy(subCategory = category.name)
                        }
                    }
                }
                // Only products whose relinked copy differs get an operation.
                if (updatedProduct != product) {
                    add(
                        OperationSpec(
                            entityType = "Product",
                            entityId = product.code,
                            operationType = "Upsert",
                            payload = updatedProduct.toPayload(),
                            stableIdempotencyKey = "inventory-category-product-relink:${category.code}:${product.code}:${category.name}:${category.parentCode}:$sequenceSeed",
                        ),
                    )
                }
            }
        }
        // Operations are queued and applied in list order: the category, then its children, then
        // products.
        specifications.forEach { specification ->
            val operation = createOperation(
                entityType = specification.entityType,
                entityId = specification.entityId,
                operationType = specification.operationType,
                payload = specification.payload,
                stableIdempotencyKey = specification.stableIdempotencyKey,
            )
            outbox[operation.operationId] = operation
            applyLocked(operation)
        }
        // Persisting before the network attempt keeps the local changes if sync fails.
        persistLocked()
        try {
            // Sync may leave operations in the outbox; the success message then reports how many
            // are still pending.
            syncNetworkLocked()
            persistLocked()
            buildSnapshot(
                online = true,
                message = if (outbox.isEmpty()) "تم تحديث الفئة وكل البيانات المرتبطة ومزامنتها" else "تم تحديث الفئة محليًا وتوجد ${outbox.size} عملية بانتظار المزامنة",
            )
        } catch (_: Exception) {
            // Any exception from sync or the second persist falls through to here; the local
            // changes are already applied and persisted again before an offline snapshot is
            // returned.
            persistLocked()
            buildSnapshot(
                online = false,
                message = "تم تحديث الفئة وكل البيانات المرتبطة",
            )
        }
    }

        suspend fun removeInventoryCategories(tenant: String, target: InventoryCategory, children: List<InventoryCategory>, permanent: Boolean): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        val local = buildSnapshot(true, "البيانات المحلية")
        // distinctBy keeps the first match, so when a child and the target share a code ignoring
        // case, the child's entry is used.
        val codes = (children + target).distinctBy { it.code.lowercase() }
        // Products are matched by category name, ignoring case, against both the main and the sub
        // category; codes play no part here.
        val linked = local.products.count { product ->
            codes.any {
                product.mainCategory.equals(
                    it.name,
                    true
                ) || product.subCategory.equals(it.name, true)
            }
        }
        // The check throws before anything is changed, so a refused removal leaves the outbox and
        // trash untouched.
        if (linked > 0) {
            throw IllegalArgumentException(
                "لا يمكن الحذف: $linked صنف مرتبط بـ«${target.name}». انقل الأصناف إلى فئة أخرى أو أوقف القسم بدل حذفه."
            )
        }
        // One batchId per call makes each idempotency key unique to this removal yet shared by
        // nothing else in it.
        val batchId = UUID.randomUUID().toString()
        codes.forEach { category ->
            if (category.code.startsWith("STORE-", true)) {
                val archived = category.copy(
                    status = if (permanent) "محذوف نهائيًا" else "محذوف",
                    showInPos = false,
                    showInStore = false
                )
                val op = createOperation(
                    "FeatureOperation",
                    "InventoryCategories:${category.code}",
                    "Upsert",
                    featureOperationPayload(
                        "تصنيفات الأصناف",
                        "Upsert",
                        archived.toFields(),
                        category.code
                    ),
                    "inventory-category-removed:${category.code}:$batchId"
                )
                outbox[op.operationId] = op
                applyLocked(op)
            } else if (permanent) {
                // Dropping any existing trash entry first keeps a purged category from being
                // restored later.
                trash.remove(entityKey("FeatureOperation", "InventoryCategories:${category.code}"))
                val op = createOperation(
                    "FeatureOperation",
                    "InventoryCategories:${category.code}",
                    "Delete",
                    featureOperationPayload(
                        "تصنيفات الأصناف",
                        "Delete",
                        category.toFields(),
                        category.code
                    ),
                    "inventory-category-purged:${category.code}:$batchId"
                )
                outbox[op.operationId] = op
                applyLocked(op)
            } else moveToTrashLocked(
                "FeatureOperation",
                "InventoryCategories:${category.code}",
                featureOperationPayload(
                    "تصنيفات الأصناف",
                    "Delete",
                    category.toFields(),
                    category.code
                )
            )
        }
        // Persisting before the sync keeps the local changes if the network call fails;
        // runCatching swallows that failure.
        persistLocked()
        val synced = runCatching { syncNetworkLocked() }.isSuccess
        // The second save records whatever state the sync left behind.
        persistLocked()
        val name = target.name
        // The message depends on permanent and on whether the target is a root section.
        val message = if (permanent)
            if (target.isRoot()) "حُذف القسم «$name» وفئاته نهائيًا" else "حُذفت الفئة «$name» نهائيًا"
        else if (target.isRoot()) "حُذف القسم «$name» وفئاته، ويمكن استعادته من «المحذوفة»" else "حُذفت الفئة «$name»، ويمكن استعادتها من «المحذوفة»"
        buildSnapshot(synced, message)
    }

    suspend fun restoreInventoryCategories(tenant: String, rows: List<InventoryCategory>): NativeErpSnapshot {
        // An empty list is rejected with IllegalArgumentException before anything is queued.
        require(rows.isNotEmpty()) { "لا يوجد ما يُستعاد." }
        // Each call gets a fresh batch id, so restoring the same code again in a later call
        // produces a new idempotency key.
        val batchId = UUID.randomUUID().toString()
        // Sorting by code fixes the queue order, and each row is forced to an active, visible
        // state before it is queued.
        return enqueueBatchAndSync(tenant, rows.sortedBy { it.code }.map { row ->
            OperationSpec("FeatureOperation", "InventoryCategories:${row.code}", "Upsert",
                featureOperationPayload("تصنيفات الأصناف", "Upsert", row.copy(status = "نشط", showInPos = true, showInStore = true).toFields(), row.code),
                "inventory-category-restored:${row.code}:$batchId")
        })
    }

    suspend fun deleteInventoryCategory(tenant: String, category: InventoryCategory): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        // The snapshot is built from local data only, and the flag passed here has no bearing on
        // the checks.
        val current = buildSnapshot(true, "البيانات المحلية")
        // Children are matched by parent code, while products are matched by category name,
        // ignoring case in both checks.
        require(current.inventoryCategories.none { it.parentCode.equals(category.code, true) }) { "لا يمكن حذف فئة تحتوي فئات فرعية." }
        require(current.products.none { it.mainCategory.equals(category.name, true) || it.subCategory.equals(category.name, true) }) {
            "لا يمكن حذف فئة مستخدمة في الأصناف الحالية."
        }
        moveToTrashLocked("FeatureOperation", "InventoryCategories:${category.code}",
            featureOperationPayload("تصنيفات الأصناف", "Delete", category.toFields(), category.code))
        // Persisting before the network call keeps the trashed record even if the sync throws.
        persistLocked()
        // A failed sync is swallowed and only reported as offline in the snapshot, and the second
        // persist saves whatever the sync changed.
        val online = runCatching { syncNetworkLocked(); true }.getOrDefault(false)
        persistLocked()
        buildSnapshot(online, "نُقلت الفئة إلى سلة المهملات ويمكن استعادتها خلال 60 يومًا")
    }

    suspend fun saveSpreadsheetWorkbook(tenant: String, workbook: SpreadsheetWorkbook): NativeErpSnapshot {
        require(workbook.workbookNo.isNotBlank()) { "رقم المصنف مطلوب." }
        require(workbook.name.isNotBlank()) { "اسم المصنف مطلوب." }
        require(workbook.sheets.isNotEmpty()) { "يجب أن يحتوي المصنف على ورقة واحدة على الأقل." }
        // The key includes updatedAt and the sheet count, so resubmitting an unchanged workbook
        // reuses the same key.
        return enqueueAndSync(tenant, "FeatureOperation", "SpreadsheetWorkbooks:${workbook.workbookNo}", "Upsert",
            featureOperationPayload("مصنفات جداول", "Upsert", workbook.toFields(), workbook.workbookNo),
            "spreadsheet:${workbook.workbookNo}:${workbook.updatedAt}:${workbook.sheets.size}")
    }

    /**
     * No checks run before the delete. The workbook number is used both in the target
     * "SpreadsheetWorkbooks:<workbookNo>" and as the payload id.
     */
    suspend fun deleteSpreadsheetWorkbook(tenant: String, workbook: SpreadsheetWorkbook): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "SpreadsheetWorkbooks:${workbook.workbookNo}", "Delete", featureOperationPayload("مصنفات جداول", "Delete", workbook.toFields(), workbook.workbookNo))
    }

    /**
     * The number and name must both be non-blank, or require throws IllegalArgumentException
     * before any snapshot is read. The snapshot supplies the current templates, which are used
     * only to find other defaults to clear.
     */
    suspend fun saveDocumentTemplate(tenant: String, template: DocumentTemplate): NativeErpSnapshot {
        require(template.templateNo.isNotBlank() && template.name.isNotBlank()) { "رقم القالب واسمه مطلوبان." }
        val current = snapshot(tenant, false)
        val specs = mutableListOf<OperationSpec>()
        // Only one default template per document type: clear the flag on the other defaults.
        if (template.isDefault) {
            // Matching on document type and template number ignores case. Re-saving a template
            // that is already the default therefore never clears itself, even if its number
            // differs only in letter case.
            current.documentTemplates
                .filter { it.documentType.equals(template.documentType, ignoreCase = true) && it.isDefault && !it.templateNo.equals(template.templateNo, ignoreCase = true) }
                .forEach {
                    // Each cleared copy gets the current instant as its updatedAt. That value is
                    // part of its trailing key, so clearing the same template again later produces
                    // a new key string.
                    val cleared = it.copy(isDefault = false, updatedAt = Instant.now().toString())
                    // These clearing specs are added before the template's own spec, so the batch
                    // lists the flag removals ahead of the new default.
                    specs.add(OperationSpec("FeatureOperation", "DocumentTemplates:${cleared.templateNo}", "Upsert", featureOperationPayload("قوالب المستندات", "Upsert", cleared.toFields(), cleared.templateNo), "template-default-clear:${cleared.templateNo}:${cleared.updatedAt}"))
                }
        }
        // The trailing key combines number, updatedAt and isDefault. Saving the same template with
        // only the default flag changed, for example from false to true, therefore yields a
        // distinct key.
        specs.add(OperationSpec("FeatureOperation", "DocumentTemplates:${template.templateNo}", "Upsert", featureOperationPayload("قوالب المستندات", "Upsert", template.toFields(), template.templateNo), "document-template:${template.templateNo}:${template.updatedAt}:${template.isDefault}"))
        // All specs go through one batch call rather than one call each. With no other defaults,
        // the list holds only the template's own spec.
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun deleteDocumentTemplate(tenant: String, template: DocumentTemplate): NativeErpSnapshot {
        // A default template cannot be deleted. The caller must first save another template of the
        // same type as default, which clears this one's flag through saveDocumentTemplate, and
        // then delete it.
        require(!template.isDefault) { "لا يمكن حذف القالب الافتراضي. اختر قالبًا آخر افتراضيًا أولًا." }
        return moveToTrashAndSync(tenant, "FeatureOperation", "DocumentTemplates:${template.templateNo}", "Delete", featureOperationPayload("قوالب المستندات", "Delete", template.toFields(), template.templateNo))
    }

    /**
     * Only the existing numbers and the prefix are passed to nextCode; an empty list is forwarded
     * as is.
     */
    fun nextSpreadsheetWorkbookCode(rows: List<SpreadsheetWorkbook>): String = nextCode(rows.map { it.workbookNo }, "WB")
    fun nextDocumentTemplateCode(rows: List<DocumentTemplate>): String = nextCode(rows.map { it.templateNo }, "TPL")

    suspend fun saveOnlineStoreProfile(tenant: String, profile: OnlineStoreProfile): NativeErpSnapshot {
        // The trailing key is the profile number plus updatedAt, so saving an unchanged profile
        // twice produces the same key.
        return enqueueAndSync(tenant, "FeatureOperation", "OnlineStore:${profile.profileNo}", "Upsert", featureOperationPayload("المتجر الإلكتروني", "Upsert", profile.toFields(), profile.profileNo), "online-store:${profile.profileNo}:${profile.updatedAt}")
    }

    suspend fun upsertPaymentProvider(tenant: String, provider: PaymentProviderConfig): NativeErpSnapshot =
        savePaymentProvider(tenant, provider)

    suspend fun savePaymentProvider(tenant: String, provider: PaymentProviderConfig): NativeErpSnapshot {
        // This save passes no trailing key string and runs no validation. The provider key serves
        // as both target suffix and payload id.
        return enqueueAndSync(tenant, "FeatureOperation", "PaymentProviders:${provider.key}", "Upsert", featureOperationPayload("أجهزة الدفع", "Upsert", provider.toFields(), provider.key))
    }

    suspend fun savePromotion(tenant: String, promotion: PromotionRule): NativeErpSnapshot {
        require(promotion.promotionNo.isNotBlank()) { "رقم العرض مطلوب." }
        require(promotion.name.isNotBlank()) { "اسم العرض مطلوب." }
        require(promotion.targets.isNotEmpty()) { "اختر القسم أو الفئة أو الأصناف المشمولة بالعرض." }
        // The discount must lie in the range (0, 100]. For example, 0 and 100.5 are rejected while
        // 100 is accepted. NaN fails both comparisons and is rejected too.
        require(promotion.discountPercent > 0.0 && promotion.discountPercent <= 100.0) { "نسبة التخفيض يجب أن تكون أكبر من صفر وحتى 100%." }
        // Discount percent and the active flag are part of the key, so toggling either one changes
        // the key even if updatedAt stays the same.
        return enqueueAndSync(tenant, "FeatureOperation", "Promotions:${promotion.promotionNo}", "Upsert", featureOperationPayload("العروض والتخفيضات", "Upsert", promotion.toFields(), promotion.promotionNo), "promotion:${promotion.promotionNo}:${promotion.updatedAt}:${promotion.discountPercent}:${promotion.active}")
    }

    suspend fun deletePromotion(tenant: String, promotion: PromotionRule): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "Promotions:${promotion.promotionNo}", "Delete", featureOperationPayload("العروض والتخفيضات", "Delete", promotion.toFields(), promotion.promotionNo))
    }

    suspend fun saveRecord(tenant: String, record: SyncedRecord): NativeErpSnapshot {
        // The table must be one of the keys of syncedRecordTables. The table name then serves as
        // both the target prefix and the payload label.
        require(record.table in SyncedRecordTables.keys) { "جدول غير معروف." }
        require(record.key.isNotBlank()) { "معرّف السجل مطلوب." }
        return enqueueAndSync(tenant, "FeatureOperation", "${record.table}:${record.key}", "Upsert", featureOperationPayload(record.table, "Upsert", record.toFields(), record.key))
    }

    suspend fun deleteRecord(tenant: String, record: SyncedRecord): NativeErpSnapshot {
        // Unlike saveRecord, the delete path does not check the table or the key, so any table/key
        // pair is sent.
        return moveToTrashAndSync(tenant, "FeatureOperation", "${record.table}:${record.key}", "Delete", featureOperationPayload(record.table, "Delete", record.toFields(), record.key))
    }

    suspend fun saveMeetingPlan(tenant: String, meeting: MeetingPlan): NativeErpSnapshot {
        // The meeting number is used unvalidated as both target suffix and payload id.
        return enqueueAndSync(tenant, "FeatureOperation", "Meetings:${meeting.meetingNo}", "Upsert", featureOperationPayload("الاجتماعات", "Upsert", meeting.toFields(), meeting.meetingNo))
    }

    suspend fun deleteMeetingPlan(tenant: String, meeting: MeetingPlan): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "Meetings:${meeting.meetingNo}", "Delete", featureOperationPayload("الاجتماعات", "Delete", meeting.toFields(), meeting.meetingNo))
    }

    suspend fun saveManufacturingBomComponent(tenant: String, component: ManufacturingBomComponent): NativeErpSnapshot {
        // The target is keyed by bomNo alone, while the trailing key also carries the product,
        // component, quantity, waste percent and unit cost. Editing any of those values therefore
        // produces a new key for the same target.
        return enqueueAndSync(tenant, "FeatureOperation", "ManufacturingBom:${component.bomNo}", "Upsert", featureOperationPayload("تركيبة المواد BOM", "Upsert", component.toFields(), component.bomNo), "manufacturing-bom:${component.bomNo}:${component.productCode}:${component.componentCode}:${component.quantity}:${component.wastePercent}:${component.unitCost}")
    }

    suspend fun deleteManufacturingBomComponent(tenant: String, component: ManufacturingBomComponent): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "ManufacturingBom:${component.bomNo}", "Delete", featureOperationPayload("تركيبة المواد BOM", "Delete", component.toFields(), component.bomNo))
    }

    suspend fun saveManufacturingOrder(tenant: String, order: ManufacturingOrder): NativeErpSnapshot {
        // Planned and completed quantities, both costs and the status are all in the key.
        // Recording progress, for example raising completedQuantity from 0 to 5, gives a different
        // key for the same order.
        return enqueueAndSync(tenant, "FeatureOperation", "ManufacturingOrders:${order.orderNo}", "Upsert", featureOperationPayload("أوامر التصنيع", "Upsert", order.toFields(), order.orderNo), "manufacturing-order:${order.orderNo}:${order.productCode}:${order.plannedQuantity}:${order.completedQuantity}:${order.standardCost}:${order.actualCost}:${order.status}")
    }

    suspend fun deleteManufacturingOrder(tenant: String, order: ManufacturingOrder): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "ManufacturingOrders:${order.orderNo}", "Delete", featureOperationPayload("أوامر التصنيع", "Delete", order.toFields(), order.orderNo))
    }

    suspend fun saveManufacturingCostElement(tenant: String, element: ManufacturingCostElement): NativeErpSnapshot {
        // Element type, standard and actual amounts and costing theory feed the key, so changing
        // any one of them alters it.
        return enqueueAndSync(tenant, "FeatureOperation", "ManufacturingCostElements:${element.elementCode}", "Upsert", featureOperationPayload("عناصر التكلفة", "Upsert", element.toFields(), element.elementCode), "manufacturing-cost-element:${element.elementCode}:${element.elementType}:${element.standardAmount}:${element.actualAmount}:${element.costingTheory}")
    }

    suspend fun deleteManufacturingCostElement(tenant: String, element: ManufacturingCostElement): NativeErpSnapshot {
        return moveToTrashAndSync(tenant, "FeatureOperation", "ManufacturingCostElements:${element.elementCode}", "Delete", featureOperationPayload("عناصر التكلفة", "Delete", element.toFields(), element.elementCode))
    }

    suspend fun savePosHeldSale(tenant: String, held: PosHeldSale): NativeErpSnapshot {
        // The key uses heldAt and the number of lines, not their contents. Editing a line without
        // adding or removing one, with heldAt unchanged, reproduces the same key.
        return enqueueAndSync(tenant, "FeatureOperation", "PosHeldSales:${held.holdNo}", "Upsert", featureOperationPayload("فواتير POS المعلقة", "Upsert", held.toFields(), held.holdNo), "pos-hold:${held.holdNo}:${held.heldAt}:${held.lines.size}")
    }

    suspend fun deletePosHeldSale(tenant: String, held: PosHeldSale): NativeErpSnapshot {
        // Deleting a held sale sends its full fields, including lines, in the payload.
        return moveToTrashAndSync(tenant, "FeatureOperation", "PosHeldSales:${held.holdNo}", "Delete", featureOperationPayload("فواتير POS المعلقة", "Delete", held.toFields(), held.holdNo))
    }

    // Validates the cart and payments, builds the invoice, journal entry and payment
    // record, and queues them together with the stock updates for sync.
    suspend fun createPosSale(
        tenant: String,
        customer: Customer?,
        lines: List<PosSaleLineRequest>,
        payments: List<PosPaymentSplit>,
        cashier: String,
        branch: String,
        completedHeldSale: PosHeldSale?,
        deliveryFee: Double,
    ): Pair<SalesInvoice, NativeErpSnapshot> {
        // Lines with zero or negative quantity are dropped silently rather than rejected. Only the
        // remaining lines are priced, costed and deducted from stock.
        val validLines = lines.filter { it.quantity > 0 }
        require(validLines.isNotEmpty()) { "لا توجد أصناف في سلة نقطة البيع." }
        require(
            validLines.all { line ->
                line.discount >= 0 &&
                    line.discount <= line.product.retailPrice * line.quantity
            },
        ) { "قيمة الخصم غير صالحة." }
        require(payments.all { line -> line.amount >= 0.0 }) {
            "قيمة الدفع لا يمكن أن تكون سالبة."
        }

        // One Instant supplies the invoice number and every date field, so the invoice, journal
        // and payment record share one timestamp.
        val now = Instant.now()
        val invoiceNo = newReference("POS", now)
        // Worked example: quantity 3 at 12.50 with discount 2.50 gives net 37.50, subtotal 35.00,
        // VAT 5.25 and lineTotal 40.25.
        val invoiceLines = validLines.map { line ->
            val net = round2(line.quantity * line.product.retailPrice)
            val discount = round2(line.discount.coerceAtMost(net))
            val subtotal = round2(net - discount)
            val vat = round2(subtotal * 0.15)
            SalesInvoiceLine(
                productCode = line.product.code,
                productName = line.product.arabicName
                    .ifBlank { line.product.englishName.ifBlank { line.product.code } },
                unit = line.unit.ifBlank { line.product.saleUnit.orEmpty().ifBlank { line.product.unit } },
                quantity = line.quantity,
                unitPrice = line.product.retailPrice,
                discount = discount,
                vatRate = 0.15,
                vatAmount = vat,
                lineTotal = round2(subtotal + vat),
            )
        }
        // A negative fee is treated as zero. A fee of 0.001 or less adds no line at all.
        val normalizedDeliveryFee = round2(deliveryFee.coerceAtLeast(0.0))
        // The delivery line is taxed at 15% like any item, but it has no product, so it adds no
        // cost of sales and no stock update. A fee of 10 gives VAT 1.50 and lineTotal 11.50.
        val deliveryLine = normalizedDeliveryFee.takeIf { it > 0.001 }?.let { fee ->
            val vat = round2(fee * 0.15)
            SalesInvoiceLine(
                productCode = "POS-DELIVERY",
                productName = "رسوم توصيل",
                unit = "خدمة",
                quantity = 1.0,
                unitPrice = fee,
                discount = 0.0,
                vatRate = 0.15,
                vatAmount = vat,
                lineTotal = round2(fee + vat),
            )
        }
        val allInvoiceLines = if (deliveryLine != null) invoiceLines + deliveryLine else invoiceLines
        // Invoice totals are recomputed from all lines, delivery included. With the examples
        // above, subtotal is 35.00 + 10.00 = 45.00, VAT is 6.75 and total is 51.75.
        val subtotal = round2(allInvoiceLines.sumOf { it.quantity * it.unitPrice - it.discount })
        val discountTotal = round2(allInvoiceLines.sumOf { it.discount })
        val vatTotal = round2(allInvoiceLines.sumOf { it.vatAmount })
        val total = round2(subtotal + vatTotal)
        // Splits of 0.0001 or less are ignored for the paid sum, the label and the stored payment
        // lines.
        val normalizedPayments = payments.filter { line -> line.amount > 0.0001 }
        val paid = round2(normalizedPayments.sumOf { line -> line.amount })
        // Overpayment is refused beyond a 0.01 tolerance, so no change is computed here.
        require(paid <= total + 0.01) { "مبلغ الدفع أكبر من إجمالي الفاتورة." }
        val remaining = round2(maxOf(0.0, total - paid))
        // A sale that leaves more than 0.01 unpaid needs a real customer. A cash sale falls back
        // to customer code CASH.
        require(remaining <= 0.01 || customer != null) {
            "البيع الآجل أو الجزئي يتطلب اختيار عميل."
        }
        // With payments of 40 against 51.75, remaining is 11.75. The label is then each method
        // with its amount, joined by " + ", and it ends with the credit marker.
        val paymentMethodLabel = when {
            normalizedPayments.isEmpty() -> "آجل"
            normalizedPayments.size == 1 && remaining <= 0.01 -> normalizedPayments.first().method
            remaining > 0.01 -> normalizedPayments.joinToString(" + ") { "${it.method} ${formatPlain(it.amount)}" } +
                " + آجل"
            else -> normalizedPayments.joinToString(" + ") { "${it.method} ${formatPlain(it.amount)}" }
        }
        // Status uses the same 0.01 tolerance: fully paid, partly paid, or nothing paid.
        val status = when {
            remaining <= 0.01 -> "مدفوعة"
            paid > 0.01 -> "جزئية"
            else -> "آجل"
        }
        val invoice = SalesInvoice(
            invoiceNo = invoiceNo,
            invoiceDate = now.toString(),
            customerCode = customer?.code ?: "CASH",
            customerName = customer?.arabicName?.ifBlank { customer.englishName } ?: "عميل نقدي",
            paymentMethod = paymentMethodLabel,
            cashier = cashier.ifBlank { "Android POS" },
            branch = branch,
            subtotal = subtotal,
            discountTotal = discountTotal,
            vatTotal = vatTotal,
            total = total,
            paidAmount = paid,
            remainingAmount = remaining,
            status = status,
            lines = allInvoiceLines,
        )
        // Cost of sales uses product.cost over the valid item lines only. The delivery line
        // contributes nothing.
        val cogs = round2(validLines.sumOf { it.product.cost * it.quantity })
        // The entry balances because paid plus remaining equals total, which equals subtotal plus
        // VAT. In the example, debits 40 + 11.75 match credits 45 + 6.75, and the cost lines
        // offset each other.
        // The unpaid part goes to the customers role, as a credit sales invoice and a receipt voucher post it.
        val receivable = (peekSnapshot(tenant)?.inventoryAccounting ?: InventoryAccountingSettings()).account(AccountRole.RECEIVABLE)
        val journalLines = buildList {
            if (paid > 0.01) {
                add(
                    JournalEntryLine(
                        accountCode = "1010",
                        accountName = "الصندوق / البنك",
                        debit = paid,
                        credit = 0.0,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
            if (remaining > 0.01) {
                add(
                    JournalEntryLine(
                        accountCode = receivable.code,
                        accountName = receivable.name,
                        debit = remaining,
                        credit = 0.0,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
            // The sales credit is the net subtotal after discounts. It includes the delivery fee,
            // so the fee is never posted apart from sales.
            add(
                JournalEntryLine(
                    accountCode = "4000",
                    accountName = "المبيعات",
                    debit = 0.0,
                    credit = subtotal,
                    description = "نقاط البيع",
                    costCenter = invoiceNo,
                ),
            )
            if (vatTotal > 0) {
                add(
                    JournalEntryLine(
                        accountCode = "2030",
                        accountName = "ضريبة القيمة المضافة - مخرجات",
                        debit = 0.0,
                        credit = vatTotal,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
            // Cost of sales and inventory are posted as an equal pair, and only when cost is
            // positive.
            if (cogs > 0) {
                add(
                    JournalEntryLine(
                        accountCode = "5000",
                        accountName = "تكلفة المبيعات",
                        debit = cogs,
                        credit = 0.0,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
                add(
                    JournalEntryLine(
                        accountCode = "1100",
                        accountName = "المخزون",
                        debit = 0.0,
                        credit = cogs,
                        description = "نقاط البيع",
                        costCenter = invoiceNo,
                    ),
                )
            }
        }
        // The entry number and reference both come from the invoice number, which ties the journal
        // to its invoice.
        val journal = JournalEntry(
            entryNo = "JRN-POS-$invoiceNo",
            entryDate = now.toString(),
            description = "ترحيل فاتورة نقطة بيع $invoiceNo",
            sourceModule = "POS/Compose",
            referenceNo = invoiceNo,
            status = "مرحل",
            lines = journalLines,
        )
        // The payment record stores only the filtered splits. Its total, paid, remaining and
        // status repeat the invoice's values.
        val payment = PosPaymentRecord(
            paymentNo = "PAY-$invoiceNo",
            invoiceNo = invoiceNo,
            paidAt = now.toString(),
            total = total,
            paid = paid,
            remaining = remaining,
            status = status,
            splits = normalizedPayments,
        )

        val latestProducts = snapshot(tenant, false).products.associateBy { it.code.lowercase() }.toMutableMap()
        // The order is invoice, journal, payment, then stock updates and the optional removal of a
        // held sale. Every item goes out in the same batch.
        val operations = buildList {
            add(
                OperationSpec(
                    entityType = "SalesInvoice",
                    entityId = invoiceNo,
                    operationType = "Upsert",
                    payload = JSONObject().put("invoice", invoice.toJson()),
                    stableIdempotencyKey = "${device.deviceId}:pos-sale:$invoiceNo",
                ),
            )
            add(
                OperationSpec(
                    entityType = "JournalEntry",
                    entityId = journal.entryNo,
                    operationType = "Upsert",
                    payload = journal.toJson(),
                    stableIdempotencyKey = "${device.deviceId}:journal:pos:$invoiceNo",
                ),
            )
            // Unlike the invoice and journal keys, this key has no device prefix. It depends only
            // on the payment number.
            add(
                OperationSpec(
                    entityType = "FeatureOperation",
                    entityId = "PosPayments:${payment.paymentNo}",
                    operationType = "Upsert",
                    payload = featureOperationPayload(
                        featureKey = "مدفوعات POS",
                        operationType = "Upsert",
                        fields = payment.toFields(),
                        referenceNo = payment.paymentNo,
                    ),
                    stableIdempotencyKey = "pos-payment:${payment.paymentNo}",
                ),
            )
            // The new stock level is the product's current stored quantity (or the line's product
            // when not stored) minus the sold quantity. No idempotency key is supplied.
            validLines.forEach { line ->
                add(
                    OperationSpec(
                        entityType = "Product",
                        entityId = line.product.code,
                        operationType = "Upsert",
                        payload = latestProducts.deduct(line.product, line.quantity)
                            .toPayload(),
                    ),
                )
            }
            // When the sale completes a held sale, a Delete is queued for it. Its key combines the
            // hold number and the new invoice number.
            completedHeldSale?.let { held ->
                add(
                    OperationSpec(
                        entityType = "FeatureOperation",
                        entityId = "PosHeldSales:${held.holdNo}",
                        operationType = "Delete",
                        payload = featureOperationPayload(
                            featureKey = "فواتير POS المعلقة",
                            operationType = "Delete",
                            fields = held.toFields(),
                            referenceNo = held.holdNo,
                        ),
                        stableIdempotencyKey = "pos-hold-complete:${held.holdNo}:$invoiceNo",
                    ),
                )
            }
        }
        // The caller receives the built invoice together with the snapshot returned after the
        // batch is queued.
        return invoice to enqueueBatchAndSync(tenant, operations)
    }

    suspend fun createPosSalesReturn(tenant: String, originalInvoiceNo: String, returnQuantities: Map<String, Double>, reason: String): Pair<SalesReturn, NativeErpSnapshot> {
        val current = snapshot(tenant, false)
        val invoice = current.salesInvoices.firstOrNull { it.invoiceNo.equals(originalInvoiceNo, ignoreCase = true) }
            ?: error("لم يتم العثور على الفاتورة الأصلية.")
        // Quantities of 0.0001 or less count as not requested, so a map holding only zeros fails
        // the next check.
        val requested = returnQuantities.filterValues { it > 0.0001 }
        require(requested.isNotEmpty()) { "حدد كمية مرتجعة واحدة على الأقل." }
        val priorReturns = current.salesReturns.filter { it.originalInvoiceNo.equals(invoice.invoiceNo, ignoreCase = true) }
        val productsByCode = current.products.associateBy { it.code.lowercase() }
        val lines = invoice.lines.mapNotNull { original ->
            val qty = requested[original.productCode] ?: requested.entries.firstOrNull { entry -> entry.key.equals(original.productCode, ignoreCase = true) }?.value ?: 0.0
            if (qty <= 0.0) return@mapNotNull null
            // Sums what earlier returns on this invoice already took back for this product, so
            // repeated returns can never exceed the sold quantity.
            val alreadyReturned = priorReturns.flatMap { it.lines }.filter { it.productCode.equals(original.productCode, ignoreCase = true) }.sumOf { it.quantity }
            val available = (original.quantity - alreadyReturned).coerceAtLeast(0.0)
            // The 0.0001 slack keeps rounding noise from rejecting a return of exactly the
            // remaining quantity.
            require(qty <= available + 0.0001) { "كمية المرتجع للصنف ${original.productName} تتجاوز المتاح (${round2(available)})." }
            // The line discount is shared pro rata: for a discount of 10 on 5 units, returning 2
            // gives 4.0; at a unit price of 25 the base is 46.0, at a VAT rate of 0.15 the VAT is
            // 6.9, and the line total is 52.9.
            val discountShare = if (original.quantity > 0.0) round2(original.discount * qty / original.quantity) else 0.0
            val taxableBase = round2((original.unitPrice * qty) - discountShare)
            val vat = round2(taxableBase * original.vatRate)
            SalesReturnLine(
                productCode = original.productCode,
                productName = original.productName,
                quantity = qty,
                unitPrice = original.unitPrice,
                vatRate = original.vatRate,
                vatAmount = vat,
                lineTotal = round2(taxableBase + vat)
            )
        }
        require(lines.isNotEmpty()) { "لا توجد بنود مرتجع صالحة." }
        val now = Instant.now()
        // The subtotal comes from the already rounded line totals minus their VAT, so subtotal
        // plus vatTotal matches total.
        val subtotal = round2(lines.sumOf { it.lineTotal - it.vatAmount })
        val vatTotal = round2(lines.sumOf { it.vatAmount })
        val total = round2(lines.sumOf { it.lineTotal })
        val salesReturn = SalesReturn(
            returnNo = newReference("POSRET", now),
            originalInvoiceNo = invoice.invoiceNo,
            returnDate = now.toString(),
            customerCode = invoice.customerCode,
            reason = reason.ifBlank { "مرتجع نقطة البيع" },
            subtotal = subtotal,
            vatTotal = vatTotal,
            total = total,
            status = "مكتمل",
            lines = lines
        )
        // Products missing from the snapshot add zero cost.
        val cogs = round2(lines.sumOf { line ->
            (productsByCode[line.productCode.lowercase()]?.cost ?: 0.0) * line.quantity
        })
        // Refunds go to the cashbox only when the invoice has at most 0.01 outstanding and its
        // payment method does not contain the credit-sale word; otherwise the customer account is
        // credited.
        val refundToCash = invoice.remainingAmount <= 0.01 && !invoice.paymentMethod.contains("آجل", ignoreCase = true)
        val creditAccount = if (refundToCash) CASHBOX_ACCOUNT_CODE else CUSTOMER_ACCOUNT_CODE
        val creditName = if (refundToCash) "الصندوق / البنك" else "العملاء"
        val journal = JournalEntry(
            entryNo = "JRN-" + salesReturn.returnNo,
            entryDate = now.toString(),
            description = "ترحيل مرتجع " + salesReturn.returnNo,
            sourceModule = "POS.Returns/Compose",
            referenceNo = salesReturn.returnNo,
            status = "مرحل",
            lines = buildList {
                // Debits (total minus VAT) plus the VAT debit equal the single credit of total, so
                // the entry balances; the cost pair below balances on its own.
                add(JournalEntryLine(SALES_ACCOUNT_CODE, "مردودات المبيعات", round2(total - vatTotal), 0.0, "مرتجعات POS", salesReturn.returnNo))
                if (vatTotal > 0.0) add(JournalEntryLine(VAT_OUTPUT_ACCOUNT_CODE, "ضريبة القيمة المضافة - مخرجات", vatTotal, 0.0, "مرتجعات POS", salesReturn.returnNo))
                add(JournalEntryLine(creditAccount, creditName, 0.0, total, "مرتجعات POS", salesReturn.returnNo))
                if (cogs > 0.0) {
                    add(JournalEntryLine(INVENTORY_ACCOUNT_CODE, "المخزون", cogs, 0.0, "مرتجعات POS", salesReturn.returnNo))
                    add(JournalEntryLine(COGS_ACCOUNT_CODE, "تكلفة المبيعات", 0.0, cogs, "مرتجعات POS", salesReturn.returnNo))
                }
            }
        )
        // The dedupe keys are built from the device id and the return number, so replaying the
        // same return maps to the same keys.
        val specs = buildList {
            add(OperationSpec("SalesReturn", salesReturn.returnNo, "Upsert", JSONObject().put("salesReturn", salesReturn.toJson()), device.deviceId + ":return:" + salesReturn.returnNo))
            add(OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), device.deviceId + ":journal:return:" + salesReturn.returnNo))
            lines.forEach { line ->
                val product = productsByCode[line.productCode.lowercase()] ?: return@forEach
                // Each returned quantity is added to the product's snapshot stock; products not
                // found in the snapshot get no stock update.
                add(OperationSpec("Product", product.code, "Upsert", product.copy(quantity = product.quantity + line.quantity).toPayload()))
            }
        }
        return salesReturn to enqueueBatchAndSync(tenant, specs)
    }

    /**
     * Returns the invoice together with whatever snapshot enqueueBatchAndSync produces after
     * queuing the batch. Lines with zero or negative quantity are dropped everywhere, and the sale
     * has no discount; a credit method («آجل») leaves the whole total remaining, any other is paid in full.
     */
    suspend fun createSalesInvoice(
        tenant: String,
        customer: Customer?,
        lines: List<Pair<Product, Double>>,
        paymentMethod: String,
        cashier: String,
        branch: String,
        prices: Map<String, Double>,
        invoiceNoOverride: String,
    ): Pair<SalesInvoice, NativeErpSnapshot> {
        // The first check rejects an empty cart; the second check, after filtering, rejects a cart
        // whose quantities are all non-positive.
        require(lines.isNotEmpty()) { "لا توجد أصناف في سلة البيع." }
        val now = Instant.now()
        // A blank override yields "AND-", the UTC time to the second, a dash and the first five
        // hex characters of a random UUID.
        val invoiceNo = invoiceNoOverride.ifBlank {
            "AND-" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withZone(ZoneOffset.UTC)
                .format(now) + "-" + UUID.randomUUID().toString().replace("-", "").take(5)
        }
        // Per-line net and VAT are rounded separately, so the invoice VAT total is the sum of
        // rounded line VATs, not 15% of the rounded subtotal.
        val invoiceLines = lines.filter { it.second > 0 }.map { (product, qty) ->
            val net = round2(qty * priceOf(prices, product))
            val vat = round2(net * 0.15)
            SalesInvoiceLine(
                productCode = product.code,
                productName = product.arabicName.ifBlank { product.englishName.ifBlank { product.code } },
                unit = product.unit,
                quantity = qty,
                unitPrice = priceOf(prices, product),
                discount = 0.0,
                vatRate = 0.15,
                vatAmount = vat,
                lineTotal = round2(net + vat),
            )
        }
        require(invoiceLines.isNotEmpty()) { "لا توجد كمية صالحة في سلة البيع." }
        // The subtotal sums unrounded quantity times price and rounds once, so it can differ from
        // the sum of rounded line nets.
        val net = round2(invoiceLines.sumOf { it.quantity * it.unitPrice - it.discount })
        val vat = round2(invoiceLines.sumOf { it.vatAmount })
        val total = round2(net + vat)
        val paid = if (paymentRole(paymentMethod) == AccountRole.RECEIVABLE) 0.0 else total
        val invoice = SalesInvoice(
            invoiceNo = invoiceNo,
            invoiceDate = now.toString(),
            customerCode = customer?.code ?: "CASH",
            customerName = customer?.arabicName?.ifBlank { customer.englishName } ?: "عميل نقدي",
            paymentMethod = paymentMethod,
            cashier = cashier.ifBlank { "Android" },
            branch = branch,
            subtotal = net,
            discountTotal = 0.0,
            vatTotal = vat,
            total = total,
            paidAmount = paid,
            remainingAmount = round2(total - paid),
            status = if (paid < total) "آجل" else "مدفوعة",
            lines = invoiceLines,
        )
        // The current snapshot supplies the accounting configuration and the cost data used for
        // perpetual inventory.
        val current = snapshot(tenant, false)
        val accounting = current.inventoryAccounting
        val journalLines = mutableListOf<JournalEntryLine>()
        // The payment account is debited with the full total, and its role is chosen from the
        // payment method.
        journalLines += jl(
            accounting.account(paymentRole(paymentMethod)), debit = total, credit = 0.0,
            center = "المبيعات", ref = invoice.invoiceNo,
        )
        // Revenue credits use unrounded price times quantity per product and are split by the
        // product's main category.
        lines.filter { it.second > 0 }.forEach { (product, qty) ->
            journalLines += jl(
                accounting.salesFor(product.mainCategory), debit = 0.0,
                credit = priceOf(prices, product) * qty,
                center = "المبيعات", ref = invoice.invoiceNo,
            )
        }
        if (vat > 0) journalLines += jl(
            accounting.account(AccountRole.VAT_OUT), debit = 0.0, credit = vat,
            center = "المبيعات", ref = invoice.invoiceNo,
        )
        // Cost of goods sold and inventory lines are posted only for perpetual inventory, as equal
        // debit/credit pairs per product, so they never change the imbalance.
        if (accounting.perpetual) {
            lines.filter { it.second > 0 }.forEach { (product, qty) ->
                val cost = round2(outgoingUnitCost(current, product, qty) * qty)
                if (cost > 0) {
                    journalLines += jl(
                        accounting.cogsFor(product.mainCategory), debit = cost, credit = 0.0,
                        center = "المبيعات", ref = invoice.invoiceNo,
                    )
                    journalLines += jl(
                        accounting.inventoryFor(product.mainCategory), debit = 0.0, credit = cost,
                        center = "المبيعات", ref = invoice.invoiceNo,
                    )
                }
            }
        }
        val debit = journalLines.sumOf { it.debit }
        val credit = journalLines.sumOf { it.credit }
        // The imbalance is rounded to cents before the window check, and halves go to even, so
        // round2(-0.005) is zero and needs no correction.
        val imbalance = round2(debit - credit)
        // تسوية فروق التقريب الصغيرة على أول سطر دائن.
        if (abs(imbalance) in 0.001..0.05) {
            // When there is no credit line at all, no correction is applied.
            val targetIndex = journalLines.indexOfFirst { it.credit > 0 }
            if (targetIndex >= 0) journalLines[targetIndex] = journalLines[targetIndex].copy(credit = round2(journalLines[targetIndex].credit + imbalance))
        }
        // The result of balanced replaces the list contents in place, and the journal entry
        // receives that list.
        val balancedSales = balanced(journalLines)
        journalLines.clear()
        journalLines.addAll(balancedSales)
        val journal = JournalEntry(
            entryNo = "JRN-S-${invoice.invoiceNo}",
            entryDate = now.toString(),
            description = "ترحيل فاتورة مبيعات ${invoice.invoiceNo}",
            sourceModule = "Sales/Compose",
            referenceNo = invoice.invoiceNo,
            status = "مرحل",
            lines = journalLines,
        )
        // The invoice and journal operations carry keys built from the device id and invoice
        // number, so retrying the same sale produces the same keys.
        val ops = mutableListOf(
            OperationSpec("SalesInvoice", invoice.invoiceNo, "Upsert", JSONObject().put("invoice", invoice.toJson()), "${device.deviceId}:sale:${invoice.invoiceNo}"),
            OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "${device.deviceId}:journal:sale:${invoice.invoiceNo}"),
        )
        // Each product is upserted with its quantity reduced by the sold amount, starting from the
        // product's current stored quantity (or the Product object passed in when not stored).
        val latestProducts = current.products.associateBy { it.code.lowercase() }.toMutableMap()
        lines.filter { it.second > 0 }.forEach { (product, qty) ->
            ops += OperationSpec("Product", product.code, "Upsert", latestProducts.deduct(product, qty).toPayload())
        }
        return invoice to enqueueBatchAndSync(tenant, ops)
    }

    private fun priceOf(prices: Map<String, Double>, product: Product): Double {
        // A missing, zero or negative price entry falls back to the product's retail price.
        return prices[product.code]?.takeIf { it > 0 } ?: product.retailPrice
    }

    // Validates the purchase draft, builds the invoice and its journal entry,
    // and queues them together with the product cost updates for sync.
    suspend fun createPurchaseInvoice(
        tenant: String,
        supplier: Supplier,
        lines: List<PurchaseDraftLine>,
        expenses: Double,
        paid: Double,
        supplierInvoiceNo: String,
        supplierInvoiceDate: String,
        source: String,
        scanConfidence: Int,
        scanWarnings: List<String>,
    ): Pair<PurchaseInvoice, NativeErpSnapshot> {
        // Both checks throw IllegalArgumentException before any value is computed or queued.
        require(lines.isNotEmpty()) { "لا توجد أصناف في فاتورة الشراء." }
        require(expenses >= 0.0 && paid >= 0.0) { "المصروفات والمدفوع لا يمكن أن تكون سالبة." }
        val today = Instant.now()
        val invoiceNo = newReference("PINV", today)
        // Lines with zero or negative quantity, or negative cost, are dropped silently. For
        // example, 3 units at 10 with VAT 0.15 give a line value of 30, VAT 4.5 and a line total
        // of 34.5.
        val invoiceLines = lines.filter { it.quantity > 0.0 && it.unitCost >= 0.0 }.map {
            val lineValue = round2(it.quantity * it.unitCost)
            val vatRate = it.vatRate.coerceAtLeast(0.0)
            val vatAmount = round2(lineValue * vatRate)
            val item = it.product
            PurchaseInvoiceLine(
                productCode = item.code,
                productName = item.arabicName.ifBlank { item.englishName.ifBlank { item.code } },
                unit = it.unit.ifBlank { item.purchaseUnit?.takeIf { unit -> unit.isNotBlank() } ?: item.baseUnit?.takeIf { unit -> unit.isNotBlank() } ?: item.unit },
                quantity = it.quantity,
                unitCost = it.unitCost,
                vatRate = vatRate,
                vatAmount = vatAmount,
                lineTotal = round2(lineValue + vatAmount)
            )
        }
        // This also rejects drafts whose lines all fell to the filter above.
        require(invoiceLines.isNotEmpty()) { "لا توجد كمية صالحة في فاتورة الشراء." }
        val subtotal = round2(invoiceLines.sumOf { it.quantity * it.unitCost })
        val vatTotal = round2(invoiceLines.sumOf { it.vatAmount })
        val total = round2(subtotal + expenses + vatTotal)
        // Overpayment is capped at the total. With subtotal 100, expenses 10 and VAT 15, the total
        // is 125, so a payment of 200 is recorded as 125 with nothing remaining.
        val paidClean = round2(paid.coerceAtMost(total))
        // The pattern checks only the shape of the date, not whether it is a real calendar date.
        // Anything else becomes empty.
        val supplierDateSafe = supplierInvoiceDate.trim().takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }.orEmpty()
        // A valid supplier date is posted at midnight UTC. Otherwise the current instant is used.
        val accountingIso = if (supplierDateSafe.isNotBlank()) "${supplierDateSafe}T00:00:00Z" else today.toString()
        val invoice = PurchaseInvoice(
            invoiceNo = invoiceNo,
            invoiceDate = accountingIso,
            supplierCode = supplier.code,
            supplierName = supplier.arabicName.ifBlank { supplier.englishName.ifBlank { supplier.code } },
            subtotal = subtotal,
            expensesTotal = round2(expenses),
            vatTotal = vatTotal,
            total = total,
            paidAmount = paidClean,
            remainingAmount = round2(max(0.0, total - paidClean)),
            status = when {
                // When the total is 0, paidClean is also 0, so this first branch is taken.
                paidClean >= total -> "مدفوعة"
                paidClean > 0.0 -> "جزئية"
                else -> "غير مسددة"
            },
            lines = invoiceLines,
            supplierInvoiceNo = supplierInvoiceNo.trim(),
            supplierInvoiceDate = supplierDateSafe,
            source = source.trim(),
            scanConfidence = scanConfidence.coerceIn(-1, 100),
            scanWarnings = scanWarnings.filter { it.isNotBlank() }.distinct().take(24)
        )
        val currentSnapshot = snapshot(tenant, refresh = false)
        val rules = currentSnapshot.inventoryAccounting
        val lineCostTotal = subtotal.takeIf { it > 0.0 } ?: 0.0
        // Expenses are spread in proportion to line value. Expenses of 10 on a subtotal of 100
        // give a ratio of 0.1, so a 3 × 10 line carries a cost of 33.
        val expenseAllocationRatio = if (lineCostTotal > 0.0) expenses / lineCostTotal else 0.0
        val baseLines = mutableListOf<JournalEntryLine>()
        // This repeats the invoice-line filter, so the journal covers exactly the invoiced lines.
        lines.filter { it.quantity > 0.0 && it.unitCost >= 0.0 }.forEach { draft ->
            val lineCost = draft.quantity * draft.unitCost * (1.0 + expenseAllocationRatio)
            if (rules.perpetual) {
                val item = draft.product
                // The conversion factor applies only when the draft is bought in the purchase unit
                // and that unit differs from the base unit. Otherwise quantities are already in
                // base units.
                val conversion = if (item.multiUnitEnabled && item.conversionFactor > 0.0 && draft.unit.trim().equals(item.purchaseUnit?.trim().orEmpty(), ignoreCase = true) && !draft.unit.trim().equals(item.baseUnit?.trim().orEmpty().ifBlank { item.unit.trim() }, ignoreCase = true)) item.conversionFactor else 1.0
                val baseQty = draft.quantity * conversion
                // Under standard costing, stock is valued at the product's cost, and the gap goes
                // to price difference. With standard cost 9 and base quantity 3, inventory gets
                // 27, and the landed 33 leaves a price-difference debit of 6. A negative gap is
                // posted as a credit.
                val standard = rules.costingFor(item.mainCategory) == "STANDARD" && item.cost > 0.0
                val inventoryValue = if (standard) baseQty * item.cost else lineCost
                baseLines += jl(rules.inventoryFor(item.mainCategory), inventoryValue, 0.0, "المشتريات", invoice.invoiceNo)
                val difference = lineCost - inventoryValue
                if (kotlin.math.abs(difference) > 0.004) {
                    baseLines += if (difference > 0) jl(rules.account(AccountRole.PRICE_DIFFERENCE), difference, 0.0, "المشتريات", invoice.invoiceNo) else jl(rules.account(AccountRole.PRICE_DIFFERENCE), 0.0, -difference, "المشتريات", invoice.invoiceNo)
                }
            } else {
                // Under periodic rules, the whole landed cost is debited to purchases instead of
                // inventory.
                baseLines += jl(rules.account(AccountRole.PURCHASES), lineCost, 0.0, "المشتريات", invoice.invoiceNo)
            }
        }
        if (vatTotal > 0.0) {
            baseLines += jl(rules.account(AccountRole.VAT_IN), vatTotal, 0.0, "المشتريات", invoice.invoiceNo)
        }
        if (paidClean > 0.0) {
            // The paid part is credited to cash and the unpaid remainder to payables. Together
            // they equal the invoice total.
            baseLines += jl(rules.account(AccountRole.CASH), 0.0, paidClean, "المشتريات", invoice.invoiceNo)
        }
        if (invoice.remainingAmount > 0.0) {
            baseLines += jl(rules.account(AccountRole.PAYABLE), 0.0, invoice.remainingAmount, "المشتريات", invoice.invoiceNo)
        }
        // Tiny cent drift between credits and debits is absorbed into the first debit line.
        val drift = round2(baseLines.sumOf { it.credit } - baseLines.sumOf { it.debit })
        // If credits total 125 and debits total 124.99, the drift is 0.01 and is added to the
        // first debit line. Gaps larger than 0.05 are left for balanced to handle.
        if (drift.absoluteValue in 0.001..0.050) {
            val index = baseLines.indexOfFirst { it.debit > 0.0 }
            if (index >= 0) baseLines[index] = baseLines[index].copy(debit = round2(baseLines[index].debit + drift))
        }
        // The result replaces the contents of the same list that the journal entry holds.
        val balancedPurchase = balanced(baseLines)
        baseLines.clear()
        baseLines.addAll(balancedPurchase)
        val journal = JournalEntry(
            entryNo = "JRN-P-${invoice.invoiceNo}",
            entryDate = accountingIso,
            description = "ترحيل فاتورة شراء ${invoice.invoiceNo}" + if (invoice.supplierInvoiceNo.isNotBlank()) " / فاتورة المورد ${invoice.supplierInvoiceNo}" else "",
            sourceModule = if (source.equals("camera", true)) "Purchases/CameraScan" else "Purchases/Compose",
            referenceNo = invoice.invoiceNo,
            status = "مرحل",
            lines = baseLines
        )
        // Each spec's fifth argument combines the device id, the record kind and the invoice
        // number. The product specs below pass no such argument.
        val specs = mutableListOf(
            OperationSpec("PurchaseInvoice", invoice.invoiceNo, "Upsert", invoice.toJson(), "${device.deviceId}:purchase:${invoice.invoiceNo}"),
            OperationSpec("JournalEntry", journal.entryNo, "Upsert", journal.toJson(), "${device.deviceId}:journal:purchase:${invoice.invoiceNo}")
        )
        lines.filter { it.quantity > 0.0 && it.unitCost >= 0.0 }.forEach { draft ->
            val item = draft.product
            // Here the factor also requires a non-blank purchase unit that differs from the base
            // unit. The draft unit must match that purchase unit.
            val conversion = if (item.multiUnitEnabled && item.conversionFactor > 0.0 && item.purchaseUnit?.trim().orEmpty().isNotBlank() && !item.purchaseUnit?.trim().orEmpty().equals(item.baseUnit?.trim().orEmpty().ifBlank { item.unit.trim() }, ignoreCase = true) && draft.unit.trim().equals(item.purchaseUnit?.trim().orEmpty(), ignoreCase = true)) item.conversionFactor else 1.0
            val baseQty = draft.quantity * conversion
            // The landed cost is spread over base units. For example, 2 boxes at 12 with a ratio
            // of 0.1 and a factor of 6 give 12 base units at 2.2 each.
            val landedBaseUnitCost = if (baseQty > 0.0) draft.quantity * draft.unitCost * (1.0 + expenseAllocationRatio) / baseQty else 0.0
            val method = rules.costingFor(item.mainCategory)
            val newQty = item.quantity + baseQty
            val newCost = when {
                method == "STANDARD" && item.cost > 0.0 -> item.cost
                landedBaseUnitCost <= 0.0 -> item.cost
                // This is a weighted average of existing and incoming stock. Ten units at 5 plus 3
                // units at 6 give 68 / 13, which rounds to 5.2308.
                item.quantity > 0.0 && item.cost > 0.0 && newQty > 0.0 -> round4(((item.quantity * item.cost) + (baseQty * landedBaseUnitCost)) / newQty)
                else -> round4(landedBaseUnitCost)
            }
            specs += OperationSpec("Product", item.code, "Upsert", item.copy(cost = newCost, quantity = newQty).toPayload())
        }
        // Everything goes in one batch. The caller receives the invoice paired with the snapshot
        // this call returns.
        val result = enqueueBatchAndSync(tenant, specs)
        return invoice to result
    }

    suspend fun saveChartAccount(
        tenant: String,
        account: ChartAccount,
        originalCode: String = account.code,
    ): NativeErpSnapshot {
        // The code and the Arabic name must be non-blank. The parent check below compares codes
        // case-insensitively, so a code of "a100" with a parent of "A100" is rejected.
        require(account.code.isNotBlank()) { "رقم الحساب مطلوب." }
        require(account.arabicName.isNotBlank()) { "الاسم العربي مطلوب." }
        account.parentCode?.let {
            require(!it.equals(account.code, ignoreCase = true)) { "لا يمكن أن يكون الحساب أباً لنفسه." }
        }
        // OriginalCode lets the receiver match a renamed account under its previous code; it
        // defaults to the current code when nothing is renamed.
        val fields = JSONObject().put("OriginalCode", originalCode)
            .put("Code", account.code)
            .put("ArabicName", account.arabicName)
            .put("EnglishName", account.englishName)
            .put("Type", account.type)
            .put("Nature", account.nature)
            .put("ParentCode", account.parentCode ?: "")
            .put("IsPosting", account.isPosting)
            .put("AllowPosting", account.isPosting)
            .put("Balance", account.balance)
            .put("Level", account.level)
            .put("IsGroupAccount", account.isGroupAccount)
            .put("IsActive", account.isActive)
            .put("AccountKind", account.accountType)
            .put("Reconcile", account.reconcile)
            .put("AllowManual", account.allowManual)
            .put("RequireCostCenter", account.requireCostCenter)
            .put("DefaultTax", account.defaultTax)
            .put("Currency", account.currency)
            .put("Tags", account.tags)
            .put("Notes", account.notes)
            .put("Origin", account.origin)
            .put("IsDeleted", account.isDeleted)
        // The entity id is keyed by the new code, so a rename produces a record under the new id.
        return enqueueAndSync(
            tenant = tenant,
            entityType = "FeatureOperation",
            entityId = "ChartOfAccounts:${account.code}",
            operationType = "Upsert",
            body = featureOperationPayload("دليل الحسابات", "Upsert", fields, account.code),
        )
    }

    /**
     * Deletion is a save of a copy flagged inactive and deleted. The default originalCode of that
     * copy is its own code.
     */
    suspend fun deleteChartAccount(
        tenant: String,
        account: ChartAccount,
    ): NativeErpSnapshot = saveChartAccount(
        tenant = tenant,
        account = account.copy(isActive = false, isDeleted = true),
    )

    suspend fun postJournalEntries(
        tenant: String,
        entries: List<JournalEntry>,
    ): NativeErpSnapshot {
        // An empty list is rejected before any balance check.
        require(entries.isNotEmpty()) { "لا توجد قيود." }
        entries.forEach { entry ->
            val debit = entry.lines.sumOf { it.debit }
            val credit = entry.lines.sumOf { it.credit }
            // The tolerance applies to unrounded sums. For example, a debit of 100.004 against a
            // credit of 100 gives a difference of 0.004, which passes.
            require((debit - credit).let { it < 0.01 && it > -0.01 }) {
                "القيد ${entry.entryNo} غير متوازن."
            }
        }
        val specs = entries.map { entry ->
            OperationSpec(
                entityType = "JournalEntry",
                entityId = entry.entryNo,
                operationType = "Upsert",
                payload = entry.toJson(),
                stableIdempotencyKey = "${device.deviceId}:journal:${entry.entryNo}",
            )
        }
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun savePurchaseOrders(
        tenant: String,
        orders: List<PurchaseOrderDocument>,
    ): NativeErpSnapshot {
        require(orders.isNotEmpty()) { "لا توجد أوامر شراء." }
        val specs = orders.map { document ->
            OperationSpec(
                entityType = "FeatureOperation",
                entityId = "PurchaseOrders:${document.orderNo}",
                operationType = "Upsert",
                payload = featureOperationPayload("أوامر الشراء", "Upsert", document.toFields(), document.orderNo),
                stableIdempotencyKey = "purchase-order:${document.orderNo}:plan:${System.currentTimeMillis()}",
            )
        }
        return enqueueBatchAndSync(tenant, specs)
    }

    suspend fun createJournalEntry(
        tenant: String,
        description: String,
        referenceNo: String,
        lines: List<JournalEntryLine>,
        sourceModule: String = "Android/Compose",
    ): Pair<JournalEntry, NativeErpSnapshot> {
        require(description.isNotBlank()) { "وصف القيد مطلوب." }
        require(lines.size >= 2) { "القيد يحتاج سطرين على الأقل." }
        // Each line needs an account, non-negative amounts, and cannot be both debit and credit.
        require(lines.all { it.accountCode.isNotBlank() && it.accountName.isNotBlank() }) { "حدد الحساب لكل سطر." }
        require(lines.all { it.debit >= 0.0 && it.credit >= 0.0 && !(it.debit > 0.0 && it.credit > 0.0) }) {
            "كل سطر يجب أن يكون مدينًا أو دائنًا فقط."
        }
        val debit = round2(lines.sumOf { it.debit })
        val credit = round2(lines.sumOf { it.credit })
        // Totals are rounded before comparison and the debit must be positive. For example, lines
        // of 33.333 and 66.667 round to 33.33 and 66.67, giving 100.0 on each side.
        require(debit > 0 && abs(debit - credit) < 0.005) { "القيد غير متوازن: المدين $debit والدائن $credit." }
        val now = Instant.now()
        val entry = JournalEntry(
            entryNo = newReference("JRN", now),
            entryDate = now.toString(),
            description = description.trim(),
            sourceModule = sourceModule,
            referenceNo = referenceNo.trim(),
            status = "مرحل",
            lines = lines.map { it.copy(debit = round2(it.debit), credit = round2(it.credit)) },
        )
        val snapshot = enqueueAndSync(
            tenant = tenant,
            entityType = "JournalEntry",
            entityId = entry.entryNo,
            operationType = "Upsert",
            body = entry.toJson(),
            stableIdempotencyKey = "${device.deviceId}:journal:${entry.entryNo}",
        )
        // The caller receives the built entry, including its generated number, together with the
        // snapshot.
        return entry to snapshot
    }

    suspend fun createVoucher(
        tenant: String,
        voucherType: String,
        amount: Double,
        counterpartCode: String,
        counterpartName: String,
        description: String,
        costCenter: String,
        cashAccount: Pair<String, String>?
    ): Pair<JournalEntry, NativeErpSnapshot> {
        // Each require throws IllegalArgumentException with its message, so nothing is enqueued
        // for a zero, negative or NaN amount, a blank counterpart or a blank description.
        require(amount > 0.0) { "مبلغ السند يجب أن يكون أكبر من صفر." }
        require(counterpartCode.isNotBlank() && counterpartName.isNotBlank()) { "حدد الحساب المقابل." }
        require(description.isNotBlank()) { "بيان السند مطلوب." }

        val now = Instant.now()
        // Any voucher type containing قبض is treated as a receipt. Every other type, a blank one
        // included, becomes a payment and gets the PAY reference prefix.
        val receipt = voucherType.contains("قبض", ignoreCase = true)
        val reference = newReference(if (receipt) "RCV" else "PAY", now)
        // The cash account is chosen in this order: the explicit pair, then the CASH-role account
        // in the tenant's cached snapshot, then 1010 as the last resort.
        val cash = cashAccount
            ?: peekSnapshot(tenant)?.inventoryAccounting?.account(AccountRole.CASH)?.let { it.code to it.name }
            ?: "1010" to "الصندوق / البنك"
        // A receipt debits cash and credits the counterpart, while a payment debits the
        // counterpart and credits cash. Both lines carry the same rounded amount, so the entry
        // always balances; for example, 99.999 becomes 100.0 on each side. A blank cost center
        // falls back to the same default on both lines.
        val entry = if (receipt) {
            JournalEntry(
                entryNo = "JRN-$reference",
                entryDate = now.toString(),
                description = description.trim(),
                sourceModule = "Vouchers/Compose",
                referenceNo = reference,
                status = "مرحل",
                lines = listOf(
                    JournalEntryLine(cash.first, cash.second, round2(amount), 0.0, costCenter.ifBlank { "الخزينة" }, description.trim()),
                    JournalEntryLine(counterpartCode.trim(), counterpartName.trim(), 0.0, round2(amount), costCenter.ifBlank { "الخزينة" }, description.trim())
                )
            )
        } else {
            JournalEntry(
                entryNo = "JRN-$reference",
                entryDate = now.toString(),
                description = description.trim(),
                sourceModule = "Vouchers/Compose",
                referenceNo = reference,
                status = "مرحل",
                lines = listOf(
                    JournalEntryLine(counterpartCode.trim(), counterpartName.trim(), round2(amount), 0.0, costCenter.ifBlank { "الخزينة" }, description.trim()),
                    JournalEntryLine(cash.first, cash.second, 0.0, round2(amount), costCenter.ifBlank { "الخزينة" }, description.trim())
                )
            )
        }
        // The idempotency key pairs the device id with the time-based reference. A retry of this
        // one voucher reuses its key, while a new call gets a new one.
        return entry to enqueueAndSync(
            tenant = tenant,
            entityType = "JournalEntry",
            entityId = entry.entryNo,
            operationType = "Upsert",
            body = entry.toJson(),
            stableIdempotencyKey = "${device.deviceId}:voucher:$reference"
        )
    }

    suspend fun postPeriodClosing(
        tenant: String,
        periodKey: String,
        lines: List<JournalEntryLine>
    ): Pair<JournalEntry, NativeErpSnapshot> {
        // Rejects any period not shaped as four digits, a dash and two digits, such as 2024-3.
        require(periodKey.matches(Regex("\\d{4}-\\d{2}"))) { "الفترة يجب أن تكون بصيغة YYYY-MM." }
        require(lines.size >= 2) { "لا توجد أرصدة كافية لإنشاء قيد الإقفال." }
        val debit = round2(lines.sumOf { it.debit })
        val credit = round2(lines.sumOf { it.credit })
        // Totals are rounded before they are compared, so debits of 100.00 and credits of 100.004
        // both become 100.0 and pass. A zero debit side is rejected.
        require(debit > 0.0 && abs(debit - credit) < 0.005) { "قيد الإقفال غير متوازن." }
        val entry = JournalEntry(
            entryNo = "JRN-CLOSE-$periodKey",
            entryDate = Instant.now().toString(),
            description = "قيد إقفال نتائج الفترة $periodKey",
            sourceModule = "AccountingClosing/Compose",
            referenceNo = "CLOSE-$periodKey",
            status = "مرحل",
            lines = lines.map { it.copy(debit = round2(it.debit), credit = round2(it.credit)) }
        )
        // The entry number and the key depend only on the period, not on the device. Posting the
        // same period again therefore upserts the same entry instead of adding a second one.
        return entry to enqueueAndSync(
            tenant = tenant,
            entityType = "JournalEntry",
            entityId = entry.entryNo,
            operationType = "Upsert",
            body = entry.toJson(),
            stableIdempotencyKey = "closing:$periodKey"
        )
    }

    fun nextProductCode(products: List<Product>): String {
        return nextCode(products.map { it.code }, "ITM")
    }

    fun nextCustomerCode(customers: List<Customer>): String {
        // Customer codes are "عميل-" plus the number padded to 4 digits, e.g. عميل-0001.
        // Counting starts after the current customer count and skips codes already in use.
        val used = customers.map { it.code.trim() }.toHashSet()
        // For example, three customers that include عميل-0004 give the candidate 0004, which is
        // taken, so عميل-0005 is returned. The loop always ends because the used set is finite,
        // and past 9999 the numbers simply grow beyond four digits.
        var next = customers.size + 1
        while (true) {
            val candidate = "عميل-" + next.toString().padStart(4, '0')
            if (!used.contains(candidate)) return candidate
            next++
        }
    }

    fun nextSupplierCode(suppliers: List<Supplier>): String {
        return nextCode(suppliers.map { it.code }, "SUP")
    }

    fun nextEmployeeCode(employees: List<HrEmployee>): String {
        return nextCode(employees.map { it.employeeNo }, "EMP")
    }

    fun nextHrBranchCode(rows: List<HrBranchRecord>): String {
        return nextCode(rows.map { it.branchCode }, "BR")
    }

    fun nextHrDepartmentCode(rows: List<HrDepartmentRecord>): String {
        return nextCode(rows.map { it.departmentCode }, "DEP")
    }

    fun nextHrPositionCode(rows: List<HrPositionRecord>): String {
        return nextCode(rows.map { it.positionCode }, "POS")
    }

    /**
     * Like every nextXxxCode method below, the result is only as fresh as the list passed in, so
     * two callers with the same rows get the same code.
     */
    fun nextHrJobGradeCode(rows: List<HrJobGradeRecord>): String =
        nextCode(rows.map { it.gradeCode }, "GRD")

    fun nextHrPayrollCode(rows: List<HrPayrollRecord>): String =
        nextCode(rows.map { it.payrollNo }, "PAY")

    fun nextHrDocumentCode(rows: List<HrDocumentRecord>): String =
        nextCode(rows.map { it.documentNo }, "HRDOC")

    fun nextHrLeaveCode(rows: List<HrLeaveRequest>): String =
        nextCode(rows.map { it.leaveNo }, "LEAVE")

    fun nextHrLoanCode(rows: List<HrLoanRecord>): String =
        nextCode(rows.map { it.loanNo }, "LOAN")

    fun nextHrRewardCode(rows: List<HrRewardRecord>): String =
        nextCode(rows.map { it.rewardNo }, "RWD")

    fun nextHrPerformanceCode(rows: List<HrPerformanceReview>): String =
        nextCode(rows.map { it.reviewNo }, "PERF")

    fun nextHrBiometricDeviceCode(rows: List<HrBiometricDevice>): String =
        nextCode(rows.map { it.deviceNo }, "BIO")

    fun nextHrAttendanceCode(rows: List<HrAttendanceRecord>): String =
        nextCode(rows.map { it.attendanceNo }, "ATT")

    fun nextProjectCode(projects: List<ErpProject>): String =
        nextCode(projects.map { it.projectNo }, "PRJ")

    fun nextProjectTaskCode(tasks: List<ErpProjectTask>): String =
        nextCode(tasks.map { it.taskNo }, "TSK")

    fun nextProjectCostCode(costs: List<ErpProjectCost>): String =
        nextCode(costs.map { it.costNo }, "PCOST")

    fun nextMeetingCode(rows: List<MeetingPlan>): String =
        nextCode(rows.map { it.meetingNo }, "MTG")

    fun nextManufacturingBomCode(rows: List<ManufacturingBomComponent>): String =
        nextCode(rows.map { it.bomNo }, "BOM")

    fun nextManufacturingOrderCode(orders: List<ManufacturingOrder>): String =
        nextCode(orders.map { it.orderNo }, "MO")

    fun nextManufacturingCostElementCode(elements: List<ManufacturingCostElement>): String =
        nextCode(elements.map { it.elementCode }, "CE")

    fun nextPosHeldCode(held: List<PosHeldSale>): String =
        nextCode(held.map { it.holdNo }, "HOLD")

    fun nextSalesQuotationCode(rows: List<SalesQuotation>): String =
        nextCode(rows.map { it.quotationNo }, "QT")

    fun nextSalesOrderCode(rows: List<SalesOrder>): String =
        nextCode(rows.map { it.orderNo }, "SO")

    /**
     * "PR" and "PRT" do not collide: "PRT-0003" does not start with "PR-", so return codes never
     * raise the requisition number.
     */
    fun nextPurchaseRequisitionCode(rows: List<PurchaseRequisition>): String =
        nextCode(rows.map { it.requestNo }, "PR")

    fun nextPurchaseOrderCode(rows: List<PurchaseOrderDocument>): String =
        nextCode(rows.map { it.orderNo }, "PO")

    fun nextPurchaseReturnCode(rows: List<PurchaseReturnDocument>): String =
        nextCode(rows.map { it.returnNo }, "PRT")

    fun nextPurchaseBudgetCode(rows: List<PurchaseBudget>): String =
        nextCode(rows.map { it.budgetNo }, "PB")

    fun nextUnitCode(rows: List<UnitDefinition>): String =
        nextCode(rows.map { it.code }, "UNIT")

    fun nextWarehouseCode(rows: List<WarehouseDefinition>): String =
        nextCode(rows.map { it.code }, "WH")

    fun nextInventoryCountCode(rows: List<InventoryCountDocument>): String =
        nextCode(rows.map { it.countNo }, "CNT")

    fun nextImportShipmentCode(rows: List<ImportShipment>): String =
        nextCode(rows.map { it.shipmentNo }, "IMP")

    fun nextInventoryCategoryCode(rows: List<InventoryCategory>): String =
        nextCode(rows.map { it.code }, "CAT")

    // Builds a "628" + 9-digit barcode that is not among the existing ones.
    fun generateBarcode(existingBarcodes: Collection<String> = emptyList()): String {
        // Normalizing and trimming here makes an Arabic-Indic or space-padded stored barcode match
        // its ASCII candidate; blank entries are dropped.
        val existing = existingBarcodes.asSequence()
            .map { normalizeAsciiDigits(it).trim() }
            .filter { it.isNotBlank() }
            .toHashSet()

        repeat(2_000) {
            // Each attempt adds both a fresh counter value and the attempt index, so candidates
            // move forward by at least two per try. Example: millis 1_700_000_000_123, counter 1,
            // it 0 gives 1_700_000_000_124 % 1e9 = 124.
            val nextSequence = (System.currentTimeMillis() + barcodeSequence.incrementAndGet() + it) % 1_000_000_000L
            // %09d zero-pads, so 124 becomes "628000000124", always 12 characters.
            val candidate = String.format(Locale.US, "628%09d", nextSequence)
            if (candidate !in existing) return candidate
        }

        // This fallback is reached only after 2,000 taken candidates, and its result is returned
        // without checking the existing set.
        val fallbackSequence = (System.nanoTime() xor barcodeSequence.incrementAndGet()).let {
            // abs(Long.MIN_VALUE) stays negative, so that one value is mapped to 0 to keep the
            // remainder non-negative.
            if (it == Long.MIN_VALUE) 0L else kotlin.math.abs(it)
        } % 1_000_000_000L
        return String.format(Locale.US, "628%09d", fallbackSequence)
    }

    // Turns Arabic-Indic and Eastern Arabic-Indic digits into ASCII digits.
    private fun normalizeAsciiDigits(value: String): String {
        // Each character is subtracted from the zero of its digit block, so '٣' and '۳' both
        // become '3'; every other character passes through unchanged.
        return buildString(value.length) {
            value.forEach { char ->
                append(
                    when (char) {
                        in '٠'..'٩' -> ('0' + (char - '٠'))
                        in '۰'..'۹' -> ('0' + (char - '۰'))
                        else -> char
                    }
                )
            }
        }
    }

    /**
     * Packs a feature operation into one JSON object; org.json drops the "referenceNo" key when it
     * is null instead of storing a null value.
     */
    private fun featureOperationPayload(
        featureKey: String,
        operationType: String,
        fields: JSONObject,
        referenceNo: String?
    ) = JSONObject()
        .put("featureKey", featureKey)
        .put("operationType", operationType)
        .put("fields", fields)
        .put("referenceNo", referenceNo)

    // Returns "PREFIX-NNNN" numbered one past the highest existing number for the prefix.
    private fun nextCode(codes: List<String>, prefix: String): String {
        // The prefix match ignores case and non-numeric suffixes are skipped. Example: "PO-0007",
        // "po-12" and "PO-X" give 12. An empty list gives 0.
        val next = codes.mapNotNull { code ->
            normalizeAsciiDigits(code)
                .takeIf { it.startsWith("$prefix-", ignoreCase = true) }
                ?.substring(prefix.length + 1)
                ?.toIntOrNull()
        }.maxOrNull() ?: 0
        // The next code is that maximum plus one, padded to at least four digits: 12 gives
        // "PO-0013", 0 gives "PO-0001", and numbers past 9999 simply grow to five digits.
        return String.format(Locale.US, "%s-%04d", prefix, next + 1)
    }
    // A failed network sync after a purge is ignored; the purge is persisted locally either way.
    suspend fun trashItems(tenant: String): List<TrashItem> = gate.withLock { bindTenantLocked(tenant); if (purgeExpiredTrashLocked()) { persistLocked(); runCatching { syncNetworkLocked() }; persistLocked() }; val now = System.currentTimeMillis(); trash.values.sortedByDescending { it.deletedAtEpochMs }.map { val expires = it.deletedAtEpochMs + TRASH_TTL_MS; TrashItem(it.key, it.entityType, it.entityId, it.title, it.category, Instant.ofEpochMilli(it.deletedAtEpochMs).toString(), Instant.ofEpochMilli(expires).toString(), ceil((expires - now).coerceAtLeast(0L).toDouble() / 86_400_000.0).toInt().coerceAtLeast(0)) } }
    suspend fun restoreTrashItem(tenant: String, key: String): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        // A missing key still returns a snapshot flagged true, after any purge was already
        // persisted.
        val entry = trash.remove(key) ?: return@withLock buildSnapshot(true, "العنصر غير موجود في سلة المهملات")
        invalidateProjectionLocked()
        val current = entities[entry.key]
        // Only queue a restore when the entity has no pending operation or is pending deletion.
        if (current?.operation == null || current.operation.operationType.equals("Delete", ignoreCase = true)) {
            // Unparseable saved JSON falls back to an empty object instead of failing the restore.
            val payload = runCatching { JSONObject(entry.restorePayloadJson) }.getOrDefault(JSONObject())
            val operation = createOperation(
                entry.entityType,
                entry.entityId,
                "Upsert",
                payload,
                "trash-restore:${entry.key}:${entry.deletedAtEpochMs}",
            )
            outbox[operation.operationId] = operation
            applyLocked(operation)
        }
        // Persisting before the network call keeps the local restore even if syncing throws.
        persistLocked()
        try {
            syncNetworkLocked()
            persistLocked()
            buildSnapshot(true, "تمت استعادة العنصر من سلة المهملات")
        } catch (e: Exception) {
            persistLocked()
            buildSnapshot(false, "تمت استعادة العنصر")
        }
    }

    /**
     * Throws IllegalArgumentException for any operation other than Delete, even after the tenant
     * is bound and expired trash is purged.
     */
    private suspend fun moveToTrashAndSync(tenant: String, entityType: String, entityId: String, operationType: String, payload: JSONObject, stableIdempotencyKey: String? = null): NativeErpSnapshot = gate.withLock {
        bindTenantLocked(tenant)
        if (purgeExpiredTrashLocked()) persistLocked()
        require(operationType.equals("Delete", ignoreCase = true)) { "سلة المهملات مخصصة لعمليات الحذف فقط." }
        moveToTrashLocked(entityType, entityId, payload)
        persistLocked()
        // A sync failure is swallowed and reported as offline. The trash entry was already
        // persisted beforehand.
        val networkOnline = runCatching { syncNetworkLocked(); true }.getOrDefault(false)
        persistLocked()
        buildSnapshot(online = networkOnline, message = "نُقل العنصر إلى سلة المهملات ويمكن استعادته خلال 60 يومًا")
    }

    private fun moveToTrashLocked(entityType: String, entityId: String, deletePayload: JSONObject) {
        val key = entityKey(entityType, entityId)
        // A repeated delete keeps the first entry, with its restore payload and timestamp.
        if (trash.containsKey(key)) return
        val existing = entities[key]
        // A pending non-delete operation holds the latest state to restore from.
        val restorePayload = existing?.operation?.takeIf { !it.operationType.equals("Delete", true) }?.payloadJson
            ?: deletePayload.toString()
        val (category, title) = trashDisplayMetadata(entityType, entityId, restorePayload, deletePayload)
        // The snapshot leaves out trashed keys, so the cached projection is stale now.
        invalidateProjectionLocked()
        trash[key] = TrashEntry(
            key,
            entityType,
            entityId,
            restorePayload,
            deletePayload.toString(),
            System.currentTimeMillis(),
            title,
            category
        )
    }

    /**
     * Returns true only when at least one entry expired, so callers can tell whether the outbox or
     * trash changed.
     */
    private fun purgeExpiredTrashLocked(): Boolean {
        val now = System.currentTimeMillis()
        // Trash entries are kept for 60 days before being permanently deleted.
        val expired = trash.values.filter { now - it.deletedAtEpochMs >= 5_184_000_000L }
        if (expired.isEmpty()) return false
        expired.forEach { entry ->
            val operation = createOperation(
                entityType = entry.entityType,
                entityId = entry.entityId,
                operationType = "Delete",
                payload = runCatching { JSONObject(entry.deletePayloadJson) }.getOrDefault(JSONObject()),
                stableIdempotencyKey = "trash-expire:${entry.key}:${entry.deletedAtEpochMs}"
            )
            outbox[operation.operationId] = operation
            applyLocked(operation)
            trash.remove(entry.key)
        }
        return true
    }

    private fun trashDisplayMetadata(
        entityType: String,
        entityId: String,
        restorePayloadJson: String,
        deletePayload: JSONObject
    ): Pair<String, String> {
        // The restore payload wins; if it does not parse, the delete payload is used instead.
        val data = runCatching { JSONObject(restorePayloadJson) }.getOrNull() ?: deletePayload
        val defaultCategory = "بيانات التطبيق"
        if (entityType == "FeatureOperation") {
            val category = data.optString("featureKey").takeIf { it.isNotBlank() } ?: defaultCategory
            val fields = data.optJSONObject("fields") ?: JSONObject()
            // Takes the first non-blank field in this order, then referenceNo, then the text after
            // the first colon of entityId, or the whole id when it has no colon, so "Sales:42"
            // gives "42".
            val title = listOf(
                "arabicName", "name", "title", "projectName", "productName", "employeeName",
                "deviceName", "documentType", "meetingTitle", "customerName", "supplierName",
                "description", "referenceNo", "code", "number"
            ).firstNotNullOfOrNull { key -> fields.optString(key).takeIf(String::isNotBlank) }
                ?: data.optString("referenceNo").takeIf(String::isNotBlank)
                ?: entityId.substringAfter(':', entityId)
            return category to title
        }
        val category = when (entityType) {
            "Customer" -> "العملاء"
            "Supplier" -> "الموردون"
            "Product" -> "الأصناف"
            "SalesInvoice" -> "الفواتير"
            "PurchaseInvoice" -> "المشتريات"
            "SalesReturn" -> "مردودات المبيعات"
            "InventoryMovement" -> "حركات المخزون"
            "JournalEntry" -> "القيود المحاسبية"
            "HrEmployee" -> "الموظفون"
            else -> defaultCategory
        }
        // Unknown entity types keep the default category, and the title falls back to the raw
        // entityId.
        val title = listOf("arabicName", "name", "fullName", "invoiceNo", "code", "movementNo", "entryNo")
            .firstNotNullOfOrNull { key -> data.optString(key).takeIf(String::isNotBlank) }
            ?: entityId
        return category to title
    }

    /**
     * Wraps one spec in a single-element list; with no idempotency key given, null is passed
     * along.
     */
    private suspend fun enqueueAndSync(
        tenant: String,
        entityType: String,
        entityId: String,
        operationType: String,
        body: JSONObject,
        stableIdempotencyKey: String? = null
    ): NativeErpSnapshot = enqueueBatchAndSync(
        tenant = tenant,
        specs = listOf(OperationSpec(entityType, entityId, operationType, body, stableIdempotencyKey))
    )

    private suspend fun enqueueBatchAndSync(tenant: String, specs: List<OperationSpec>): NativeErpSnapshot =
        gate.withLock {
            bindTenantLocked(tenant)
            if (purgeExpiredTrashLocked()) {
                persistLocked()
            }
            // An empty batch throws only after tenant binding and trash purging have run, so the
            // purge may already have been persisted.
            require(specs.isNotEmpty()) { "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0645\u0644\u064a\u0627\u062a \u0644\u0644\u062d\u0641\u0638." }
            // Upserting an entity takes it back out of the trash.
            specs.filter { it.operationType.equals("Upsert", ignoreCase = true) }
                .forEach { spec -> trash.remove(entityKey(spec.entityType, spec.entityId)) }
            // A blank entityId throws during this map, before any operation reaches the outbox.
            val operations = specs.map { spec ->
                require(spec.entityId.isNotBlank()) { "\u0645\u0639\u0631\u0641 \u0627\u0644\u0633\u062c\u0644 \u0645\u0637\u0644\u0648\u0628." }
                val payload = if (spec.entityType == "JournalEntry") {
                    CostCenters.apply(tenant, spec.payload)
                } else {
                    spec.payload
                }
                createOperation(spec.entityType, spec.entityId, spec.operationType, payload, spec.stableIdempotencyKey)
            }
            // Each operation is stored in the outbox and then applied, one at a time in spec
            // order.
            for (operation in operations) {
                outbox[operation.operationId] = operation
                applyLocked(operation)
            }
            // Saving before the network call keeps the batch if sending throws.
            persistLocked()
            // When syncing fails the batch stays queued locally and an offline snapshot is returned.
            try {
                syncNetworkLocked()
                persistLocked()
                buildSnapshot(
                    true,
                    if (outbox.isEmpty()) {
                        "\u062a\u0645 \u0627\u0644\u062d\u0641\u0638 \u0648\u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629"
                    } else {
                        "\u062a\u0645 \u0627\u0644\u062d\u0641\u0638 \u0645\u062d\u0644\u064a\u064b\u0627 \u0648\u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629"
                    }
                )
            } catch (e: Exception) {
                // Kotlin's CancellationException is an Exception, so a cancelled sync also ends up
                // here and returns an offline snapshot.
                persistLocked()
                buildSnapshot(false, "")
            }
        }

    private fun createOperation(
        entityType: String,
        entityId: String,
        operationType: String,
        payload: JSONObject,
        stableIdempotencyKey: String?
    ): SyncOperation {
        // The id is 32 hex characters with no hyphens.
        val operationId = UUID.randomUUID().toString().replace("-", "")
        // Without a stable key, the key embeds the fresh operationId, for example
        // "d1:JournalEntry:42:<id>". It is therefore unique on every call, and resubmitting the
        // same spec is not deduplicated.
        return SyncOperation(operationId, stableIdempotencyKey ?: "${device.deviceId}:$entityType:$entityId:$operationId", entityType, entityId, operationType, nextVersion(), payload.toString(), Instant.now().toString(), device.deviceId, tenantId = scopeValue(payload, setOf("tenantId")), branchId = scopeValue(payload, setOf("branchId")), warehouseId = scopeValue(payload, setOf("warehouseId")))
    }

    /**
     * Accepts either key casing. If neither key exists or the array is empty, it returns and
     * leaves existing entries as they were. Ids derive only from the account code, so repeating a
     * refresh overwrites the same entity key instead of adding duplicates.
     */
    private suspend fun refreshRemoteChartOfAccountsLocked() {
        invalidateProjectionLocked()
        val response = api.get("/api/erp/snapshot?deviceId=${device.deviceId}").body
        val array = response.optJSONArray("chartOfAccounts")
            ?: response.optJSONArray("ChartOfAccounts")
            ?: return
        if (array.length() == 0) return
        val remoteCodes = linkedSetOf<String>()
        for (i in 0 until array.length()) {
            // A malformed element or a blank code is skipped, so one bad row does not abort the
            // whole refresh.
            val account = runCatching { ChartAccount.fromJson(array.getJSONObject(i)) }.getOrNull()
            if (account == null || account.code.isBlank()) continue
            remoteCodes += account.code
            val operation = SyncOperation(
                operationId = "erp-chart-${account.code}",
                idempotencyKey = "erp-chart:${account.code}",
                entityType = "ChartAccount",
                entityId = account.code,
                operationType = "Upsert",
                entityVersion = nextVersion(),
                payloadJson = account.toJson().toString(),
                occurredAt = Instant.now().toString(),
                sourceDeviceId = "ERP"
            )
            entities[entityKey("ChartAccount", account.code)] = EntityState(operation)
        }
        // Drop server-sourced accounts missing from the response only when the list is large enough.
        if (remoteCodes.size >= 50) {
            // Pruning needs at least 50 codes: a reply with 30 accounts updates those 30 and
            // deletes nothing. Only ERP-sourced accounts can be removed; accounts from any other
            // source are kept.
            val staleKeys = entities.entries
                .filter {
                    it.value.operation.entityType == "ChartAccount" &&
                        it.value.operation.sourceDeviceId == "ERP" &&
                        it.value.operation.entityId !in remoteCodes
                }
                .map { it.key }
            // Keys are collected first and then removed, which avoids changing the map while
            // iterating it.
            staleKeys.forEach { entities.remove(it) }
        }
    }

    private suspend fun refreshHrDirectoryLocked() {
        val response = api.get("/api/v1/sync/hr-directory").body
        val operations = response.optJSONArray("operations") ?: return
        // Entities with local changes still waiting in the outbox are not overwritten.
        val unsent = outbox.values.map { entityKey(it.entityType, it.entityId) }.toHashSet()
        var changed = false
        for (i in 0 until operations.length()) {
            val item = operations.optJSONObject(i) ?: continue
            val operation = SyncOperation.fromJson(item)
            if (operation.entityId.isBlank() || operation.entityType.isBlank()) continue
            val key = entityKey(operation.entityType, operation.entityId)
            if (key in unsent) continue
            val current = entities[key]?.operation
            // Incoming data wins if there is no entry, if the entry came from an earlier HR
            // refresh, or if its version is newer. For a device entry at version 5, version 4 is
            // skipped and version 6 replaces it.
            if (current == null ||
                current.sourceDeviceId == "ERP-HR" ||
                current.entityVersion < operation.entityVersion
            ) {
                entities[key] = EntityState(operation)
                changed = true
            }
        }
        if (changed) invalidateProjectionLocked()
        lastHrOperationalRefreshAtMs = System.currentTimeMillis()
        // optInt yields 0 for a missing count, so the pair is never null after a refresh.
        hrDirectoryCounts = response.optInt("employees") to response.optInt("branches")
    }

    suspend fun syncHrNow(tenant: String): NativeErpSnapshot {
        gate.withLock {
            bindTenantLocked(tenant)
            var message = "\u062a\u0645\u062a \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629 \u0645\u0639 \u0627\u0644\u062e\u0627\u062f\u0645"
            val online = try {
                syncNetworkLocked()
                true
            } catch (e: Exception) {
                message = "\u0627\u0644\u062e\u0627\u062f\u0645 \u063a\u064a\u0631 \u0645\u062a\u0635\u0644 \u062d\u0627\u0644\u064a\u064b\u0627"
                false
            }
            // A failed HR read keeps online true but replaces the message with a prefix plus the
            // exception text, trimmed.
            if (online) {
                try {
                    refreshHrDirectoryLocked()
                } catch (e: Exception) {
                    message = ("\u062a\u0639\u0630\u0631 \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0648\u0638\u0641\u064a\u0646 \u0645\u0646 \u0627\u0644\u062e\u0627\u062f\u0645. " + (e.message ?: "")).trim()
                }
            }
            // Runs on both the online and offline paths, so the bound tenant state is saved either
            // way.
            persistLocked()
            // When online with queued operations, the pending-count message replaces any other
            // message, including an HR error.
            return buildSnapshot(
                online,
                if (online && outbox.isNotEmpty()) {
                    "\u062a\u0648\u062c\u062f ${outbox.size} \u0639\u0645\u0644\u064a\u0629 \u0628\u0627\u0646\u062a\u0638\u0627\u0631 \u0627\u0644\u0645\u0632\u0627\u0645\u0646\u0629"
                } else {
                    message
                }
            )
        }
    }

    // Pulls the server HR snapshot and mirrors each HR record (employees, payroll, attendance,
    // documents, leaves, loans, rewards, reviews and biometric devices) into the local entity map.
    private suspend fun refreshRemoteHrSnapshotLocked() {
        // Runs before the request, so it happens even when the fetch or the parsing afterwards
        // throws.
        invalidateProjectionLocked()
        // The body is handed to snapshotArray, so it is used as a JSONObject. The device id goes
        // into the query string unchanged.
        val dto = api.get("/api/erp/snapshot?deviceId=${device.deviceId}").body
        // Each section accepts camelCase or PascalCase keys. A missing section becomes an empty
        // array, so its loop does nothing.
        snapshotArray(dto, "employees").forEachObject { o ->
            val row = HrEmployee(
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                fullName = snapshotString(o, "fullName", "FullName"),
                department = snapshotString(o, "department", "Department"),
                position = snapshotString(o, "position", "Position"),
                branch = snapshotString(o, "branch", "Branch"),
                nationality = snapshotString(o, "nationality", "Nationality"),
                contractType = snapshotString(o, "contractType", "ContractType"),
                basicSalary = snapshotNumber(o, "basicSalary", "BasicSalary"),
                status = snapshotString(o, "status", "Status").ifBlank { "نشط" },
            )
            // Employees become entities of type HrEmployee keyed by employee number alone. A blank
            // number is dropped in mirrorEntity.
            mirrorEntity("HrEmployee", row.employeeNo, row.toPayload())
        }
        snapshotArray(dto, "payroll").forEachObject { o ->
            val row = HrPayrollRecord(
                payrollNo = snapshotString(o, "payrollNo", "PayrollNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                period = snapshotString(o, "period", "Period"),
                basicSalary = snapshotNumber(o, "basicSalary", "BasicSalary"),
                allowances = snapshotNumber(o, "allowances", "Allowances"),
                deductions = snapshotNumber(o, "deductions", "Deductions"),
                netSalary = snapshotNumber(o, "netSalary", "NetSalary"),
                status = snapshotString(o, "status", "Status"),
            )
            // The prefix keeps equal numbers from different sections apart. Because of it the id
            // is never blank, so a row with an empty payrollNo is still stored, under
            // "HrPayroll:".
            mirrorFeature("HrPayroll:${row.payrollNo}", "الرواتب", row.toFields(), row.payrollNo)
        }
        snapshotArray(dto, "attendance").forEachObject { o ->
            val row = HrAttendanceRecord(
                attendanceNo = snapshotString(o, "attendanceNo", "AttendanceNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                attendanceDate = snapshotDate(snapshotString(o, "attendanceDate", "AttendanceDate")),
                checkIn = snapshotTime(snapshotString(o, "checkIn", "CheckIn")),
                checkOut = snapshotTime(snapshotString(o, "checkOut", "CheckOut")),
                source = snapshotString(o, "sourceDevice", "SourceDevice"),
                deviceNo = "",
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrAttendance:${row.attendanceNo}", "حركات الحضور", row.toFields(), row.attendanceNo)
        }
        snapshotArray(dto, "hrDocuments").forEachObject { o ->
            val row = HrDocumentRecord(
                documentNo = snapshotString(o, "documentNo", "DocumentNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                documentType = snapshotString(o, "documentType", "DocumentType"),
                documentNumber = "",
                issueDate = snapshotDate(snapshotString(o, "issueDate", "IssueDate")),
                expiryDate = snapshotDate(snapshotString(o, "expiryDate", "ExpiryDate")),
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrDocuments:${row.documentNo}", "مستندات الموظفين", row.toFields(), row.documentNo)
        }
        snapshotArray(dto, "hrLeaves").forEachObject { o ->
            val row = HrLeaveRequest(
                leaveNo = snapshotString(o, "leaveNo", "LeaveNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                leaveType = snapshotString(o, "leaveType", "LeaveType"),
                startDate = snapshotDate(snapshotString(o, "fromDate", "FromDate")),
                endDate = snapshotDate(snapshotString(o, "toDate", "ToDate")),
                days = snapshotNumber(o, "days", "Days"),
                balanceBefore = 0.0,
                status = snapshotString(o, "status", "Status"),
                approver = "",
                notes = "",
            )
            mirrorFeature("HrLeaves:${row.leaveNo}", "الإجازات", row.toFields(), row.leaveNo)
        }
        snapshotArray(dto, "hrLoans").forEachObject { o ->
            val amount = snapshotNumber(o, "amount", "Amount")
            // paidAmount is derived from these two values. An amount of 1000 with 400 remaining
            // gives 600, and 1200 remaining would give -200, which is clamped to 0.0.
            val remaining = snapshotNumber(o, "remainingAmount", "RemainingAmount")
            val row = HrLoanRecord(
                loanNo = snapshotString(o, "loanNo", "LoanNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                loanType = "سلفة",
                amount = amount,
                installment = snapshotNumber(o, "monthlyInstallment", "MonthlyInstallment"),
                paidAmount = (amount - remaining).coerceAtLeast(0.0),
                startDate = "",
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrLoans:${row.loanNo}", "السلف والقروض", row.toFields(), row.loanNo)
        }
        snapshotArray(dto, "hrRewards").forEachObject { o ->
            val row = HrRewardRecord(
                rewardNo = snapshotString(o, "rewardNo", "RewardNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                rewardType = snapshotString(o, "rewardType", "RewardType"),
                amount = snapshotNumber(o, "amount", "Amount"),
                period = "",
                kpiReference = "",
                status = snapshotString(o, "status", "Status"),
                notes = "",
            )
            mirrorFeature("HrRewards:${row.rewardNo}", "المكافآت والحوافز", row.toFields(), row.rewardNo)
        }
        snapshotArray(dto, "hrPerformanceReviews").forEachObject { o ->
            val row = HrPerformanceReview(
                reviewNo = snapshotString(o, "reviewNo", "ReviewNo"),
                employeeNo = snapshotString(o, "employeeNo", "EmployeeNo"),
                employeeName = snapshotString(o, "employeeName", "EmployeeName"),
                period = snapshotString(o, "period", "Period"),
                score = snapshotNumber(o, "score", "Score"),
                managerRating = snapshotString(o, "rating", "Rating"),
                kpiSummary = "",
                developmentPlan = "",
                status = snapshotString(o, "status", "Status"),
            )
            mirrorFeature("HrPerformance:${row.reviewNo}", "تقييم الأداء", row.toFields(), row.reviewNo)
        }
        snapshotArray(dto, "biometricDevices").forEachObject { o ->
            val row = HrBiometricDevice(
                deviceNo = snapshotString(o, "deviceCode", "DeviceCode"),
                deviceName = snapshotString(o, "deviceName", "DeviceName"),
                branch = snapshotString(o, "branch", "Branch"),
                host = snapshotString(o, "ipAddress", "IpAddress"),
                port = snapshotNumber(o, "port", "Port").toInt().takeIf { it > 0 } ?: 4370,
                protocol = "TCP/IP",
                status = snapshotString(o, "status", "Status"),
                lastSyncAt = snapshotString(o, "lastPullAt", "LastPullAt"),
                notes = "",
            )
            mirrorFeature("HrBiometricDevices:${row.deviceNo}", "أجهزة الحضور والانصراف", row.toFields(), row.deviceNo)
        }
        // Set with the local clock, only after all nine sections have been mirrored.
        lastHrOperationalRefreshAtMs = System.currentTimeMillis()
    }

    // Falls back to the key with its first letter capitalized, then to an empty array.
    private fun snapshotArray(dto: JSONObject, key: String): JSONArray {
        // The camelCase key is tried first. A key that holds something other than an array counts
        // as missing here.
        dto.optJSONArray(key)?.let { return it }
        // Only the first character changes: "hrLeaves" becomes "HrLeaves", and a key that already
        // starts upper-case is looked up a second time unchanged.
        val pascal = key.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        return dto.optJSONArray(pascal) ?: JSONArray()
    }

    private fun snapshotString(o: JSONObject, vararg keys: String): String {
        // The first key that is present and not JSON null wins, and optString turns numbers into
        // text. A null camelCase value falls through to the PascalCase key, then to "".
        for (key in keys) if (o.has(key) && !o.isNull(key)) return o.optString(key)
        return ""
    }

    private fun snapshotNumber(o: JSONObject, vararg keys: String): Double {
        // Same key order as snapshotString. A present value that cannot be read as a number yields
        // 0.0 through optDouble's fallback.
        for (key in keys) if (o.has(key) && !o.isNull(key)) return o.optDouble(key, 0.0)
        return 0.0
    }

    /**
     * Strings shorter than 10 characters, including "", pass through whole.
     */
    private fun snapshotDate(value: String): String = value.take(10)

    private fun snapshotTime(value: String): String = value.take(5)

    private fun JSONArray.forEachObject(block: (JSONObject) -> Unit) {
        // Elements that are not objects, such as nulls or strings, are skipped silently.
        for (i in 0 until length()) optJSONObject(i)?.let(block)
    }

    // Entities owned by a source other than the HR mirror are left untouched.
    private fun mirrorEntity(entityType: String, entityId: String, payload: JSONObject) {
        // Rows whose id is blank are never stored.
        if (entityId.isBlank()) return
        val key = entityKey(entityType, entityId)
        val existing = entities[key]?.operation
        // A key already owned by ERP-HR is overwritten on each refresh, and a key owned by any
        // other source is kept as is.
        if (existing != null && existing.sourceDeviceId != "ERP-HR") return
        val op = SyncOperation(
            operationId = "erp-hr-${entityId.replace(':', '-')}",
            idempotencyKey = "erp-hr:$entityType:$entityId",
            entityType = entityType,
            entityId = entityId,
            operationType = "Upsert",
            entityVersion = nextVersion(),
            payloadJson = payload.toString(),
            occurredAt = Instant.now().toString(),
            sourceDeviceId = "ERP-HR",
        )
        // The whole EntityState is replaced, so nothing else held for this key survives.
        entities[key] = EntityState(op)
    }

    private fun mirrorFeature(id: String, feature: String, fields: JSONObject, reference: String) {
        // Every non-employee section ends up as entity type FeatureOperation. The feature label,
        // the "Upsert" operation and the record number are passed to featureOperationPayload.
        mirrorEntity("FeatureOperation", id, featureOperationPayload(feature, "Upsert", fields, reference))
    }

    private suspend fun syncNetworkLocked() {
        try {
            flushOutboxLocked()
            // runCatching swallows artwork failures so they never abort the sync; a null tenant is
            // passed as an empty string.
            runCatching { categoryArtwork.flushPending(tenantId ?: "") }
            val cloudEntityKeys = pullLocked()
            // The second pull's result is discarded; the pass ends after it either way.
            if (enqueueMissingCloudStateAfterFullPullLocked(cloudEntityKeys)) {
                persistLocked()
                flushOutboxLocked()
                pullLocked()
            }
            // Set only when every step above finished without throwing.
            lastSuccessfulSyncAtMs = System.currentTimeMillis()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            schedulePendingOutboxRetry(tenantId ?: "")
            throw ex
        }
    }

    private fun schedulePendingOutboxRetry(tenant: String) {
        if (tenant.isBlank()) return
        // Retries pending outbox work in retryScope with a backoff starting at 2s, doubling up to
        // 300s, for as long as the tenant is unchanged and the outbox still holds operations.
        synchronized(retryScheduleGate) {
            // At most one retry loop runs at a time; later failures reuse it.
            if (retryJob?.isActive == true) return
            retryJob = retryScope.launch {
                var delaySeconds = 2L
                try {
                    while (true) {
                        kotlinx.coroutines.delay(delaySeconds * 1000L)
                        if (!gate.withLock { tenantId == tenant && outbox.isNotEmpty() }) return@launch
                        snapshot(tenant, refresh = true)
                        if (!gate.withLock { tenantId == tenant && outbox.isNotEmpty() }) return@launch
                        // Waits run 2, 4, 8 seconds and so on up to 256, then stay at 300.
                        delaySeconds = minOf(delaySeconds * 2, 300L)
                    }
                } finally {
                    val completedJob = currentCoroutineContext()[Job]
                    synchronized(retryScheduleGate) {
                        // Cleared only if still this job, so a newer job is never dropped.
                        if (retryJob === completedJob) retryJob = null
                    }
                }
            }
        }
    }

    // Pushes the outbox in batches of 250 and keeps going while receipts settle operations.
    private suspend fun flushOutboxLocked() {
        if (outbox.isEmpty()) return
        var batch = outbox.values.take(250)
        var response = syncGateway.push(
            device.deviceId,
            syncToken,
            JSONArray().apply { batch.forEach { operation -> put(operation.toJson()) } }
        )

        // The loop ends when a round settles nothing, which prevents re-pushing the same unsettled
        // batch. It also ends when the outbox is empty. For example, 600 fully accepted operations
        // go out as 250, 250 and 100.
        while (true) {
            val receipts = response.optJSONArray("receipts") ?: JSONArray()
            val accepted = linkedSetOf<String>()
            for (index in 0 until receipts.length()) {
                val receipt = receipts.getJSONObject(index)
                val operationId = receipt.optString("operationId")
                val status = receipt.optString("status")
                // A Conflict receipt counts as settled, so the operation leaves the outbox without
                // being kept anywhere.
                if (receipt.optBoolean("accepted", false) || status.equals("Conflict", ignoreCase = true)) {
                    accepted += operationId
                } else if (status.equals("PermissionDenied", ignoreCase = true) ||
                    status.equals("PermissionDeniedBatch", ignoreCase = true) ||
                    status.equals("InvalidOperation", ignoreCase = true) ||
                    status.equals("UnsupportedOperation", ignoreCase = true) ||
                    status.equals("TenantScopeDenied", ignoreCase = true)
                ) {
                    // A receipt for an operation that is not in this batch is ignored.
                    val operation = batch.firstOrNull { it.operationId == operationId } ?: continue
                    // optString yields the text "null" for a JSON null, so that text and blanks
                    // fall back to the status.
                    val reason = receipt.optString("error").takeIf { it.isNotBlank() && it != "null" } ?: status
                    val retryGroupId = receipt.optString("retryGroupId").takeIf { it.isNotBlank() && it != "null" }
                    val memberIds = receipt.optJSONArray("retryGroupOperationIds")
                    // Without a group list, only the named operation is blocked. Listed members
                    // are blocked only if they are in the current batch.
                    val dependent = if (memberIds == null) {
                        listOf(operation)
                    } else {
                        buildList {
                            for (memberIndex in 0 until memberIds.length()) {
                                val memberId = memberIds.optString(memberIndex)
                                batch.firstOrNull { it.operationId == memberId }?.let { add(it) }
                            }
                        }
                    }
                    dependent.forEach { dependentOperation ->
                        rejectedOutbox[dependentOperation.operationId] = BlockedSyncOperation(dependentOperation, reason, retryGroupId)
                    }
                    accepted += operationId
                    dependent.forEach { dependentOperation -> accepted += dependentOperation.operationId }
                }
            }
            // Operations with any other status stay queued for a later flush.
            accepted.forEach { outbox.remove(it) }
            if (accepted.isEmpty() || outbox.isEmpty()) break
            batch = outbox.values.take(250)
            response = syncGateway.push(
                device.deviceId,
                syncToken,
                JSONArray().apply { batch.forEach { operation -> put(operation.toJson()) } }
            )
        }
    }

    // Pulls remote operations page by page, acknowledging each applied page; returns the touched entity keys.
    private suspend fun pullLocked(): Set<String> {
        val changedKeys = linkedSetOf<String>()
        var hasMore = true
        var cursor = syncToken
        while (hasMore) {
            val response = syncGateway.pull(device.deviceId, cursor, 250)
            val operations = response.optJSONArray("operations") ?: JSONArray()
            val appliedIds = JSONArray()
            for (index in 0 until operations.length()) {
                val incoming = SyncOperation.fromJson(operations.getJSONObject(index))
                changedKeys += entityKey(incoming.entityType, incoming.entityId)
                applyLocked(incoming)
                appliedIds.put(incoming.operationId)
            }
            // If the response has no token, the cursor is kept. A first pull with a null cursor
            // stores an empty string.
            val next = response.optString("nextSyncToken", cursor ?: "")
            // Pages with no operations are not acknowledged, but the token still advances.
            if (appliedIds.length() > 0) {
                syncGateway.acknowledge(device.deviceId, next, appliedIds)
            }
            cursor = next
            // Stored after every page, so pages already applied are not pulled again if a later
            // page fails.
            syncToken = next
            hasMore = response.optBoolean("hasMore", false)
        }
        return changedKeys
    }

    fun applyLocked(operation: SyncOperation) {
        val key = entityKey(operation.entityType, operation.entityId)
        val current = entities[key]?.operation
        // An equal version is ignored, so replaying an operation has no effect.
        if (current != null && current.entityVersion >= operation.entityVersion) return
        entities[key] = EntityState(operation)
        invalidateProjectionLocked()
        // A Delete is stored as the entity state but never changes stock; nor does a newer version
        // of a known document (a status change), since only the newest version of each is kept.
        if (current == null && !operation.operationType.equals("Delete", ignoreCase = true)) {
            applyLegacyStockEffectLocked(operation)
        }
    }

    private fun applyLegacyStockEffectLocked(operation: SyncOperation) {
        // A payload that fails to parse leaves quantities unchanged, while the entity state stays
        // updated.
        runCatching {
            when (operation.entityType) {
                "SalesReturn" -> SalesReturn.fromPayload(JSONObject(operation.payloadJson)).lines.forEach { line ->
                    deriveProductQuantityLocked(operation, line.productCode, line.quantity)
                }
                "InventoryMovement" -> {
                    val movement = InventoryMovement.fromPayload(JSONObject(operation.payloadJson))
                    // Issue movements ("\u0635\u0631\u0641") take stock out.
                    val delta = if (movement.movementType.contains("\u0635\u0631\u0641", ignoreCase = true)) {
                        -movement.quantity
                    } else {
                        movement.quantity
                    }
                    deriveProductQuantityLocked(operation, movement.productCode, delta)
                }
                "SalesInvoice" -> SalesInvoice.fromPayload(JSONObject(operation.payloadJson)).lines.forEach { line ->
                    deriveProductQuantityLocked(operation, line.productCode, -line.quantity)
                }
                "PurchaseInvoice" -> PurchaseInvoice.fromPayload(JSONObject(operation.payloadJson)).lines.forEach { line ->
                    deriveProductQuantityLocked(operation, line.productCode, line.quantity)
                }
                else -> Unit
            }
        }
    }

    private fun deriveProductQuantityLocked(source: SyncOperation, productCode: String, delta: Double) {
        if (productCode.isBlank()) return
        val key = entityKey("Product", productCode)
        val current = entities[key]?.operation ?: return
        // The product must exist, be undeleted and be older than the source operation. For
        // example, product version 3 with quantity 10 and a SalesInvoice version 5 selling 2 gives
        // quantity 8 at version 5.
        if (current.operationType.equals("Delete", ignoreCase = true) || current.entityVersion >= source.entityVersion) return
        val product = runCatching { Product.fromPayload(JSONObject(current.payloadJson)) }.getOrNull() ?: return
        val updated = product.copy(quantity = product.quantity + delta)
        // The derived state takes the source's version, so this source cannot apply to the same
        // product state twice. A newer product operation replaces it.
        entities[key] = EntityState(
            current.copy(
                operationId = "derived-${source.operationId}-$productCode",
                idempotencyKey = "derived:${source.operationId}:$productCode",
                entityVersion = source.entityVersion,
                payloadJson = updated.toPayload().toString(),
                occurredAt = source.occurredAt,
                sourceDeviceId = source.sourceDeviceId,
                causationId = source.operationId
            )
        )
        invalidateProjectionLocked()
    }

    private fun stableHrCode(prefix: String, value: String): String {
        val normalized = value.trim().lowercase(Locale.ROOT)
        // The code is the unsigned hex form of the hash of the trimmed, lowercased text. For
        // example, " A " normalizes to "a", which hashes to 97, giving "61".
        val hash = normalized.hashCode().toUInt().toString(16).uppercase(Locale.ROOT)
        return "$prefix-$hash"
    }

    private fun mergeWarehouses(rows: List<WarehouseDefinition>): List<WarehouseDefinition> =
        rows.filter { it.code.isNotBlank() }
            .groupBy { it.code.lowercase() }
            .map { (_, duplicates) ->
                val preferred = duplicates.maxByOrNull { it.version } ?: duplicates.first()
                preferred.copy(
                    entityIds = duplicates.flatMap { it.entityIds }.distinct(),
                )
            }
            .sortedBy { it.code }

    private fun mergeHrBranchesNameKey(row: HrBranchRecord): String {
        val name = (row.arabicName.takeIf { it.isNotBlank() } ?: row.englishName).trim()
        // Whitespace runs collapse to one space, so "Main  Branch" and "main branch" give the same
        // key. The English name is used only when the Arabic one is blank.
        return Regex("""\s+""").replace(name, " ").lowercase()
    }

    private fun mergeHrBranches(
        explicit: List<Pair<Long, HrBranchRecord>>,
        operational: List<Pair<Long, HrBranchRecord>>,
        employees: List<HrEmployee>,
    ): List<HrBranchRecord> {
        // The Long in each pair ranks rows, highest first. Operational rows come first, and the
        // sorts below are stable, so an operational row wins a tie within a code group.
        val rawRows = (operational + explicit).filter { it.second.branchCode.isNotBlank() }

        // Collapse rows sharing a branch code, filling blank names and cities from the other rows.
        val mergedByCode = rawRows
            .groupBy { it.second.branchCode.trim().lowercase() }
            .map { (_, rows) ->
                val sorted = rows.sortedByDescending { it.first }
                // A blank English name or city on the top-ranked row is filled from the
                // next-ranked row that has one. For example, ranks 5 (blank city) and 3 (city
                // "Jeddah") give rank 5 with "Jeddah".
                val primary = sorted.first()
                primary.first to primary.second.copy(
                    englishName = primary.second.englishName.ifBlank {
                        sorted.firstNotNullOfOrNull { it.second.englishName.takeIf(String::isNotBlank) }.orEmpty()
                    },
                    city = primary.second.city.ifBlank {
                        sorted.firstNotNullOfOrNull { it.second.city.takeIf(String::isNotBlank) }.orEmpty()
                    },
                )
            }

        // Used only to break rank ties when branches with different codes share a display name.
        val explicitCodes = explicit.map { it.second.branchCode.trim().lowercase() }.toHashSet()

        // Keep a single branch per display name.
        val displaySafe = mergedByCode
            .groupBy { (_, branch) ->
                mergeHrBranchesNameKey(branch).ifBlank { branch.branchCode.lowercase() }
            }
            .mapValues { (_, rows) ->
                rows.sortedWith(
                    compareByDescending<Pair<Long, HrBranchRecord>> { it.first }
                        .thenByDescending { it.second.branchCode.trim().lowercase() in explicitCodes },
                ).first().second
            }
            .values
            .associateBy { it.branchCode.trim().lowercase() }
            .toMutableMap()

        // Add branches that employees reference but no record describes.
        employees.mapNotNull { it.branch.trim().takeIf(String::isNotBlank) }
            .distinct()
            .forEach { name ->
                val exists = displaySafe.values.any {
                    // Matching ignores case but not extra whitespace, and it also checks codes. An
                    // employee value that equals a branch code counts as existing.
                    it.arabicName.equals(name, true) ||
                        it.englishName.equals(name, true) ||
                        it.branchCode.equals(name, true)
                }
                if (!exists) {
                    val code = stableHrCode("BR", name)
                    // Keyed by lowercased code like the merged rows, so a generated code equal to
                    // an existing key replaces that entry.
                    displaySafe[code.lowercase()] = HrBranchRecord(code, name, "", "", true)
                }
            }

        // Branches that have an Arabic name sort first; ties order by lowercased code.
        return displaySafe.values.sortedWith(
            compareByDescending<HrBranchRecord> { it.arabicName.isNotBlank() }
                .thenBy { it.branchCode.lowercase() },
        )
    }

    private fun mergeHrDepartments(
        explicit: List<HrDepartmentRecord>,
        employees: List<HrEmployee>,
    ): List<HrDepartmentRecord> {
        // associateBy keeps the last record for each lowercased code. Unlike branch codes, these
        // codes are not trimmed.
        val active = explicit
            .filter { it.departmentCode.isNotBlank() }
            .associateBy { it.departmentCode.lowercase() }
            .toMutableMap()

        employees.mapNotNull { it.department.trim().takeIf(String::isNotBlank) }
            .distinct()
            .forEach { name ->
                val exists = active.values.any {
                    // Only names are compared, never codes, so an employee value equal to a
                    // department code still creates a generated department.
                    it.arabicName.equals(name, true) ||
                        it.englishName.equals(name, true)
                }
                if (!exists) {
                    val code = stableHrCode("DEP", name)
                    active[code.lowercase()] = HrDepartmentRecord(
                        departmentCode = code,
                        arabicName = name,
                        englishName = "",
                        branchCode = "",
                        parentDepartmentCode = "",
                        branchName = "",
                        isActive = true,
                    )
                }
            }

        return active.values.sortedBy { it.departmentCode.lowercase() }
    }

    private fun mergeHrPositions(
        explicit: List<HrPositionRecord>,
        employees: List<HrEmployee>,
    ): List<HrPositionRecord> {
        // Same rules as departments: the last duplicate code wins, and employee values match only
        // names.
        val active = explicit
            .filter { it.positionCode.isNotBlank() }
            .associateBy { it.positionCode.lowercase() }
            .toMutableMap()

        employees.mapNotNull { it.position.trim().takeIf(String::isNotBlank) }
            .distinct()
            .forEach { name ->
                val exists = active.values.any {
                    it.arabicName.equals(name, true) ||
                        it.englishName.equals(name, true)
                }
                if (!exists) {
                    val code = stableHrCode("POS", name)
                    active[code.lowercase()] = HrPositionRecord(
                        positionCode = code,
                        arabicName = name,
                        englishName = "",
                        departmentCode = "",
                        jobGradeCode = "",
                        departmentName = "",
                        isActive = true,
                    )
                }
            }

        return active.values.sortedBy { it.positionCode.lowercase() }
    }

    private fun buildSnapshot(online: Boolean, message: String): NativeErpSnapshot {
        // These run on both the cached and the fresh path. The reason is cleared when online and
        // left as it is when offline.
        ConnectionState.offline = !online
        ConnectionState.pending = outbox.size
        if (online) ConnectionState.reason = ""

        // Reuse the cached projection and refresh only the pending count and connection status.
        val cached = projectionCache
        if (!projectionCacheDirty && cached != null) {
            val lightweightSnapshot = cached.copy(
                pendingOperations = outbox.size + categoryArtwork.pendingCount(tenantId ?: ""),
                online = online,
                syncMessage = message,
            )
            publishQuickSnapshotLocked(lightweightSnapshot)
            return lightweightSnapshot
        }

        val fresh = buildSnapshotUncached(online, message)
        // The cache stores neutral values for the three fields that the reuse path always
        // overwrites. Clearing the flag sends the next call down the cached path.
        projectionCache = fresh.copy(pendingOperations = 0, online = true, syncMessage = "")
        projectionCacheDirty = false
        publishQuickSnapshotLocked(fresh)
        return fresh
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
                        if (featureName in SyncedRecordTables.keys) {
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
                                        entityIds = listOf(operation.entityId),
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
                                        entityIds = listOf(operation.entityId),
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
                invoiceDate = envelope.optString("invoiceDate"),
                customerCode = envelope.optString("customerCode"),
                customerName = envelope.optString("customerName"),
                paymentMethod = envelope.optString("paymentMethod"),
                cashier = envelope.optString("cashier"),
                branch = envelope.optString("branch"),
                subtotal = subtotal,
                discountTotal = discountTotal,
                vatTotal = vatTotal,
                total = invoiceTotal,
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
        }.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy1())
        val customersList = customers.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy2())
        val suppliersList = suppliers.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy3())
        val salesList = salesInvoices.values.map { it.second }.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedByDescending1())
        val returnsList = salesReturns.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending2())
        val posHeldList = posHeldSales.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending3())
        val posPaymentsList = posPayments.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending4())
        val purchasesList = purchases.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending5())
        val salesQuotationsList = salesQuotations.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending6())
        val salesOrdersList = salesOrders.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending7())
        val purchaseRequisitionsList = purchaseRequisitions.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending8())
        val purchaseOrdersList = purchaseOrders.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending9())
        val purchaseReturnsList = purchaseReturns.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedByDescending10())
        val purchaseBudgetsList = purchaseBudgets.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedByDescending11())
        // Units are merged with UnitDefinition.merge, using the code, source ids and versions set
        // during routing, before sorting by code.
        val unitsList = UnitDefinition.merge(units).sortedBy { it.code }
        // Warehouses go through mergeWarehouses, which receives the same code, source-id and
        // version data.
        val warehousesList = mergeWarehouses(warehouses)
        val inventoryCountsList = inventoryCounts.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending12())
        val importShipmentsList = importShipments.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending13())
        // Categories sort by code, then by level, then by Arabic name.
        val inventoryCategoriesList = inventoryCategories.sortedWith(compareBy({ it.code }, { it.name }))
        val spreadsheetsList = spreadsheetWorkbooks.sortedByDescending { it.updatedAt }
        val documentTemplatesList = documentTemplates.sortedWith(compareBy({ it.documentType }, { it.name }, { it.templateNo }))
        val onlineStoreList = onlineStoreProfiles.sortedByDescending { it.updatedAt }
        // Supported providers form the base, and synced providers with the same key replace them,
        // because the right-hand map wins in map addition.
        val paymentProvidersList = (PaymentProviderConfig.supported.associateBy { it.key } + paymentProviders.associateBy { it.key })
            .values.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy5())
        // distinctBy keeps the first promotion per lowercased number, which follows the order of
        // the entities map.
        val promotionsList = promotions.distinctBy { it.promotionNo.lowercase() }
            .sortedWith(compareBy({ it.name }, { it.promotionNo }))
        val meetingPlansList = meetingPlans.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending16())
        val inventoryMovementsList = inventoryMovements.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending17())
        val journalEntriesList = journalEntries.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending18())
        val hrEmployeesList = employees.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy6())
        val hrDocumentsList = hrDocuments.sortedWith(compareBy({ it.issueDate }, { it.employeeNo }))
        val hrLeavesList = hrLeaves.sortedByDescending { it.startDate }
        val hrLoansList = hrLoans.sortedByDescending { it.startDate }
        val hrRewardsList = hrRewards.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending21())
        val hrPerformanceList = hrPerformance.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending22())
        val hrBiometricDevicesList = hrBiometricDevices.sortedBy { it.branch }
        // Attendance is newest first by date, and within a day by timestamp.
        val hrAttendanceList = hrAttendance.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedThenByDescending1(NativeSyncRepositoryBuildSnapshotUncachedInlinedCompareByDescending1()))
        // Branch, department and position lists are also derived from the employee list, together
        // with their own synced records.
        val hrBranchesList = mergeHrBranches(hrBranches, operationalBranches, employees)
        val hrDepartmentsList = mergeHrDepartments(hrDepartments, employees)
        val hrPositionsList = mergeHrPositions(hrPositions, employees)
        // The first grade per lowercased code is kept, then the list is sorted by level.
        val hrJobGradesList = hrJobGrades.distinctBy { it.gradeCode.lowercase() }.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy8())
        // The first payroll per lowercased number is kept, then the list is sorted by month,
        // newest first, and by employee code within a month.
        val hrPayrollList = hrPayroll.distinctBy { it.payrollNo.lowercase() }.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedThenBy1(NativeSyncRepositoryBuildSnapshotUncachedInlinedCompareByDescending2()))
        val erpProjectsList = erpProjects.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy9())
        val erpProjectTasksList = erpProjectTasks.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy10())
        val erpProjectCostsList = erpProjectCosts.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending23())
        val mfgBomList = manufacturingBomComponents.sortedWith(compareBy({ it.productCode }, { it.componentCode }))
        val mfgOrdersList = manufacturingOrders.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending24())
        val mfgCostElementsList = manufacturingCostElements.sortedWith(NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy11())
        // Each feature's generic records become a list, in the insertion order of their record
        // keys.
        val recordsSnapshot = RecordData(syncedRecords.mapValues { it.value.values.toList() })

        // Stock vouchers and POS shifts are taken from the version-resolved maps, newest first.
        val stockVouchersList = stockVouchers.values.map { it.second }
            .sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending25())
        val accountingSettingsValue = accountingSettings?.second ?: InventoryAccountingSettings()
        val posShiftsList = posShifts.values.map { it.second }
            .sortedWith(NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending26())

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

    private fun ensureConvergenceBootstrapLocked(): Boolean {
        if (convergenceBootstrapVersion >= 1) return false
        // Runs once: resets the sync cursor so the next pull starts from scratch.
        syncToken = null
        lastSuccessfulSyncAtMs = 0L
        return true
    }

    private fun enqueueMissingCloudStateAfterFullPullLocked(cloudEntityKeys: Set<String>): Boolean {
        if (convergenceBootstrapVersion >= 1) return false
        // Keys already in the outbox are collected so a second call cannot queue the same entity
        // version twice.
        val alreadyQueued = outbox.values
            .map { it.idempotencyKey }
            .toHashSet()
        // Queues every local entity the full pull did not return, once per entity version.
        entities.values.map { it.operation }.forEach { operation ->
            val key = entityKey(operation.entityType, operation.entityId)
            if (key in cloudEntityKeys) return@forEach
            // The key includes entityVersion, so each version of an entity gets a different key.
            val idem = "${device.deviceId}:stage858-convergence:${operation.entityType}:${operation.entityId}:${operation.entityVersion}"
            if (!alreadyQueued.add(idem)) return@forEach
            val id = UUID.randomUUID().toString().replace("-", "")
            val timestamp = Instant.now().toString()
            // The copy keeps the payload but gets a new identity; causationId points at the source
            // operation, and correlationId falls back to it.
            outbox[id] = operation.copy(
                operationId = id,
                idempotencyKey = idem,
                occurredAt = timestamp,
                sourceDeviceId = device.deviceId,
                correlationId = operation.correlationId ?: operation.operationId,
                causationId = operation.operationId
            )
        }
        convergenceBootstrapVersion = 1
        return true
    }

    private suspend fun persistLocked() = withContext(Dispatchers.IO) {
        // Null fields are written as JSONObject.NULL, so the keys are always present in the file.
        val root = JSONObject()
            .put("tenantId", tenantId ?: JSONObject.NULL)
            .put("syncToken", syncToken ?: JSONObject.NULL)
            .put("convergenceBootstrapVersion", convergenceBootstrapVersion)
            .put("rereadVersion", rereadVersion)
        root.put("entities", JSONArray().apply { entities.values.forEach { put(it.operation.toJson()) } })
        root.put("outbox", JSONArray().apply { outbox.values.forEach { put(it.toJson()) } })
        root.put("rejectedOutbox", JSONArray().apply {
            rejectedOutbox.values.forEach { blocked ->
                put(JSONObject()
                    .put("operation", blocked.operation.toJson())
                    .put("reason", blocked.reason)
                    .put("retryGroupId", blocked.retryGroupId ?: JSONObject.NULL))
            }
        })
        root.put("trash", JSONArray().apply { trash.values.forEach { put(it.toJson()) } })
        val content = root.toString()
        // The state is written to a temp file and then renamed; if the rename fails, the file is
        // written directly and the temp file is removed.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(content)
        if (!temp.renameTo(file)) { file.writeText(content); temp.delete() }
    }

    private fun nextVersion(): Long {
        while (true) {
            val current = lastVersion.get()
            // If the clock has not moved past the last version, it still moves forward: last 1000
            // with clock 990 gives 1001.
            val next = maxOf(dotNetTicksNow(), current + 1)
            // Threads that lose the compareAndSet race try again, so every caller gets a
            // different, increasing value.
            if (lastVersion.compareAndSet(current, next)) return next
        }
    }

    private fun newReference(prefix: String, now: Instant): String {
        // The result is the prefix, a 14-digit UTC stamp, then 8 hex characters from a random
        // UUID.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(java.time.ZoneOffset.UTC).format(now)
        return "$prefix-$stamp-${UUID.randomUUID().toString().replace("-", "").take(8)}"
    }

    /**
     * Locale.ROOT keeps lowercasing the same on every device, so "Order:A1" becomes "order:a1".
     */
    private fun entityKey(type: String, id: String): String = "$type:$id".lowercase(Locale.ROOT)

    private suspend fun bindTenantLocked(tenant: String) {
        require(tenant.isNotBlank()) { "لا توجد جلسة فعالة. سجل الدخول مرة أخرى." }
        // Rebinding the current tenant keeps its loaded state untouched.
        if (tenantId == tenant) return
        tenantId = tenant
        syncToken = null
        lastSuccessfulSyncAtMs = 0L
        lastHrOperationalRefreshAtMs = 0L
        convergenceBootstrapVersion = 0
        // This is the same value checked after loading, so a tenant with no saved file never forces a
        // reread.
        rereadVersion = 2100
        quickSnapshotTenant = null
        quickSnapshot = null
        projectionCache = null
        invalidateProjectionLocked()
        entities.clear()
        outbox.clear()
        rejectedOutbox.clear()
        trash.clear()
        if (!file.exists()) return
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        // A missing, unparseable or other-tenant file leaves the state empty.
        if (root.optString("tenantId") != tenant) return
        // org.json yields the text "null" for a JSON null, so that text also counts as no token.
        syncToken = root.optString("syncToken").takeIf { it.isNotBlank() && it != "null" }
        convergenceBootstrapVersion = root.optInt("convergenceBootstrapVersion", 0)
        // A file without rereadVersion reads as 0, which is below 2100 and forces a reread.
        rereadVersion = root.optInt("rereadVersion", 0)
        val savedEntities = root.optJSONArray("entities") ?: JSONArray()
        repeat(savedEntities.length()) { index ->
            val operation = SyncOperation.fromJson(savedEntities.getJSONObject(index))
            entities[entityKey(operation.entityType, operation.entityId)] = EntityState(operation)
        }
        val savedOutbox = root.optJSONArray("outbox") ?: JSONArray()
        repeat(savedOutbox.length()) { index ->
            val operation = SyncOperation.fromJson(savedOutbox.getJSONObject(index))
            outbox[operation.operationId] = operation
            // This runs after all entities are loaded, so each pending operation is applied over them.
            applyLocked(operation)
        }
        val savedRejected = root.optJSONArray("rejectedOutbox") ?: JSONArray()
        repeat(savedRejected.length()) { index ->
            val item = savedRejected.optJSONObject(index) ?: return@repeat
            val operation = item.optJSONObject("operation")?.let(SyncOperation::fromJson) ?: return@repeat
            val reason = item.optString("reason").takeIf(String::isNotBlank)
                ?: "Rejected by server policy."
            val retryGroupId = item.optString("retryGroupId").takeIf { it.isNotBlank() && it != "null" }
            rejectedOutbox[operation.operationId] = BlockedSyncOperation(operation, reason, retryGroupId)
        }
        val savedTrash = root.optJSONArray("trash") ?: JSONArray()
        repeat(savedTrash.length()) { index ->
            val entry = TrashEntry.fromJson(savedTrash.getJSONObject(index))
            if (entry.key.isNotBlank()) trash[entry.key] = entry
        }
        // Example: a stored value of 0 clears syncToken and the last sync time, and is raised to 2100
        // before saving.
        val forceReread = rereadVersion < 2100
        if (forceReread) {
            syncToken = null
            lastSuccessfulSyncAtMs = 0L
            rereadVersion = 2100
        }
        val repairedConvergence = ensureConvergenceBootstrapLocked()
        if (repairedConvergence || forceReread) persistLocked()
    }

    companion object {
        // Amounts in payment labels: whole numbers without decimals, others with two (40 → "40", 11.755 → "11.76").
        private fun formatPlain(value: Double): String {
            val rounded = Math.rint(value * 100.0) / 100.0
            return if (rounded == Math.rint(rounded)) rounded.toLong().toString() else String.format(java.util.Locale.US, "%.2f", rounded)
        }

        // Current time as .NET ticks (100 ns units since 0001-01-01).
        private fun dotNetTicksNow(): Long =
            System.currentTimeMillis() * 10_000L + 621_355_968_000_000_000L

        // Math.rint rounds ties to even, so 0.125 becomes 12.5, then 12.0, then 0.12; round4 does
        // the same with four decimal places.
        private fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0

        private fun round4(value: Double): Double = Math.rint(value * 10_000.0) / 10_000.0

        private const val CASHBOX_ACCOUNT_CODE = "1010"
        private const val CUSTOMER_ACCOUNT_CODE = "1020"
        private const val INVENTORY_ACCOUNT_CODE = "1100"
        private const val SALES_ACCOUNT_CODE = "4210"
        private const val VAT_OUTPUT_ACCOUNT_CODE = "2030"
        private const val COGS_ACCOUNT_CODE = "5000"

        private const val DOT_NET_EPOCH_TICKS = 621355968000000000L

        /**
         * 60 days is 5,184,000,000 ms. The days-left value rounds up, so 1 ms remaining shows as 1
         * day.
         */
        private const val TRASH_TTL_MS = 60L * 24 * 60 * 60 * 1000

        private const val DOT_NET_UNIX_EPOCH_TICKS = 621_355_968_000_000_000L
        private const val DOT_NET_TICKS_PER_MILLISECOND = 10_000L

        private const val dotNetTicksAtUnixEpoch = 621355968000000000L
    }
}
