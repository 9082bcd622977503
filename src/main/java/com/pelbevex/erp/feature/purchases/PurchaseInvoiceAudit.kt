/*
 * Finds the supplier's invoice number by scanning lines for an Arabic or English invoice-number
 * label and taking the first number-like token after it.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.feature.common.money
import java.io.IOException
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs

/**
 * The supplier's own invoice number, read from the text after an invoice-number
 * label in the scan, or empty if none is found.
 */
fun scannedInvoiceNumber(rawText: String): String {
    val labelled = Regex(
        "(رقم\\s*الفاتور[ةه]|الفاتور[ةه]\\s*رقم|invoice\\s*(no|number|#)|inv\\.?\\s*no)",
        RegexOption.IGNORE_CASE,
    )

    // Arabic-Indic digits are mapped to Western ones.
    val toWestern = mapOf(
        '٠' to '0', '١' to '1', '٢' to '2', '٣' to '3', '٤' to '4',
        '٥' to '5', '٦' to '6', '٧' to '7', '٨' to '8', '٩' to '9',
    )

    for (line in rawText.lines()) {
        val match = labelled.find(line) ?: continue
        // Everything after the label on the same line.
        val tail = line.substring(match.range.last + 1).map { toWestern[it] ?: it }.joinToString("")

        // The tail of "Invoice No: INV-00123" is ": INV-00123", which yields INV-00123: up to five
        // letters, an optional separator, a digit, then 2 to 29 more.
        val token = Regex("[A-Za-z]{0,5}[-/]?\\d[\\dA-Za-z\\-/]{2,29}").find(tail)
        // A labelled line without a token falls through to later lines.
        if (token != null) return token.value.trim('-', '/')
    }
    return ""
}

/*
 * Audits a scanned supplier invoice and returns a list of pass, warn and fail findings for the
 * user to review. `checks` is the entry point: it compares the decoded QR with the registered
 * supplier, the line totals computed by the caller, the purchase history and today's date. It
 * relies on `registeredMatch` to find an earlier matching invoice and on `lastCosts` to find each
 * product's previous price. `differences` works on its own, comparing parsed lines with one
 * registered invoice. The object holds no state, so its calls can be made in any order.
 */
/**
 * Supplier-invoice audit: checks a ZATCA QR and the invoice against the
 * registered supplier, the purchase history and the line items, and flags
 * anything the user must review.
 */
object PurchaseInvoiceAudit {

    /**
     * The expected VAT fraction; check 3 accepts a QR rate within 0.005 of it.
     */
    const val VatRate = 0.15

