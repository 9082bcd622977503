/*
 * Converts a sales invoice and its item lines between Kotlin values and org.json objects. toJson
 * writes every header field and hands each line to SalesInvoiceLine.toJson, and fromPayload reads
 * the same keys back, so toJson output parses again through fromPayload. Absent keys become empty
 * strings or 0.0 instead of errors.
 */
package com.pelbevex.erp.data.model

import org.json.JSONArray
import org.json.JSONObject

data class SalesInvoice(
    val invoiceNo: String,
    val invoiceDate: String,
    val customerCode: String,
    val customerName: String,
    val paymentMethod: String,
    val cashier: String,
    val branch: String,
    val subtotal: Double,
    val discountTotal: Double,
    val vatTotal: Double,
    val total: Double,
    val paidAmount: Double,
    val remainingAmount: Double,
    val status: String,
    val lines: List<SalesInvoiceLine>,
    val dueDate: String = ""
) {
    fun toJson(): JSONObject {
        // JSONObject.put throws JSONException for NaN or infinite doubles, so every amount must be
        // finite before serializing.
        val obj = JSONObject()
            .put("invoiceNo", invoiceNo)
            .put("invoiceDate", invoiceDate)
            .put("customerCode", customerCode)
            .put("customerName", customerName)
            .put("paymentMethod", paymentMethod)
            .put("cashier", cashier)
            .put("branch", branch)
            .put("subtotal", subtotal)
            .put("discountTotal", discountTotal)
            .put("vatTotal", vatTotal)
            .put("total", total)
            .put("paidAmount", paidAmount)
            .put("remainingAmount", remainingAmount)
            .put("status", status)
            .put("dueDate", dueDate)
        val arr = JSONArray()
        // Line order is kept, so each array index matches the line's position in lines.
        lines.forEach { arr.put(it.toJson()) }
        obj.put("lines", arr)
        return obj
    }

    companion object {
        fun fromPayload(payload: JSONObject): SalesInvoice {
            // Accepts either a wrapper whose "invoice" key holds the invoice, or the invoice
            // object itself, which is read directly when no "invoice" object exists.
            val inv = payload.optJSONObject("invoice") ?: payload
            // A missing "lines" key gives an empty list, but any element that is not an object
            // makes getJSONObject throw JSONException.
            val linesArr = inv.optJSONArray("lines") ?: JSONArray()
            // dueDate tries "dueDate", then "DueDate", then empty: {"DueDate":"X"} gives "X", and
            // a payload with both keys keeps the lowercase value.
            return SalesInvoice(
                invoiceNo = inv.optString("invoiceNo"),
                invoiceDate = inv.optString("invoiceDate"),
                customerCode = inv.optString("customerCode"),
                customerName = inv.optString("customerName"),
                paymentMethod = inv.optString("paymentMethod"),
                cashier = inv.optString("cashier"),
                branch = inv.optString("branch"),
                subtotal = inv.optDouble("subtotal", 0.0),
                discountTotal = inv.optDouble("discountTotal", 0.0),
                vatTotal = inv.optDouble("vatTotal", 0.0),
                total = inv.optDouble("total", 0.0),
                paidAmount = inv.optDouble("paidAmount", 0.0),
                remainingAmount = inv.optDouble("remainingAmount", 0.0),
                status = inv.optString("status"),
                lines = (0 until linesArr.length()).map { idx ->
                    SalesInvoiceLine.fromJson(linesArr.getJSONObject(idx))
                },
                dueDate = inv.optString("dueDate", inv.optString("DueDate", ""))
            )
        }
    }
}
