/*
 * Converts sales and purchase invoices, quotations, purchase orders, purchase returns, stock
 * vouchers and financial vouchers into PrintDoc values, and prints them from a Compose button.
 * When TemplatePrintButton is tapped, it calls the caller's build lambda with the company name
 * taken from LocalCompanyName. The document is then overlaid with the brand identity read from the
 * snapshot through companyBrand and withBrand. Finally it is sent to printDocument with the
 * template chosen by templateFor. Every date passes through day, and voucher amounts are spelled
 * out in Arabic by amountInWords, which uses the number-word tables at the end.
 */
package com.pelbevex.erp.feature.templates

import android.widget.Toast

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.data.model.BrandKit
import com.pelbevex.erp.data.model.CommercialLine
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.model.PurchaseReturnDocument
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.model.StockVoucher
import com.pelbevex.erp.data.model.VoucherView
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.launch

/* ═══ اسم المنشأة ═══ */

/**
 * اسم المنشأة الحاليّ لترويسات المطبوعات؛ فارغ افتراضيًا.
 */
val LocalCompanyName = staticCompositionLocalOf { "" }

/** The company identity (address, tax number, banks, logo) that printed previews show; null when none is set. */
@get:JvmName("getLocalCompanyBrandOf")
val localCompanyBrand = staticCompositionLocalOf<CompanyBrand?> { null }

/**
 * هوية الشركة الكاملة من «مجموعة الهوية البصرية» (لوغو، عنوان، تليفون،
 * رقم ضريبي/سجل، حسابات بنكية)؛ لا شيء افتراضيًا.
 */
val LocalCompanyBrand = staticCompositionLocalOf<CompanyBrand?> { null }

/**
 * يقرأ هوية الشركة من «مجموعة الهوية البصرية» في اللقطة.
 */
fun companyBrand(snapshot: NativeErpSnapshot?): CompanyBrand? {
    // Returns null when there is no snapshot or no DesignBrandKits rows, so callers and withBrand
    // treat a missing kit as "leave the document unchanged".
    val rows = snapshot?.records?.rows("DesignBrandKits") ?: return null
    // A null from BrandKit.of also yields no brand. Each text field is trimmed, so whitespace-only
    // values count as blank later in withBrand.
    val kit = BrandKit.of(rows) ?: return null
    return CompanyBrand(
        name = kit.optString("Company").trim(),
        address = kit.optString("Address").trim(),
        phone = kit.optString("Phone").trim(),
        taxNumber = kit.optString("TaxNumber").trim(),
        commercialReg = kit.optString("CommercialReg").trim(),
        banks = BrandKit.banks(kit),
        logo = kit.optString("Logo").trim(),
    )
}

/**
 * يحقن هوية الشركة في مستند جاهز: الاسم والرقم الضريبي من «مجموعة الهوية
 * البصرية» حين لا يكونان فارغين؛ ويُقدَّم عنوان المستند ويُسبَق بعنوان الهوية
 * إن لم يتضمّنه؛ والتليفون والسجل التجاري والحسابات البنكية واللوغو منها دائمًا.
 */
fun PrintDoc.withBrand(b: CompanyBrand?): PrintDoc {
    // A null brand returns the same instance, not a copy.
    if (b == null) return this
    // Example: document address "Branch A" with brand address "HQ St" gives "HQ St • Branch A". If
    // "Branch A" already contains "HQ St", it is kept as is so the brand address is not printed
    // twice.
    val mergedAddress = when {
        companyAddress.isBlank() -> b.address
        b.address.isBlank() -> companyAddress
        companyAddress.contains(b.address) -> companyAddress
        else -> "${b.address} • $companyAddress"
    }
    // Name and tax number fall back to the document's own values when the brand's are blank.
    // Phone, registration, bank lines and logo are copied unconditionally, so a blank brand phone
    // replaces any phone the document had.
    return copy(
        company = b.name.ifBlank { company },
        companyAddress = mergedAddress,
        companyTax = b.taxNumber.ifBlank { companyTax },
        companyPhone = b.phone,
        companyCr = b.commercialReg,
        banks = b.banks.map { BankLine(it.bank, it.iban, it.holder) },
        logo = b.logo,
    )
}

/**
 * يقصّ التاريخ الخام عند الدقيقة ويستبدل حرف «T» المُفصِّل بمسافة.
 */
