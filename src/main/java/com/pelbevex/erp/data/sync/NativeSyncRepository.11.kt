/*
 * Turns sales quotations and purchase requisitions into orders, and saves or deletes sales orders,
 * purchase requisitions, purchase orders and purchase budgets, each as a "FeatureOperation" for
 * one tenant. A conversion reads the current snapshot to number the new order, builds the order
 * from the source document, and marks the source "تم التحويل". It then sends the new order and the
 * updated source as one batch. Save calls send one Upsert with an idempotency key built from the
 * record's fields. Delete calls send a Delete through moveToTrashAndSync, and every call returns
 * the snapshot that the sync step produces.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.Supplier
import java.time.Instant
import org.json.JSONException

/**
 * Holds no fields, so each call depends only on its arguments and the snapshot read for the
 * tenant.
 */
class NativeSyncRepository {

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
                    key = "sales-order-from-quote:${quotation.quotationNo}:${order.orderNo}"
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
                    key = "sales-quotation-converted:${quotation.quotationNo}:${order.orderNo}"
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
        payload = featureOperationPayload("أوامر البيع", "Upsert", order.toFields(), order.orderNo),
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
        payload = featureOperationPayload(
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
                    key = "purchase-order-from-request:${request.requestNo}:${order.orderNo}:${supplier.code}"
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
                    key = "purchase-requisition-converted:${request.requestNo}:${order.orderNo}"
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
        payload = featureOperationPayload("أوامر الشراء", "Upsert", order.toFields(), order.orderNo),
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
        payload = featureOperationPayload("موازنة المشتريات", "Upsert", budget.toFields(), budget.budgetNo),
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

}
