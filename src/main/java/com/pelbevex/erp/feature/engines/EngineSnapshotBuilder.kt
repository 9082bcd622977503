/*
 * Turns an in-memory ERP snapshot into a JSON object holding only the sections an engine asks for,
 * plus a period block. One date window, taken from an explicit from/to pair or from a count of
 * recent months, filters both sales and purchase invoices. Invoices are flattened to one JSON row
 * per line, while customer, supplier and item lists are copied whole.
 */
package com.pelbevex.erp.feature.engines

import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

object EngineSnapshotBuilder {

    // يبني لقطة البيانات التي يحتاجها المحرك (needs) فقط، مع ترشيح الفواتير
    // حسب الفترة المخصصة أو الأشهر الأخيرة.
    fun build(
        snapshot: NativeErpSnapshot,
        user: AuthUser?,
        needs: List<String>,
        months: Int,
        customFrom: LocalDate? = null,
        customTo: LocalDate? = null,
    ): JSONObject {
        // The explicit range wins only when both ends are given; a lone customFrom or customTo is
        // ignored, and the window falls back to the month count ending today.
        val today = if (customFrom != null && customTo != null) customTo else LocalDate.now()
        // Starts at the first day of the current month and steps back months − 1 months, with
        // months clamped to 1..36. For example, months = 3 spans the current month and the two
        // before it, months = 0 behaves like 1, and months = 50 behaves like 36.
        val fromDate = if (customFrom != null && customTo != null) customFrom
        else LocalDate.now().withDayOfMonth(1).minusMonths((months.coerceIn(1, 36) - 1).toLong())
        // Both bounds become ISO yyyy-MM-dd strings. Invoice filtering compares them as text with
        // the first ten characters of invoiceDate, inclusive at both ends, which follows calendar
        // order only when stored dates begin in that same form.
        val from = fromDate.toString()
        val to = today.toString()
        val result = JSONObject()

        // distinct() keeps a repeated need from building the same section again and overwriting
        // it.
        for (need in needs.distinct()) {
            // Sales and purchases emit one row per invoice line and repeat invoice fields such as
            // paid on every row. Sales total is quantity × unitPrice − discount floored at zero (2
            // × 10 − 25 gives 0); purchase total is quantity × unitCost with no discount.
            // Customer, supplier and item lists are not date-filtered, take the English name when
            // the Arabic one is blank, and carry a fixed creditLimit of 0 and active true. The
            // company name falls back to a default when the user or the name is missing or blank.
            when (need) {
                "sales" -> result.put("sales", JSONArray().also { lines ->
                    snapshot.salesInvoices.filter { it.invoiceDate.take(10) in from..to }.forEach { invoice ->
                        invoice.lines.forEach { line ->
                            lines.put(JSONObject()
                                .put("date", invoice.invoiceDate.take(10))
                                .put("invoiceNo", invoice.invoiceNo)
                                .put("party", invoice.customerName)
                                .put("branch", invoice.branch)
                                .put("code", line.productCode)
                                .put("name", line.productName)
                                .put("qty", line.quantity)
                                .put("total", (line.quantity * line.unitPrice - line.discount).coerceAtLeast(0.0))
                                .put("tax", line.vatAmount)
                                .put("paid", invoice.paidAmount)
                                .put("status", invoice.status)
                                .put("dueDate", invoice.dueDate.take(10)))
                        }
                    }
                })
                "purchases" -> result.put("purchases", JSONArray().also { lines ->
                    snapshot.purchaseInvoices.filter { it.invoiceDate.take(10) in from..to }.forEach { invoice ->
                        invoice.lines.forEach { line ->
                            lines.put(JSONObject()
                                .put("date", invoice.invoiceDate.take(10))
                                .put("invoiceNo", invoice.invoiceNo)
                                .put("party", invoice.supplierName)
                                .put("branch", "")
                                .put("code", line.productCode)
                                .put("name", line.productName)
                                .put("qty", line.quantity)
                                .put("total", line.quantity * line.unitCost)
                                .put("tax", line.vatAmount)
                                .put("paid", invoice.paidAmount)
                                .put("status", invoice.status)
                                .put("dueDate", invoice.dueDate.take(10))
                                .put("reference", invoice.supplierInvoiceNo))
                        }
                        // Invoice-level expenses become one extra row after that invoice's lines,
                        // with code FEE:expenses, qty 1 and tax 0, so totals summed over purchase
                        // rows include them. Zero or negative expenses add no row.
                        if (invoice.expensesTotal > 0) {
                            lines.put(JSONObject()
                                .put("date", invoice.invoiceDate.take(10))
                                .put("invoiceNo", invoice.invoiceNo)
                                .put("party", invoice.supplierName)
                                .put("branch", "")
                                .put("code", "FEE:expenses")
                                .put("name", "مصاريف الفاتورة")
                                .put("qty", 1)
                                .put("total", invoice.expensesTotal)
                                .put("tax", 0)
                                .put("paid", invoice.paidAmount)
                                .put("status", invoice.status)
                                .put("dueDate", invoice.dueDate.take(10)))
                        }
                    }
                })
                "customers" -> result.put("customers", JSONArray().also { array ->
                    snapshot.customers.forEach { c ->
                        array.put(JSONObject()
                            .put("id", c.code).put("code", c.code)
                            .put("name", c.arabicName.ifBlank { c.englishName })
                            .put("phone", c.phone).put("taxNumber", c.taxNumber)
                            .put("country", c.country).put("city", c.city)
                            .put("creditLimit", 0).put("active", true))
                    }
                })
                "suppliers" -> result.put("suppliers", JSONArray().also { array ->
                    snapshot.suppliers.forEach { s ->
                        array.put(JSONObject()
                            .put("id", s.code).put("code", s.code)
                            .put("name", s.arabicName.ifBlank { s.englishName })
                            .put("phone", s.phone).put("taxNumber", s.taxNumber)
                            .put("country", "").put("city", "")
                            .put("creditLimit", 0).put("active", true))
                    }
                })
                "items" -> result.put("items", JSONArray().also { array ->
                    snapshot.products.forEach { p ->
                        array.put(JSONObject()
                            .put("id", p.code).put("code", p.code).put("barcode", p.barcode)
                            .put("name", p.arabicName.ifBlank { p.englishName })
                            .put("category", p.mainCategory).put("unit", p.unit)
                            .put("cost", p.cost).put("price", p.retailPrice)
                            .put("onHand", p.quantity).put("minimum", p.reorderLevel)
                            .put("active", true).put("tracked", p.trackInventory))
                    }
                })
                "company" -> result.put("company", JSONObject()
                    .put("name", user?.companyName?.ifBlank { null } ?: "الأعمال")
                    .put("currency", "SAR").put("country", "SA")
                    .put("from", from).put("to", to))
                else -> result.put(need, JSONArray()) // قسم غير معروف — مصفوفة فارغة
            }
        }
        // This is written after the loop, so a need literally named period is always replaced by
        // this from/to block.
        result.put("period", JSONObject().put("from", from).put("to", to))
        return result
    }
}