private fun day(s: String): String =
    s.take(16).replace('T', ' ')

/**
 * ما يُعتبر صفّ «رسوم توصيل»: كود `POS-DELIVERY` أو تطابق في اسم الصنف
 * العربي. تُفصل هذه الصفوف عن الأصناف وتُجمَّع في قسم الرسوم.
 */
private fun isDelivery(code: String, name: String): Boolean =
    code.equals("POS-DELIVERY", ignoreCase = true) ||
        name.contains("رسوم توصيل") || name.contains("رسوم التوصيل")

/* ═══ محوّلات السجلّ → وثيقة طباعة ═══ */

/**
 * وثيقة طباعة لفاتورة المبيعات: تُعزل صفوف «رسوم التوصيل» عن الأصناف
 * وتُجمَّع في قسم «الرسوم». `address` و`seller` يُقدَّمان على فرع الفاتورة
 * وأمين الصندوق حين لا يكونان فارغين.
 */
fun SalesInvoice.toPrintDoc(
    company: String,
    address: String = "",
    customerTax: String = "",
    seller: String = "",
): PrintDoc {
    // رسوم التوصيل ليست أصنافًا — تنقل إلى قسم «الرسوم».
    val delivery = lines.filter { isDelivery(it.productCode, it.productName) }
    // Both lists use the same predicate, so every line lands in exactly one of delivery or goods.
    val goods = lines.filterNot { isDelivery(it.productCode, it.productName) }
    // Each delivery line is net of its discount and clamped at zero. Example: qty 1, price 15,
    // discount 20 gives 0. If all such lines clamp to 0, no fee entry is added, yet those rows are
    // still excluded from the items.
    val deliveryFee = delivery.sumOf { (it.quantity * it.unitPrice - it.discount).coerceAtLeast(0.0) }
    // The subtotal is gross quantity × price of goods only, before line discounts. Discounts are
    // shown separately through discountTotal.
    val itemsSum = goods.sumOf { it.quantity * it.unitPrice }
    // Example: remainingAmount 0, total 100, paid 30 gives 70. If paid exceeds total, the result
    // is 0, never negative.
    val remaining = if (remainingAmount > 0) remainingAmount
    else (total - paidAmount).coerceAtLeast(0.0)
    return PrintDoc(
        type = "فاتورة مبيعات",
        number = invoiceNo,
        date = day(invoiceDate),
        company = company,
        companyAddress = address.ifBlank { branch },
        partyName = customerName.ifBlank { "عميل نقدي" },
        partyTax = customerTax,
        partyNo = customerCode,
        paymentMethod = paymentMethod,
        cashier = seller.ifBlank { cashier },
        lines = goods.map {
            // Discount and line total come straight from the record and are not recomputed here.
            PrintLine(it.productCode, it.productName, it.unit, it.quantity,
                it.unitPrice, it.discount, it.vatAmount, it.lineTotal)
        },
        subtotal = itemsSum,
        discount = discountTotal,
        vat = vatTotal,
        total = total,
        paid = paidAmount,
        // متبقي مصدره السجلّ حين يكون موجبًا، وإلا إجمالي − مدفوع.
        remaining = remaining,
        extraTotals = if (deliveryFee > 0) listOf("رسوم التوصيل" to deliveryFee) else emptyList(),
        qrPayload = "PELBEVEX ERP|$invoiceNo|$invoiceDate|${money(total)}|${money(vatTotal)}",
    )
}

/**
 * وثيقة طباعة لفاتورة الشراء: الجهة = المورّد (أو كوده إن خلا الاسم)،
 * ورقم فاتورة المورّد مرجعًا؛ المتبقي من السجلّ.
 */
fun PurchaseInvoice.toPrintDoc(
    company: String,
    address: String = "",
    supplierTax: String = "",
): PrintDoc =
    PrintDoc(
        type = "فاتورة شراء",
        number = invoiceNo,
        date = day(invoiceDate),
        company = company,
        companyAddress = address,
        partyName = supplierName.ifBlank { supplierCode },
        partyTax = supplierTax,
        partyNo = supplierCode,
        reference = supplierInvoiceNo,
        lines = lines.map {
            // Purchase lines carry no per-line discount, so the discount column is fixed at 0.0
            // and unitCost fills the price column.
            PrintLine(it.productCode, it.productName, it.unit, it.quantity,
                it.unitCost, 0.0, it.vatAmount, it.lineTotal)
        },
        subtotal = subtotal,
        vat = vatTotal,
        total = total,
        paid = paidAmount,
        remaining = remainingAmount,
        // المصاريف سطر إجمالي فقط.
        extraTotals = if (expensesTotal > 0) listOf("المصاريف" to expensesTotal) else emptyList(),
        qrPayload = "PELBEVEX ERP|$invoiceNo|$invoiceDate|${money(total)}|${money(vatTotal)}",
    )