    /**
     * Builds the findings in the order of the numbered sections, and a section adds nothing when
     * its inputs are missing. Section 4 can add two entries. `verifying` changes only section 5,
     * which then reports whether the invoice is registered rather than whether it is a duplicate.
     */
    @Throws(IOException::class)
    fun checks(
        qr: ZatcaInvoiceQr?,
        supplier: Supplier?,
        lines: List<AuditLine>,
        computedTotal: Double,
        computedVat: Double,
        invoiceNo: String,
        invoiceDate: String,
        existing: List<PurchaseInvoice>,
        verifying: Boolean,
    ): List<AuditCheck> {
        val out = mutableListOf<AuditCheck>()

        // 1 — QR present.
        if (qr != null) {
            out += AuditCheck(
                "رمز QR الضريبي",
                listOfNotNull(
                    qr.sellerName.takeIf { it.isNotBlank() },
                    if (qr.signed) "فاتورة موقّعة إلكترونيًا (المرحلة الثانية)" else "المرحلة الأولى (غير موقّعة)",
                ).joinToString(" • "),
                AuditLevel.Pass,
            )
        }

        // 2 — Tax number: format + match vs the registered supplier.
        if (qr != null) {
            // Non-digit characters are removed from the stored number, so a stored "300-111…" can
            // still equal the QR number, which is compared as it stands.
            val supTax = supplier?.taxNumber?.filter { it.isDigit() }.orEmpty()
            // Branch order matters: a malformed QR number fails before any supplier comparison, so
            // a mismatch is reported only for well-formed numbers.
            when {
                !qr.vatNumberValid ->
                    out += AuditCheck("الرقم الضريبي", "«${qr.vatNumber}» ليس رقمًا ضريبيًا سعوديًا صحيح الصيغة (15 رقمًا يبدأ وينتهي بـ 3).", AuditLevel.Fail)
                supplier == null ->
                    out += AuditCheck("الرقم الضريبي", "${qr.vatNumber} — لا مورد مسجّل بهذا الرقم؛ أضفه موردًا.", AuditLevel.Warn)
                supTax.isBlank() ->
                    out += AuditCheck("الرقم الضريبي", "${qr.vatNumber} — المورد مسجّل بلا رقم ضريبي.", AuditLevel.Warn)
                supTax != qr.vatNumber ->
                    out += AuditCheck("الرقم الضريبي", "الفاتورة ${qr.vatNumber} والمورد المسجّل $supTax — لا يتطابقان.", AuditLevel.Fail)
                else ->
                    out += AuditCheck("الرقم الضريبي", "${qr.vatNumber} يطابق المورد ${supplier.arabicName.ifBlank { supplier.code }}.", AuditLevel.Pass)
            }
        }

        // 3 — Core VAT math from the QR.
        val qrTotal = qr?.total
        val qrVat = qr?.vat
        // Requiring the total to exceed the VAT keeps the net amount positive, so the division
        // below cannot be by zero or negative. For example, a total of 115 with VAT 15 gives a net
        // of 100 and a rate of 0.15, which passes, while VAT 16 gives a rate of about 16.16%,
        // which warns.
        if (qrTotal != null && qrVat != null && qrTotal > qrVat) {
            val net = qrTotal - qrVat
            val rate = qrVat / net
            if (kotlin.math.abs(rate - VatRate) <= 0.005)
                out += AuditCheck("حساب الضريبة", "${money(qrVat)} = 15% من ${money(net)}.", AuditLevel.Pass)
            else
                out += AuditCheck("حساب الضريبة", "الضريبة ${money(qrVat)} تساوي ${"%.2f".format(Locale.US, rate * 100)}% من الصافي، لا 15%.", AuditLevel.Warn)
        }

        // 4 — Completeness: line items vs QR total (catches an unread line).
        if (qrTotal != null && qrTotal > 0) {
            val lineSum = computedTotal
            val diff = qrTotal - lineSum
            // The tolerance is the larger of 0.05 and 0.5% of the total, so a total of 1000 allows
            // 5 while a total of 4 allows 0.05.
            val tol = max(0.05, qrTotal * 0.005)
            when {
                // An empty line list is tested first, so it always warns whatever the difference
                // is.
                lines.isEmpty() ->
                    out += AuditCheck("الأصناف", "لم تُقرأ أصناف؛ إجمالي الفاتورة ${money(qrTotal)}.", AuditLevel.Warn)
                abs(diff) <= tol ->
                    out += AuditCheck("الأصناف", "${lines.size} صنفًا بمجموع ${money(lineSum)} يطابق إجمالي الفاتورة.", AuditLevel.Pass)
                diff > 0 ->
                    out += AuditCheck("الأصناف", "مجموع الأصناف ${money(lineSum)} أقل من إجمالي الفاتورة ${money(qrTotal)} بـ ${money(diff)} — سطر لم يُقرأ أو سعر ناقص.", AuditLevel.Warn)
                else ->
                    out += AuditCheck("الأصناف", "مجموع الأصناف ${money(lineSum)} أكثر من إجمالي الفاتورة ${money(qrTotal)} بـ ${money((-diff))}.", AuditLevel.Warn)
            }
            if (qrVat != null && lines.isNotEmpty()) {
                val vatSum = computedVat
                // VAT uses a looser 1% tolerance with a floor of 0.05; for QR VAT of 150, sums
                // from 148.5 to 151.5 pass silently.
                if (abs(qrVat - vatSum) > max(0.05, qrVat * 0.01))
                    out += AuditCheck("ضريبة الأصناف", "ضريبة الأصناف ${money(vatSum)} والضريبة في الفاتورة ${money(qrVat)}.", AuditLevel.Warn)
            }
        }

        // 5 — Registration / duplicate check against purchase history.
        val dup = registeredMatch(qr, supplier, invoiceNo, existing)
        // In verify mode a match passes and no match warns. Otherwise a match fails as a duplicate
        // and no match passes. With no supplier and no match, nothing is added.
        if (dup != null && verifying) {
            out += AuditCheck("التسجيل", "مُدخلة في ExampleERP برقم ${dup.invoiceNo} (${dup.invoiceDate.take(10)}).", AuditLevel.Pass)
        } else if (dup != null) {
            out += AuditCheck(
                "التكرار",
                "سُجّلت من قبل برقم ${dup.invoiceNo} (${dup.invoiceDate.take(10)}).",
                AuditLevel.Fail,
            )
        } else if (supplier != null && verifying) {
            out += AuditCheck("التسجيل", "غير مُدخلة في ExampleERP.", AuditLevel.Warn)
        } else if (supplier != null) {
            out += AuditCheck("التكرار", "لم تُسجَّل من قبل.", AuditLevel.Pass)
        }

        // 6 — Date sanity.
        val issued = (qr?.date?.takeIf { it.isNotBlank() } ?: invoiceDate.trim())
            .let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (issued != null) {
            // A negative count means the issue date is after today.
            val days = ChronoUnit.DAYS.between(issued, LocalDate.now())
            when {
                days < 0 -> out += AuditCheck("التاريخ", "$issued في المستقبل.", AuditLevel.Fail)
                days > 365 -> out += AuditCheck("التاريخ", "$issued — مضى عليها أكثر من سنة.", AuditLevel.Warn)
                else -> out += AuditCheck("التاريخ", "$issued (منذ $days يومًا).", AuditLevel.Pass)
            }
        }

        // 7 — Price movement vs the supplier's last purchase cost.
        if (supplier != null) {
            val lastCost = lastCosts(existing, supplier.code)
            // Products with no earlier cost from this supplier are skipped. A rise counts only
            // above 5%, so a previous cost of 100 flags 105.01 but not 105.
            val jumps = lines.mapNotNull { l ->
                val prev = lastCost[l.productCode] ?: return@mapNotNull null
                if (prev > 0 && l.unitCost > prev * 1.05) "${l.name} ${money(prev)} ← ${money(l.unitCost)}" else null
            }
            if (jumps.isNotEmpty())
                // Only the first four rises are listed, followed by an ellipsis when there are
                // more.
                out += AuditCheck("الأسعار", "ارتفعت عن آخر شراء منه: ${jumps.take(4).joinToString("، ")}${if (jumps.size > 4) " …" else ""}", AuditLevel.Warn)
            else if (lines.isNotEmpty() && lastCost.isNotEmpty())
                out += AuditCheck("الأسعار", "لا ارتفاع يزيد على 5% عن آخر شراء منه.", AuditLevel.Pass)
        }

        return out
    }

