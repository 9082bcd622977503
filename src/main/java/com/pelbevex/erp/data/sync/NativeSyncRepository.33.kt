/*
 * Generates the next sequential document code for many ERP record types, and 12-digit barcodes
 * that avoid a given set; both accept Arabic-Indic digits in existing values. Each public code
 * method takes the number field from its rows and passes it, with a fixed prefix, to nextCode.
 * nextCode normalizes digits, keeps codes with that prefix and returns one past the highest
 * number. generateBarcode builds a set of normalized existing barcodes, then tries
 * time-plus-counter candidates until one is free. The only state kept between calls is the atomic
 * barcode counter, so code numbering depends entirely on the rows the caller passes in.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.model.HrBiometricDevice
import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.model.HrPerformanceReview
import com.pelbevex.erp.data.model.HrRewardRecord
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.model.ManufacturingOrder
import com.pelbevex.erp.data.model.MeetingPlan
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.model.WarehouseDefinition
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class NativeSyncRepository {
    /**
     * Incremented on every barcode attempt, so two calls in the same millisecond still produce
     * different candidates; the atomic increment keeps that true across threads.
     */
    private val barcodeSequence = AtomicLong()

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

}
