/*
 * Holds fixed catalogues of document types and paper sizes, plus sample figures used to fill
 * template previews. Each document entry is built positionally from an Arabic and an English
 * title, a DocKind, an icon, an ARGB colour as a Long, two party labels, a paper key that matches
 * a Papers entry, and two lists of column headings. docInfo and paperInfo look entries up by key
 * and fall back to the first entry instead of failing. paperMm builds on paperInfo to give a
 * template's page size in millimetres. hexColor and money turn user text and numbers into a colour
 * and a display string.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Label
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PostAdd
import androidx.compose.material.icons.filled.RemoveShoppingCart
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.RequestQuote
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.ui.graphics.Color
import com.pelbevex.erp.data.model.DocumentTemplate
import java.util.Locale

// Document and paper catalogues, the sample figures and colours used for template previews,
// and helpers that look up a document type or paper size and format amounts and colours.

// ── The document types and their fields ───────────────────────────────
val DocInfos = listOf(
    DocInfo("فاتورة مبيعات", "Tax Invoice", DocKind.Items, Icons.AutoMirrored.Filled.ReceiptLong,
        0xFF1D5FA8L, "العميل", "Customer", "A4",
        listOf("اسم الصنف", "الكمية", "الوحدة", "السعر", "الضريبة", "الإجمالي"),
        listOf("الكود", "الوصف", "الخصم", "السعر قبل الضريبة", "السعر شامل الضريبة")),
    DocInfo("عرض سعر", "Quotation", DocKind.Items, Icons.Default.RequestQuote,
        0xFF0369A1L, "العميل", "Customer", "A4",
        listOf("الصنف", "الوصف", "الكمية", "السعر", "الإجمالي"),
        listOf("الكود", "الوحدة", "الخصم", "الضريبة", "مدة التوريد")),
    DocInfo("مرتجع مبيعات", "Credit Note", DocKind.Items, Icons.Default.Replay,
        0xFFB91C1CL, "العميل", "Customer", "A4",
        listOf("الصنف", "الكمية", "السعر", "سبب الإرجاع", "الإجمالي"),
        listOf("الكود", "الوحدة", "الضريبة")),
    DocInfo("فاتورة شراء", "Purchase Invoice", DocKind.Items, Icons.Default.ShoppingCart,
        0xFF1D5FA8L, "المورد", "Supplier", "A4",
        listOf("الصنف", "الكمية", "التكلفة", "الضريبة", "الإجمالي"),
        listOf("الكود", "الوحدة", "الخصم", "رقم الدفعة", "تاريخ الانتهاء")),
    DocInfo("أمر شراء", "Purchase Order", DocKind.Items, Icons.Default.PostAdd,
        0xFF15803DL, "المورد", "Supplier", "A4",
        listOf("الصنف", "الوحدة", "الكمية", "السعر المتفق", "الإجمالي"),
        listOf("الكود", "الوصف", "تاريخ التسليم", "الضريبة")),
    DocInfo("مرتجع مشتريات", "Debit Note", DocKind.Items, Icons.Default.RemoveShoppingCart,
        0xFFB45309L, "المورد", "Supplier", "A4",
        listOf("الصنف", "الكمية", "التكلفة", "سبب الإرجاع", "الإجمالي"),
        listOf("الكود", "الوحدة", "الضريبة")),
    DocInfo("سند قبض", "Receipt Voucher", DocKind.Voucher, Icons.Default.Payments,
        0xFF15803DL, "استلمنا من", "Received from", "A5", emptyList(), emptyList()),
    DocInfo("سند صرف", "Payment Voucher", DocKind.Voucher, Icons.Default.AccountBalanceWallet,
        0xFFB91C1CL, "صرفنا إلى", "Paid to", "A5", emptyList(), emptyList()),
    DocInfo("كشف حساب", "Statement of Account", DocKind.Statement, Icons.Default.Summarize,
        0xFF1D5FA8L, "الحساب", "Account", "A4",
        listOf("التاريخ", "المستند", "البيان", "مدين", "دائن", "الرصيد"),
        listOf("المرجع", "العملة")),
    DocInfo("إذن تسليم", "Delivery Note", DocKind.Stock, Icons.Default.LocalShipping,
        0xFF0F766EL, "المستلم", "Deliver to", "A4",
        listOf("الصنف", "الكود", "الوحدة", "الكمية"),
        listOf("الوصف", "رقم الدفعة", "ملاحظة")),
    DocInfo("إذن استلام", "Goods Received Note", DocKind.Stock, Icons.Default.MoveToInbox,
        0xFF15803DL, "المورد", "Supplier", "A4",
        listOf("الصنف", "الكود", "الوحدة", "الكمية", "الحالة"),
        listOf("رقم الدفعة", "تاريخ الانتهاء", "ملاحظة")),
    DocInfo("تحويل مخزني", "Stock Transfer", DocKind.Stock, Icons.Default.SwapHoriz,
        0xFF6D28D9L, "من مستودع", "From", "A4",
        listOf("الصنف", "الكود", "الوحدة", "الكمية"),
        listOf("رقم الدفعة", "ملاحظة")),
    DocInfo("ملصق باركود", "Barcode Label", DocKind.Label, Icons.AutoMirrored.Filled.Label,
        0xFF1C1E21L, "", "", "Label", emptyList(), emptyList())
)

/**
 * Linear search over the catalogue by type. An unknown or empty type returns the first entry, the
 * sales invoice, so callers never receive null.
 */
