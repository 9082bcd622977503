/*
 * StockVoucher holds one stock movement document and its lines, derives totals from those lines,
 * and converts to and from a flat JSON field map. toFields writes each property under a
 * capitalised key and packs the lines into a JSON array string under LinesJson. fromFields reads
 * the same keys back with defaults, so a round trip keeps every stored value. The one exception is
 * Total, which is written but never read back, because it is always recomputed from the lines.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

data class StockVoucher(
    val voucherNo: String,
    val kind: String,
    val date: String,
    val status: String,
    val reason: String,
    val warehouse: String,
    val toWarehouse: String = "",
    val partner: String = "",
    val externalRef: String = "",
    val notes: String = "",
    val createdBy: String = "",
    val approvedBy: String = "",
    val postedAt: String = "",
    val updateCost: Boolean = true,
    val twoStep: Boolean = false,
    val lines: List<StockVoucherLine> = emptyList(),
    val billedInvoiceNo: String = "",
    val billedAmount: Double = 0.0,
    val showSalePrice: Boolean = true,
    /** مستند مصدر عند التحويل. */
    val sourceDocument: String = "",
    /** مستند ناتج بعد التحويل. */
    val convertedTo: String = "",
) {
    /**
     * These totals are recomputed from the lines on every access, never cached, so a voucher with
     * no lines reports 0.0 for each.
     */
    val total: Double get() = lines.sumOf { it.total }
    val saleTotal: Double get() = lines.sumOf { it.saleTotal }
    val quantity: Double get() = lines.sumOf { it.quantity }
    /**
     * Both lookups delegate on the kind (and, for reasonInfo, the reason) each time they are read.
     */
    val title: String get() = VoucherKind.title(kind)
    val reasonInfo: VoucherReason get() = VoucherReasons.find(kind, reason)

    /** مفتوحة (مسودة أو بانتظار الموافقة أو في الطريق). */
    fun isOpen(): Boolean =
        status == "مسودة" || status == "بانتظار الموافقة" || status == "في الطريق"

    /** قابلة للتحرير (مسودة أو بانتظار الموافقة). */
    fun isEditable(): Boolean = status == "مسودة" || status == "بانتظار الموافقة"

    /**
     * Lines are stored as serialized text rather than a nested array, so readers must parse
     * LinesJson separately, as fromFields does.
     */
    fun toFields(): org.json.JSONObject = org.json.JSONObject()
        .put("VoucherNo", voucherNo)
        .put("Kind", kind)
        .put("Date", date)
        .put("Status", status)
        .put("Reason", reason)
        .put("Warehouse", warehouse)
        .put("ToWarehouse", toWarehouse)
        .put("Partner", partner)
        .put("ExternalRef", externalRef)
        .put("Notes", notes)
        .put("CreatedBy", createdBy)
        .put("ApprovedBy", approvedBy)
        .put("PostedAt", postedAt)
        .put("UpdateCost", updateCost)
        .put("TwoStep", twoStep)
        .put("BilledInvoiceNo", billedInvoiceNo)
        .put("BilledAmount", billedAmount)
        .put("ShowSalePrice", showSalePrice)
        .put("SourceDocument", sourceDocument)
        .put("ConvertedTo", convertedTo)
        .put("Total", total)
        .put(
            "LinesJson",
            org.json.JSONArray().apply { lines.forEach { put(it.toJson()) } }.toString(),
        )

    companion object {
        fun fromFields(f: org.json.JSONObject): StockVoucher {
            // optString yields an empty string for a missing key, so absent text fields become
            // empty rather than null.
            fun s(k: String) = f.optString(k)
            val linesJson = s("LinesJson")
            // أي خطأ في تحليل الأسطر يُعيد قائمة فارغة.
            val lines = try {
                // A missing LinesJson key gives an empty string, which JSONArray rejects, so it
                // also lands in the empty-list branch.
                org.json.JSONArray(linesJson).let { a ->
                    List(a.length()) { i -> StockVoucherLine.fromJson(a.getJSONObject(i)) }
                }
            } catch (e: Throwable) {
                emptyList()
            }
            // Defaults mirror the constructor, so an object holding only VoucherNo yields kind
            // "Receipt", the draft status, updateCost true and no lines.
            return StockVoucher(
                voucherNo = s("VoucherNo"), kind = f.optString("Kind", "Receipt"),
                date = s("Date"), status = f.optString("Status", "مسودة"),
                reason = s("Reason"), warehouse = s("Warehouse"),
                toWarehouse = s("ToWarehouse"), partner = s("Partner"),
                externalRef = s("ExternalRef"), notes = s("Notes"),
                createdBy = s("CreatedBy"), approvedBy = s("ApprovedBy"),
                postedAt = s("PostedAt"),
                updateCost = f.optBoolean("UpdateCost", true),
                twoStep = f.optBoolean("TwoStep", false),
                billedInvoiceNo = s("BilledInvoiceNo"),
                billedAmount = f.optDouble("BilledAmount", 0.0),
                showSalePrice = f.optBoolean("ShowSalePrice", true),
                sourceDocument = s("SourceDocument"),
                convertedTo = s("ConvertedTo"),
                lines = lines,
            )
        }
    }
}