// سطر طباعة من سطر تجاري مع أعمدة إضافية اختيارية.
private fun CommercialLine.toLine(extra: Map<String, String> = emptyMap()) = PrintLine(
    code = productCode,
    name = productName,
    unit = unit,
    quantity = quantity,
    price = unitPrice,
    discount = discount,
    vat = vatAmount,
    total = total,
    extra = extra,
)

/**
 * وثيقة طباعة لعرض السعر: الجهة = العميل (أو كوده إن خلا الاسم)؛ الصلاحية
 * في حقل المرجع والملاحظات في حقل الملاحظة؛ لا خصم ولا سداد.
 */
fun SalesQuotation.toPrintDoc(company: String): PrintDoc =
    PrintDoc(
        type = "عرض سعر",
        number = quotationNo,
        date = day(quotationDate),
        company = company,
        partyName = customerName.ifBlank { customerCode },
        partyNo = customerCode,
        reference = validUntil.takeIf { it.isNotBlank() }?.let { "صالح حتى $it" } ?: "",
        notes = notes,
        lines = lines.map { it.toLine() },
        subtotal = subtotal,
        vat = vatTotal,
        total = total,
    )

/**
 * وثيقة طباعة لأمر الشراء: رأس بالمورّد وكوده وطلب الأصل؛ الجدول بعمودي
 * السعر المتفق وتاريخ التسليم؛ التسليم المتوقع والملاحظات في حقل الملاحظة؛
 * لا خصم ولا سداد.
 */
fun PurchaseOrderDocument.toPrintDoc(company: String): PrintDoc {
    // Blank dates and notes become null so listOfNotNull drops them. With both blank, the note is
    // an empty string; with both present, they are joined by " • ".
    val expectedDisplay = expectedDate.takeIf { it.isNotBlank() }
    val expectedLine = expectedDisplay?.let { "التسليم المتوقع: $it" }
    val notesLine = notes.takeIf { it.isNotBlank() }
    return PrintDoc(
        type = "أمر شراء",
        number = orderNo,
        date = day(orderDate),
        company = company,
        partyName = supplierName.ifBlank { supplierCode },
        partyNo = supplierCode,
        reference = sourceRequisitionNo,
        notes = listOfNotNull(expectedLine, notesLine).joinToString(" • "),
        lines = lines.map {
            // Every line repeats the order-level expectedDate in its delivery column, which is
            // blank when the order has none.
            it.toLine(
                mapOf(
                    "السعر المتفق" to money(it.unitPrice),
                    "تاريخ التسليم" to expectedDate,
                )
            )
        },
        subtotal = subtotal,
        vat = vatTotal,
        total = total,
    )
}

/**
 * وثيقة طباعة لمرتجع المشتريات: لا خصم ولا دفع. عمود «سبب الإرجاع» لكل
 * صنف يعرض سبب المرتجع المشترك.
 */
fun PurchaseReturnDocument.toPrintDoc(company: String): PrintDoc =
    PrintDoc(
        type = "مرتجع مشتريات",
        number = returnNo,
        date = day(returnDate),
        company = company,
        partyName = supplierName.ifBlank { supplierCode },
        partyNo = supplierCode,
        reference = originalInvoiceNo,
        notes = reason,
        lines = lines.map {
            // Line VAT is recomputed as quantity × price × vatRate, with the rate treated as a
            // fraction. Example: 2 × 50 × 0.15 = 15. The shared reason is copied into every line's
            // extra column.
            PrintLine(
                code = it.productCode,
                name = it.productName,
                unit = it.unit,
                quantity = it.quantity,
                price = it.unitPrice,
                discount = 0.0,
                vat = it.quantity * it.unitPrice * it.vatRate,
                extra = mapOf("سبب الإرجاع" to reason),
            )
        },
        subtotal = subtotal,
        vat = vatTotal,
        total = total,
    )