fun docInfo(type: String): DocInfo =
    DocInfos.firstOrNull { it.type == type } ?: DocInfos.first()

// ── الأوراق ────────────────────────────────────────────────────────────
val Papers = listOf(
    PaperInfo("A4", "A4", 210f, 297f, false),
    PaperInfo("A5", "A5", 148f, 210f, false),
    PaperInfo("POS80", "حراري 80mm", 80f, null, true),
    PaperInfo("POS58", "حراري 58mm", 58f, null, true),
    PaperInfo("Label", "ملصق 50×30", 50f, 30f, false)
)

/**
 * Keys are matched exactly and are case-sensitive. A missing key falls back to A4.
 */
fun paperInfo(key: String): PaperInfo =
    Papers.firstOrNull { it.key == key } ?: Papers.first()

/** مقاس الورقة بالملليمتر مع مراعاة الاتجاه. */
fun DocumentTemplate.paperMm(): Pair<Float, Float?> {
    // An unrecognised paperSize resolves to A4 through paperInfo, so a page size is always
    // returned.
    val p = paperInfo(paperSize)
    // Thermal rolls have a null height because their length is open-ended, so the second value can
    // be null.
    val h = p.heightMm
    // Only sheets with a known height are swapped for the "أفقي" orientation; thermal rolls and
    // the label keep their axes. For example, A4 landscape gives 297 to 210, POS80 stays 80 to
    // null, and Label stays 50 to 30.
    return if (orientation == "أفقي" && h != null && !p.thermal && p.key != "Label")
        h to p.widthMm else p.widthMm to h
}

// ── أدوات ──────────────────────────────────────────────────────────────
// Falls back to the given colour when the hex text can't be parsed.
fun hexColor(hex: String, fallback: Color = Color(0xFF1D5FA8)): Color =
    try {
        // Trimming lets text such as " #0369A1 " parse. parseColor accepts #RRGGBB or #AARRGGBB
        // and throws on anything else, which the catch turns into the fallback.
        Color(android.graphics.Color.parseColor(hex.trim()))
    } catch (e: Throwable) {
        fallback
    }

/**
 * Fixed opaque ARGB colours that can only be used inside this file.
 */
private val Ink = Color(0xFF1C1E21)
private val Muted = Color(0xFF65676B)
private val Hair = Color(0xFFDADDE1)

// بيانات عيّنة موحّدة تُعبّأ بها جميع معاينات القوالب.
const val SampleTotal = 230.0
/**
 * SampleSubtotal is the sum of SampleItems and must stay in step with it. SampleVat is 15% of that
 * subtotal, and SampleTotal is subtotal plus VAT: 200 + 30 = 230.
 */
const val SampleSubtotal = 200.0
const val SampleVat = 30.0
/**
 * Each triple is a name, an integer count and a unit price. Checking the sum: 2×40 + 3×20 + 1×12 +
 * 2×24 = 200.
 */
val SampleItems = listOf(
    Triple("قهوة عربية محمصة 500غ", 2, 40.0),
    Triple("شاي أخضر 100 كيس", 3, 20.0),
    Triple("سكر ناعم 2كغ", 1, 12.0),
    Triple("حليب مجفف 900غ", 2, 24.0)
)
/**
 * This wording is fixed text, not computed, so it has to be edited by hand whenever SampleTotal
 * changes.
 */
const val SampleWords = "فقط مئتان وثلاثون ريالاً لا غير"
/**
 * Written already formatted, in the same form money(1500.0) would produce. VoucherWords below must
 * be kept in step with it by hand.
 */
const val VoucherAmount = "1,500.00"
const val VoucherWords = "فقط ألف وخمسمائة ريال لا غير"

/**
 * Fixing Locale.US keeps Latin digits, comma grouping and a dot decimal on any device locale. For
 * example, 1500.0 gives "1,500.00" and 230.0 gives "230.00".
 */
fun money(v: Double): String {
    return java.lang.String.format(Locale.US, "%,.2f", v)
}