    /** Same supplier + same invoice number, or same supplier + same date & total. */
    fun registeredMatch(
        qr: ZatcaInvoiceQr?,
        supplier: Supplier?,
        invoiceNo: String,
        existing: List<PurchaseInvoice>,
    ): PurchaseInvoice? {
        if (supplier == null) return null
        // Supplier codes are matched without regard to case. An invoice-number match wins, and
        // otherwise a match needs the same QR total within 0.01 and the same QR date.
        val sameSupplier = existing.filter { it.supplierCode.equals(supplier.code, ignoreCase = true) }
        val no = invoiceNo.trim().takeIf { it.isNotBlank() }
        if (no != null) sameSupplier.firstOrNull { it.supplierInvoiceNo.trim().equals(no, ignoreCase = true) }?.let { return it }
        if (qr != null) {
            val total = qr.total
            if (total != null) {
                val day = qr.date
                // The date is compared with the first ten characters of either the supplier's
                // invoice date or the entry date. A blank QR date never matches, and a QR without
                // a total returns null.
                return sameSupplier.firstOrNull {
                    abs(it.total - total) < 0.01 && !day.isNullOrBlank() &&
                        (it.supplierInvoiceDate.take(10) == day || it.invoiceDate.take(10) == day)
                }
            }
        }
        return null
    }

    /** Line-level differences between the parsed audit lines and a registered invoice. */
    fun differences(lines: List<AuditLine>, registered: PurchaseInvoice): List<AuditDifference> {
        val out = mutableListOf<AuditDifference>()
        // Both sides are grouped by product code, and quantities are summed within each group. The
        // unit cost is taken from the group's first line only.
        val regByCode = registered.lines.groupBy { it.productCode }
        // Lines with blank codes are left out of the comparison and counted as unlinked at the
        // end.
        val auditByCode = lines.filter { it.productCode.isNotBlank() }.groupBy { it.productCode }
        for ((code, l) in auditByCode) {
            val q = l.sumOf { it.quantity }; val c = l.first().unitCost
            val r = regByCode[code]
            if (r == null) { out += AuditDifference(l.first().name, "في الفاتورة ${fmt(q)} وغير مُدخل في ExampleERP"); continue }
            val rq = r.sumOf { it.quantity }; val rc = r.first().unitCost
            // Quantities must agree to within 0.0001 and prices to within 0.01.
            if (abs(rq - q) > 0.0001) out += AuditDifference(l.first().name, "الكمية: في الفاتورة ${fmt(q)} والمُدخل ${fmt(rq)}")
            if (abs(rc - c) > 0.01) out += AuditDifference(l.first().name, "السعر: في الفاتورة ${money(c)} والمُدخل ${money(rc)}")
        }
        // This pass reports registered products that were never read from the invoice.
        for ((code, r) in regByCode) {
            if (code !in auditByCode) out += AuditDifference(r.first().productName, "مُدخل ${fmt(r.sumOf { it.quantity })} ولم يُقرأ في الفاتورة")
        }
        val unlinked = lines.count { it.productCode.isBlank() }
        if (unlinked > 0) out += AuditDifference("أصناف غير مربوطة", "$unlinked سطر لم يُربط بصنف؛ اربطها لتكتمل المقارنة")
        return out
    }

    private fun lastCosts(existing: List<PurchaseInvoice>, supplierCode: String): Map<String, Double> {
        // Invoices are sorted by their `invoiceDate` string, so later entries overwrite earlier
        // ones. Each product is left with its most recent positive unit cost, and zero costs are
        // skipped.
        val map = LinkedHashMap<String, Double>()
        existing.filter { it.supplierCode.equals(supplierCode, ignoreCase = true) }
            .sortedBy { it.invoiceDate }
            .forEach { inv -> inv.lines.forEach { if (it.unitCost > 0) map[it.productCode] = it.unitCost } }
        return map
    }

    private fun max(a: Double, b: Double) = if (a > b) a else b
    /**
     * Whole numbers print without decimals. Other values get three decimals with trailing zeros
     * removed, so 2.5 becomes "2.500" and then "2.5".
     */
    private fun fmt(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else "%.3f".format(Locale.US, v).trimEnd('0').trimEnd('.')
}