/** نوع الإذن بالعربي لعنوان مطبوع مستند المخزون. */
fun StockVoucher.printType(): String = when (kind) {
    "Receipt" -> "إذن استلام"
    "Issue" -> "إذن تسليم"
    else -> "تحويل مخزني"
}

/**
 * وثيقة طباعة لإذن المخزون بأعمدة أسطر إضافية (رقم الدفعة/الانتهاء/ملاحظة/
 * الحالة) — لا ضريبة ولا خصم.
 */
fun StockVoucher.toPrintDoc(company: String): PrintDoc =
    PrintDoc(
        type = printType(),
        number = voucherNo,
        date = day(date),
        company = company,
        partyName = if (kind == "Transfer") "$warehouse ← $toWarehouse"
        else partner.ifBlank { warehouse },
        reference = externalRef.ifBlank { sourceDocument },
        notes = listOf(reasonInfo.title, notes).filter { it.isNotBlank() }.joinToString(" • "),
        lines = lines.map { l ->
            PrintLine(
                code = l.productCode,
                name = l.productName,
                unit = l.unit,
                quantity = l.quantity,
                price = l.unitCost,
                total = l.total,
                extra = buildMap {
                    // Lot, expiry and note columns are added only when non-blank, so lines can
                    // differ in which extra keys they carry.
                    if (l.lot.isNotBlank()) put("رقم الدفعة", l.lot)
                    if (l.expiry.isNotBlank()) put("تاريخ الانتهاء", l.expiry)
                    if (l.note.isNotBlank()) put("ملاحظة", l.note)
                    // The status is always present. A received quantity that is non-negative and
                    // below the ordered one prints as short by the difference. Example: qty 10,
                    // received 7 gives short money(3). A negative value, or one that equals or
                    // exceeds the quantity, prints as intact.
                    val received = l.receivedQuantity
                    put(
                        "الحالة",
                        if (received >= 0.0 && received < l.quantity)
                            "ناقص ${money(l.quantity - received)}"
                        else "سليم"
                    )
                },
            )
        },
        subtotal = total,
        total = total,
    )

/**
 * زرّ طباعة: يُستدعى `build` عند الضغط باسم المنشأة لإنشاء الوثيقة، ثم تُحقن
 * هوية الشركة وتُطبع بقالب `type` (الحراري إن طُلب)، ويُعرض الناتج في Toast.
 */
