/*
 * Converts purchase invoices between a Kotlin data class and org.json objects, for both saving and
 * reading payloads. toJson writes every field under camelCase keys and delegates each line to
 * PurchaseInvoiceLine.toJson. fromPayload reads either a bare invoice object or one nested under
 * "invoice". It fills absent fields with defaults, so partial payloads still produce an invoice.
 * Optional scan and supplier fields also accept PascalCase keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PurchaseInvoice(
    val invoiceNo: String,
    val invoiceDate: String,
    val supplierCode: String,
    val supplierName: String,
    val subtotal: Double,
    val expensesTotal: Double,
    val vatTotal: Double,
    val total: Double,
    val paidAmount: Double,
    val remainingAmount: Double,
    val status: String,
    val lines: List<PurchaseInvoiceLine>,
    val dueDate: String = "",
    val supplierInvoiceNo: String = "",
    val supplierInvoiceDate: String = "",
    val source: String = "",
    val scanConfidence: Int = -1,
    val scanWarnings: List<String> = emptyList()
) {
    /**
     * Only camelCase keys are written, so fromPayload reads this output through its primary keys
     * and gets back equal field values.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("invoiceNo", invoiceNo)
            .put("invoiceDate", invoiceDate)
            .put("supplierCode", supplierCode)
            .put("supplierName", supplierName)
            .put("subtotal", subtotal)
            .put("expensesTotal", expensesTotal)
            .put("vatTotal", vatTotal)
            .put("total", total)
            .put("paidAmount", paidAmount)
            .put("remainingAmount", remainingAmount)
            .put("status", status)
            .put("dueDate", dueDate)
            .put("supplierInvoiceNo", supplierInvoiceNo)
            .put("supplierInvoiceDate", supplierInvoiceDate)
            .put("source", source)
            .put("scanConfidence", scanConfidence)
            .put("scanWarnings", JSONArray().apply {
                // Warnings are copied in order, blanks included; only fromPayload drops blank
                // entries.
                scanWarnings.forEach { warning -> put(warning) }
            })
            .put("lines", JSONArray().apply {
                lines.forEach { put(it.toJson()) }
            })
    }

    companion object {
        @Throws(JSONException::class)
        fun fromPayload(payload: JSONObject): PurchaseInvoice {
            // A payload with no "invoice" object is treated as the invoice itself, so
            // {"invoiceNo":"P1"} and {"invoice":{"invoiceNo":"P1"}} parse alike.
            val invoice = payload.optJSONObject("invoice") ?: payload
            // A missing "lines" array yields an invoice with no lines rather than an error.
            val linesArray = invoice.optJSONArray("lines") ?: JSONArray()
            // Missing text fields become empty strings and missing amounts become 0.0, so these
            // values are never checked for presence.
            val invoiceNo = invoice.optString("invoiceNo")
            val invoiceDate = invoice.optString("invoiceDate")
            val supplierCode = invoice.optString("supplierCode")
            val supplierName = invoice.optString("supplierName")
            val subtotal = invoice.optDouble("subtotal", 0.0)
            val expensesTotal = invoice.optDouble("expensesTotal", 0.0)
            val vatTotal = invoice.optDouble("vatTotal", 0.0)
            val total = invoice.optDouble("total", 0.0)
            val paidAmount = invoice.optDouble("paidAmount", 0.0)
            val remainingAmount = invoice.optDouble("remainingAmount", 0.0)
            val status = invoice.optString("status")
            // Lines are parsed in array order. getJSONObject throws JSONException when an element
            // is not an object, which is why fromPayload declares that exception.
            val lines = (0 until linesArray.length()).map { index ->
                PurchaseInvoiceLine.fromJson(linesArray.getJSONObject(index))
            }
            // The camelCase key wins when present. Otherwise the PascalCase value is used, then
            // "". For example, {"DueDate":"2024-05-01"} gives dueDate "2024-05-01".
            val dueDate = invoice.optString("dueDate", invoice.optString("DueDate"))
            val supplierInvoiceNo = invoice.optString("supplierInvoiceNo", invoice.optString("SupplierInvoiceNo"))
            val supplierInvoiceDate = invoice.optString("supplierInvoiceDate", invoice.optString("SupplierInvoiceDate"))
            val source = invoice.optString("source", invoice.optString("Source"))
            // -1 means neither key held a usable number, matching the constructor default.
            val scanConfidence = invoice.optInt("scanConfidence", invoice.optInt("ScanConfidence", -1))
            // A camelCase array is chosen even when empty, and the PascalCase array is then
            // ignored.
            val scanWarningsArray = invoice.optJSONArray("scanWarnings") ?: invoice.optJSONArray("ScanWarnings")
            // Blank or whitespace-only entries are dropped. With no array at all, the result is an
            // empty list.
            val scanWarnings = scanWarningsArray?.let { array ->
                (0 until array.length()).map { index -> array.optString(index) }
                    .filter { it.isNotBlank() }
            } ?: emptyList()
            return PurchaseInvoice(
                invoiceNo = invoiceNo,
                invoiceDate = invoiceDate,
                supplierCode = supplierCode,
                supplierName = supplierName,
                subtotal = subtotal,
                expensesTotal = expensesTotal,
                vatTotal = vatTotal,
                total = total,
                paidAmount = paidAmount,
                remainingAmount = remainingAmount,
                status = status,
                lines = lines,
                dueDate = dueDate,
                supplierInvoiceNo = supplierInvoiceNo,
                supplierInvoiceDate = supplierInvoiceDate,
                source = source,
                scanConfidence = scanConfidence,
                scanWarnings = scanWarnings
            )
        }
    }
}