@Composable
fun TemplatePrintButton(
    snapshot: NativeErpSnapshot?,
    type: String,
    thermal: Boolean = false,
    build: (String) -> PrintDoc,
) {
    // ctx and company are read during composition and captured by the click lambda. A blank
    // company name is replaced by a fixed fallback before build is called.
    val ctx = LocalContext.current
    val company = LocalCompanyName.current.ifBlank { "PELBEVEX" }
    val scope = rememberCoroutineScope()
    // The busy flag ignores repeated taps while a print is running and swaps the icon for a
    // spinner.
    var busy by remember { mutableStateOf(false) }
    IconButton(onClick = {
        if (busy) return@IconButton
        busy = true
        scope.launch {
            // msg is whatever printDocument returns on success, or an error text. Both paths end
            // in the same Toast.
            val msg = try {
                val template = templateFor(snapshot, type, thermal)
                // هوية الشركة الكاملة (عنوان/تليفون/ضريبي/سجل/حسابات) تُحقن في
                // الوثيقة لتعبئة رأس المطبوع.
                build(company).withBrand(companyBrand(snapshot))
                    .let { printDocument(ctx, template, it) }
            } catch (t: Throwable) {
                // Any Throwable from template lookup, build or printing is turned into its
                // message, with a fixed Arabic fallback when the message is null.
                t.message ?: "تعذّرت الطباعة."
            }
            // The flag is cleared before the Toast on both success and failure, so the button
            // becomes usable again.
            busy = false
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }) {
        // The 18 dp spinner stands in for the print icon while busy is true.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        else Icon(Icons.Default.Print, contentDescription = "طباعة")
    }
}

/**
 * وثيقة طباعة للسند: الجهة وكودها، رقم القيد مرجعًا، الوصف، والمبلغ رقمًا
 * وكتابةً؛ بلا جدول أسطر. `type` عنوان السند.
 */
fun voucherPrintDoc(v: VoucherView, type: String, company: String): PrintDoc =
    PrintDoc(
        type = type,
        number = v.voucherNo,
        date = day(v.voucherDate),
        company = company,
        partyName = v.counterpartName.ifBlank { v.counterpartCode },
        partyNo = v.counterpartCode,
        reference = v.entryNo,
        subtotal = v.amount,
        total = v.amount,
        amountWords = amountInWords(v.amount),
        memo = v.description,
    )

// ── ألفاظ الأعداد لكتابة المبلغ بالعربية ──
private val Ones = listOf(
    "", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة",
    "عشرة", "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر",
    "ستة عشر", "سبعة عشر", "ثمانية عشر", "تسعة عشر"
)
/**
 * Indexes 0 and 1 are empty because 0–19 are spelled through Ones. Only r / 10 values of 2–9 reach
 * this list.
 */
private val Tens = listOf(
    "", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"
)
/**
 * Index 0 is empty, and below1000 only reads this list when n / 100 > 0.
 */
private val Hundreds = listOf(
    "", "مائة", "مئتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة",
    "ثمانمائة", "تسعمائة"
)

/**
 * Spells 0–999 by joining the hundreds word and the remainder with " و". Example: 345 gives
 * "ثلاثمائة وخمسة وأربعون", with units before tens. Zero returns an empty string.
 */
private fun below1000(n: Int): String {
    // Hundreds and remainder are collected separately, so exact hundreds such as 300 produce a
    // single word with no trailing conjunction.
    val parts = mutableListOf<String>()
    if (n / 100 > 0) parts += Hundreds[n / 100]
    val r = n % 100
    if (r != 0) {
        parts +=
            if (r < 20) Ones[r]
            else if (r % 10 == 0) Tens[r / 10]
            else "${Ones[r % 10]} و${Tens[r / 10]}"
    }
    return parts.joinToString(" و")
}

/** صيغة المجموعة بحسب العدد (1 / 2 / 3-10 / 11+). */
private fun scale(n: Int, one: String, two: String, few: String, many: String): String = when {
    // For one and two, the scale word alone carries the count, so no number word is spelled before
    // it.
    n == 1 -> one
    n == 2 -> two
    // Example: 5 with thousands gives "خمسة آلاف"; 13 gives "ثلاثة عشر ألف", using the many form.
    n in 3..10 -> "${below1000(n)} $few"
    else -> "${below1000(n)} $many"
}

/** المبلغ كتابةً بالعربية (ريال + هللة) بصيغة «فقط ... لا غير». */
fun amountInWords(amount: Double): String {
    // Rounding |amount| × 100 to a whole count of halalas avoids fractional drift, for example
    // 2500.75 becomes 250075. The sign is dropped, so negative amounts are spelled like positive
    // ones.
    val cents = Math.round(kotlin.math.abs(amount) * 100)
    val riyals = cents / 100
    val dirhams = (cents % 100).toInt()
    // Amounts of one billion or more fall back to the numeric money form, keeping the original
    // sign, because the groups below cover only millions.
    if (riyals > 999_999_999L) return "${money(amount)} ريال"
    // Example: 2500 riyals splits into m = 0, k = 2, r = 500, giving "ألفان" and "خمسمائة".
    val m = (riyals / 1_000_000L).toInt()
    val k = ((riyals / 1_000L) % 1_000L).toInt()
    val r = (riyals % 1_000L).toInt()
    val parts = buildList {
        if (m > 0) add(scale(m, "مليون", "مليونان", "ملايين", "مليون"))
        if (k > 0) add(scale(k, "ألف", "ألفان", "آلاف", "ألف"))
        if (r > 0) add(below1000(r))
    }
    // Groups join with " و". When riyals is 0, every group is skipped and "صفر" is used. Example:
    // 0.50 gives "فقط صفر ريال وخمسون هللة لا غير".
    val words = parts.joinToString(" و").ifBlank { "صفر" }
    // The plural riyal word is used only when the whole amount is 3–10. Example: 2500 keeps the
    // singular.
    val riyalWord = if (riyals in 3..10) "ريالات" else "ريال"
    var s = "فقط $words $riyalWord"
    // The halala part is appended only when non-zero. Example: 2500.75 ends as "ريال وخمسة وسبعون
    // هللة لا غير".
    if (dirhams > 0) s += " و${below1000(dirhams)} هللة"
    return "$s لا غير"
}
