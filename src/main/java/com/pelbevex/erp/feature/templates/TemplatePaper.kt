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

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.R
import com.pelbevex.erp.data.model.DocumentTemplate
import java.util.Locale
import java.util.Random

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

/*
 * Produces sample cell text for document templates by picking a row from fixed four-entry lists by
 * index modulo four and matching keywords in the column name. Statement documents take their own
 * branch of debit, credit and balance values; every other kind gets item-line values derived from
 * quantity and unit price.
 */
/** Sample item lines (name, quantity, unit price), cycled through by row index. */

/**
 * Generates a sample value for a column, row index [i], and document [kind],
 * chosen by matching keywords in the column name.
 */
fun sampleCell(column: String, i: Int, kind: DocKind): String {
    // Row index wraps, so i = 5 uses the second item (1000 × 0.25).
    val (item, qty, price) = SampleItems[i % SampleItems.size]
    // Int times Double gives a Double; for that row, 250.0.
    val lineTotal = qty * price

    // Account-statement document: a party's transaction log with a running balance.
    val deb = listOf(1200.0, 0.0, 850.0, 0.0)[i % 4]
    val cred = listOf(0.0, 1000.0, 0.0, 500.0)[i % 4]
    // Balances follow the debits and credits: 1200, 1200−1000=200, 200+850=1050, 1050−500=550.
    val bal = listOf(1200.0, 200.0, 1050.0, 550.0)[i % 4]
    if (kind == DocKind.Statement) return when {
        column.contains("تاريخ") -> "2026-11-0${i + 2}"
        column.contains("مستند") || column.contains("مرجع") -> listOf("INV-1021","RCV-0310","INV-1034","RCV-0322")[i % 4]
        column.contains("بيان") -> listOf("فاتورة مبيعات","سند قبض","فاتورة مبيعات","سند قبض")[i % 4]
        // Zero amounts show as a dash rather than 0.00.
        column.contains("مدين") -> if (deb != 0.0) money(deb) else "—"
        column.contains("دائن") -> if (cred != 0.0) money(cred) else "—"
        column.contains("رصيد") -> money(bal)
        column.contains("عملة") -> "ر.س"
        else -> "—"
    }

    // The first matching keyword wins, so a column name holding several keywords gets the earlier
    // branch; reordering changes output.
    return when {
        // detailed line columns — item-level sample rows
        column.contains("صنف") -> item
        column.contains("وصف") -> listOf("عبوة محكمة", "أكياس مفردة", "عبوة ورقية", "علبة معدنية")[i % 4]
        column.contains("كود") -> "ITM-00${12 + i}"
        column.contains("وحدة") -> listOf("حبة", "علبة", "كيس", "علبة")[i % 4]
        column.contains("كمية") -> "$qty"
        // Unit price with 15% added, e.g. 0.40 → 0.46.
        column.contains("شامل") -> money(price * 1.15)
        column.contains("قبل") -> money(price)
        // 15% of the line total, e.g. 250.0 → 37.50.
        column.contains("ضريبة") -> money(lineTotal * 0.15)
        column.contains("خصم") -> "0.00"
        column.contains("سعر") || column.contains("تكلفة") -> money(price)
        column.contains("إجمالي") -> money(lineTotal)
        column.contains("سبب") -> listOf("تالف", "خطأ في الطلب", "منتهي", "زائد")[i % 4]
        column.contains("حالة") -> listOf("سليم", "سليم", "تالف جزئياً", "سليم")[i % 4]
        column.contains("دفعة") -> "B-24${i}"
        column.contains("انتهاء") -> "2027-0${i + 3}-01"
        column.contains("تسليم") || column.contains("توريد") -> "7 أيام"
        column.contains("ملاحظة") -> "—"
        else -> "—"
    }
}

/**
 * Runs block once with this Pen as receiver.
 */
private fun Pen.draw(block: Pen.() -> Unit) {
    block()
}

/** Renders a template at paper ratio at [width] dp, scaled proportionally. */
@Composable
fun TemplatePaper(t: DocumentTemplate, company: String, width: Dp, modifier: Modifier = Modifier, selected: String? = null, onPart: ((String) -> Unit)? = null) {
    // The paper size gives a width and an optional height in millimetres; a null height leaves the
    // page height to follow its content.
    val (wMm, hMm) = t.paperMm()
    // One hundredth of the page width; margins are multiples of it.
    val u = width / 100f
    val accent = hexColor(t.accentHex)
    // Converts the font size from points to millimetres (0.3528 mm per point), then into
    // hundredths of the page width. For example, 10 pt on a 210 mm sheet gives 3.528 / 2.1 ≈ 1.68
    // units.
    val base = t.fontSize * 0.3528f / (wMm / 100f)
    // One pen is passed to every layout below, so they all share the same scale and accent colour.
    val pen = Pen(u, base, accent)
    val info = docInfo(t.documentType)
    val thermal = paperInfo(t.paperSize).thermal
    // Content margin: fixed for thermal and label paper, otherwise taken from the template's margin setting.
    val marginMm = if (thermal) 4f else if (t.paperSize == "Label") 4f else when (t.d("margin", "normal")) {
        "compact" -> 5f; "wide" -> 9f; else -> 7f
    }
    // Keeps the paper's proportions. For example, 210 × 297 mm at 300 dp gives a height of about
    // 424 dp.
    val pageBase = modifier.width(width).then(if (hMm != null) Modifier.height(width * (hMm / wMm)) else Modifier)

    // Box children stack in order, so the watermark drawn first sits beneath the Column.
    Box(
        modifier = pageBase.clip(RoundedCornerShape(if (thermal) 2.dp else 3.dp)).background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // Optional watermark drawn behind the page content.
        if (t.flag("watermark", false)) pen.Watermark(t.d("watermarkText", "نسخة"))
        // Margins scale with the page width. For example, the normal 7 on a 300 dp page gives 21
        // dp on each side.
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = u * marginMm, vertical = u * marginMm), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Label documents or label paper use the label layout; otherwise thermal or sheet layout.
            if (info.kind == DocKind.Label || t.paperSize == "Label") LabelPage(t, pen, company)
            else if (thermal) ThermalPage(t, pen, info, company, selected.orEmpty(), onPart) else SheetPage(t, pen, info, company, selected.orEmpty(), onPart)
        }
    }
}

/*
 * Building blocks for drawing a document template as a scaled paper preview. Text is sized from
 * the Pen scale, and selectable part frames highlight themselves and report taps. Company identity
 * lines are read from the composition, with built-in fallbacks when the brand is absent or blank.
 */
// نص بحجم نسبي إلى وحدة القلم Pen.
@Composable
private fun Pen.T(
    text: String,
    size: Float = 1f,
    weight: FontWeight = FontWeight.Normal,
    color: Color = Color(0xFF1C1E21),
    align: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
    lines: Int = Int.MAX_VALUE,
) {
    val density = LocalDensity.current
    // The font size is the product u × base × size, converted to sp through the current density,
    // so text follows the same scale as the rest of the paper; for example, size 1.5 gives one and
    // a half times the base size.
    val fontSize = with(density) { (u * base * size).toSp() }
    // Line height is 1.35 times the scaled font. Text cut off by the line limit ends with an
    // ellipsis, and the default limit of Int.MAX_VALUE means lines are never cut.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        fontWeight = weight,
        textAlign = align,
        lineHeight = fontSize * 1.35f,
        overflow = TextOverflow.Ellipsis,
        maxLines = lines,
    )
}

// إطار جزء قابل للتحديد، يُبرز عند اختياره.
@Composable
private fun PartBox(
    part: String,
    selected: String,
    onPart: ((String) -> Unit)?,
    u: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The highlight applies only when the selected key equals this part exactly.
    val on = selected == part
    val interaction = remember { MutableInteractionSource() }
    // Padding comes last in the modifier chain, so the border, the tint and the tap area all
    // enclose the padded content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (on) {
                    // Border width scales with u but never goes below 1.dp. The background is a
                    // translucent tint of the same blue, with matching rounded corners.
                    Modifier
                        .border(maxOf(1.dp, u * 0.3f), Color(0xFF1D5FA8), RoundedCornerShape(u))
                        .background(Color(0x101D5FA8), RoundedCornerShape(u))
                } else {
                    Modifier
                },
            )
            .then(
                if (onPart != null) {
                    // The lambda is remembered with part and onPart as keys, so the click handler
                    // stays stable across recompositions. A null indication shows no ripple, and a
                    // null onPart leaves the box not clickable.
                    val cb = remember(part, onPart) { { onPart.invoke(part) } }
                    Modifier.clickable(interactionSource = interaction, indication = null, onClick = cb)
                } else {
                    Modifier
                },
            )
            .padding(u * 0.8f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

// ── الهوية الفعلية من سجل الشركة مع قيم احتياطية ────────────────────────
@Composable
private fun brandAddress(): String {
    val b = LocalCompanyBrand.current
    // Only non-blank address and phone values are joined, with a bullet between them; a blank
    // address and phone "X" gives "X". A missing brand, or both values blank, falls back to the
    // placeholder.
    return (b?.let { listOf(it.address, it.phone).filter { v -> v.isNotBlank() }.joinToString(" • ") } ?: "")
        .ifBlank { "الرياض، حي العليا • 0112345678" }
}

@Composable
private fun brandTax(): String {
    val b = LocalCompanyBrand.current
    // The placeholder is used when the brand is missing or its tax number is null or blank. The
    // label prefix is always included.
    return "الرقم الضريبي ${(b?.taxNumber ?: "").ifBlank { "310123456700003" }}"
}

/*
 * Supplies company branding for template paper: bank and IBAN pairs and a logo, both read from the
 * current company brand in composition, with sample accounts and a bundled logo when the brand
 * gives nothing. Logo sizes its panel, corner radius, border and inner padding as fractions of u
 * times sizeU, and decodes the base64 logo once per distinct string.
 */
/** Bank name and IBAN pairs of the company brand; sample accounts when none are set. */
@Composable
private fun brandBanks(): List<Pair<String, String>> =
    (LocalCompanyBrand.current?.banks ?: emptyList()).map { it.bank to it.iban }
        .ifEmpty { listOf("مصرف الراجحي" to "SA03 8000 0000 6080 1016 7519", "البنك الأهلي" to "SA44 1000 0000 1234 5678 9012") }

/** Brand logo in a white panel; the bundled logo is used when none can be shown. */
@Composable
private fun Pen.Logo(company: String, sizeU: Float) {
    // Corner radius is 22% of the side, so with sizeU 10 it is 2.2 u.
    val shape = RoundedCornerShape(u * sizeU * 0.22f)
    Box(
        Modifier.size(u * sizeU).clip(shape).background(Color.White).border(u * 0.12f, Hair, shape),
        contentAlignment = Alignment.Center,
    ) {
        // Render the company-set logo (base64 image); bundled if unset or not decodable.
        val b64 = LocalCompanyBrand.current?.logo.orEmpty()
        // Keyed on the string, so decoding reruns only when the logo changes, not on every
        // recomposition.
        val bmp = remember(b64) {
            if (b64.isBlank()) null
            else runCatching {
                // Malformed base64 throws IllegalArgumentException, which runCatching turns into
                // null so the bundled logo shows.
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not an image, which also falls
                // back.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
        // An 8% inset on each side keeps the image clear of the rounded border.
        val pad = Modifier.fillMaxSize().padding(u * sizeU * 0.08f)
        if (bmp != null) {
            Image(bmp, company, pad, contentScale = ContentScale.Fit)
        } else {
            Image(
                painterResource(R.drawable.pelbevex_company_logo),
                company,
                pad,
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/*
 * Draws one document sheet from a DocumentTemplate as a Compose column. It lays out a header in
 * one of three layouts, a row with the party and the document facts, and a body chosen by document
 * kind. Extras and a footer are then pushed to the bottom of the page. Every section is wrapped in
 * PartBox with a part key, the current selection and onPart, so the same drawing serves as a plain
 * preview or, when onPart is given, as a picker of sections. All sizes scale from pen.u and
 * colours come from pen, while template settings are read through t.flag and t.d with their
 * defaults.
 */
/* ─────────────────── رسم الورقة ─────────────────── */

@Composable
private fun ColumnScope.SheetPage(
    t: DocumentTemplate, pen: Pen, info: DocInfo,
    company: String, selected: String, onPart: ((String) -> Unit)?,
) {
    // اللغة الإنجليزية — تُشغَّل بعلم "english" في التصميم
    val english = t.flag("english", false)
    // A blank or whitespace-only headerNote falls back to the document type, so the header never
    // shows an empty title.
    val headline = t.headerNote.ifBlank { info.type }

    // نمط رأس الورقة من التصميم:
    // classic = كلاسيكي، corporate = شريط لوني، centered = وسطي
    val headerStyle = t.d("layout", "classic")
    // موضع الشعار في الكلاسيكي: start / center
    val logoCentered = t.d("logoPos", "start") == "center"
    // Any layout value other than "centered" or "corporate", unknown ones included, falls through
    // to the classic row in the else branch.
    PartBox("header", selected, onPart, pen.u) {
        when (headerStyle) {
            "centered" -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // In the centred layout the logo sits above the company name, with half a unit of
                // space between them.
                pen.Logo(company, 7f); Spacer(Modifier.height(pen.u * 0.5f))
                pen.T(company, 1.55f, FontWeight.Bold, Ink)
                pen.T(headline, 1.25f, FontWeight.Bold, pen.accent)
                if (english) pen.T(info.english, 0.9f, color = Muted)
                pen.T("السجل التجاري ٤٠٣٠٢٥٤٦٠٤\nالرقم الضريبي ٣٠٠٩٨٧٦٥٤٣٠٠٠٠٣", 0.7f, color = Muted, align = TextAlign.Center)
                Spacer(Modifier.height(pen.u * 0.7f))
                // The double rule uses fixed dp heights (2dp, a 3dp gap, then 1dp), so unlike the
                // rest of the sheet it does not scale with pen.u.
                Box(Modifier.fillMaxWidth().height(2.dp).background(pen.accent))
                Spacer(Modifier.height(3.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(pen.accent))
            }
            "corporate" -> Column(Modifier.fillMaxWidth()) {
                // An 11dp band in the accent colour across the full width marks the corporate
                // layout.
                Box(Modifier.fillMaxWidth().height(11.dp).background(pen.accent))
                Spacer(Modifier.height(pen.u * 0.7f))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    pen.Logo(company, 7f)
                    Spacer(Modifier.width(pen.u * 0.5f))
                    // Weight 1f gives the name column whatever width is left after the logo, the
                    // spacers and the fixed 6-unit headline column.
                    Column(Modifier.weight(1f)) {
                        pen.T(company, 1.7f, FontWeight.Black, Ink, TextAlign.End, Modifier.fillMaxWidth())
                        pen.T("سجل تجاري ٤٠٣٠٢٥٤٦٠٤   ·   رقم ضريبي ٣٠٠٩٨٧٦٥٤٣٠٠٠٠٣", 0.72f, color = Muted, align = TextAlign.End)
                        if (english) pen.T(info.english, 0.85f, color = Muted, align = TextAlign.End)
                    }
                    Spacer(Modifier.width(pen.u * 0.6f))
                    Column(Modifier.width(pen.u * 6f), horizontalAlignment = Alignment.CenterHorizontally) {
                        pen.T(headline, 1.4f, FontWeight.Black, pen.accent)
                        // With the english flag on, the badge shows the English title in upper
                        // case; otherwise it always reads "ORIGINAL".
                        val tag = if (english) info.english.uppercase() else "ORIGINAL"
                        // clip comes before background so the accent fill is rounded, and the
                        // padding is applied inside the filled pill.
                        Row(Modifier.clip(RoundedCornerShape(pen.u * 0.35f)).background(pen.accent).padding(horizontal = pen.u * 0.5f, vertical = pen.u * 0.14f)) {
                            pen.T(tag, 0.72f, FontWeight.Black, Color.White)
                        }
                    }
                }
                Spacer(Modifier.height(pen.u * 0.9f))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Hair))
            }
            else -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The classic header splits the width into two equal-weight halves: the company
                // block with its logo, and the title column.
                Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                    // logoPos is read only by this classic layout. "center" puts the logo between
                    // the company name and the register lines; any other value places it after the
                    // text column.
                    if (logoCentered) {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(pen.u * 0.3f)) {
                            pen.T(company, 1.5f, FontWeight.Bold, Ink, TextAlign.Center)
                            pen.Logo(company, 7f)
                            pen.T("السجل التجاري 4030254604", 0.7f, color = Muted)
                            pen.T("الرقم الضريبي 300987654300003", 0.7f, color = Muted)
                        }
                    } else {
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(pen.u * 0.3f)) {
                            pen.T(company, 1.5f, FontWeight.Bold, Ink, TextAlign.Center)
                            pen.T("السجل التجاري 4030254604", 0.7f, color = Muted)
                            pen.T("الرقم الضريبي 300987654300003", 0.7f, color = Muted)
                        }
                        pen.Logo(company, 7f)
                    }
                }
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // When english is on, the English title is stacked above the headline at the
                    // same size and colour.
                    if (english) pen.T(info.english, 1.18f, FontWeight.Bold, pen.accent)
                    pen.T(headline, 1.18f, FontWeight.Bold, pen.accent)
                }
            }
        }
    }
    Spacer(Modifier.height(pen.u * 1.5f))

    // الطرفان ومعلومات المستند
    PartBox("party", selected, onPart, pen.u) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(pen.u * 2), verticalAlignment = Alignment.Top) {
            // The customer flag defaults to true, but vouchers never get the party box. When the
            // box is hidden, the facts column is the only weighted child and takes the full row.
            if (t.flag("customer", true) && info.kind != DocKind.Voucher) {
                // صندوق الطرف بخلفية فاتحة من لون التمييز
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(pen.u * 1.0f)).background(pen.accent.copy(alpha = 0.06f)).padding(pen.u * 1.8f),
                    verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
                ) {
                    // The label joins the Arabic and English party names with a slash only when
                    // english is on.
                    pen.T(if (english) "${info.party} / ${info.partyEn}" else info.party, 0.8f, FontWeight.Bold, pen.accent)
                    // التحويل المخزني يعرض مسار المستودعين بدل اسم الطرف
                    val stockPath = info.kind == DocKind.Stock && info.type == "تحويل مخزني"
                    pen.T(
                        when {
                            // The stock-transfer case is tested first, so a transfer shows the
                            // warehouse path even before the supplier check is reached.
                            stockPath -> "المستودع الرئيسي ← فرع جدة"
                            info.party == "المورد" -> "شركة التوريدات الحديثة"
                            else -> "مؤسسة النخبة التجارية"
                        },
                        1.05f, FontWeight.Bold,
                    )
                    pen.T(
                        "الرقم الضريبي 300987654300003",
                        0.8f, color = Muted,
                    )
                }
            }
            Column(Modifier.weight(1f).padding(pen.u * 1.0f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Fact labels become bilingual under the english flag; the values stay the same
                // either way.
                pen.Fact(if (english) "رقم المستند / No." else "رقم المستند", "INV-2026-1042")
                pen.Fact(if (english) "التاريخ / Date" else "التاريخ", "2026-12-06")
                // The reference row appears only when the template turns the reference flag on;
                // its default is false.
                if (t.flag("reference", false)) pen.Fact("المرجع", "INV-2026-0988")
                // The payment-method fact is added only for item documents.
                if (info.kind == DocKind.Items) pen.Fact("طريقة الدفع", "نقداً")
            }
        }
    }
    Spacer(Modifier.height(pen.u * 1.5f))

    // جسم المستند
    when (info.kind) {
        // Vouchers replace both the table and the totals with their own body.
        DocKind.Voucher -> pen.VoucherBody(t, info, english, selected, onPart ?: {})
        else -> {
            PartBox("table", selected, onPart, pen.u) { pen.ItemsTable(t, info) }
            // Totals follow the table only for Items and Statement; other non-voucher kinds show
            // the table alone.
            if (info.kind == DocKind.Items || info.kind == DocKind.Statement) {
                Spacer(Modifier.height(pen.u * 1.0f))
                PartBox("totals", selected, onPart, pen.u) { pen.Totals(t, info, english) }
            }
        }
    }

    // This weighted spacer absorbs the leftover page height, which pushes the extras and the
    // footer to the bottom. It is why the function is a ColumnScope extension.
    Spacer(Modifier.weight(1f))

    // الإضافات — دائماً قبل التذييل
    PartBox("extras", selected, onPart, pen.u) { pen.Extras(t, info) }

    // تذييل
    if (t.footerNote.isNotBlank() || t.flag("pageNo", false)) {
        // The footer is drawn when there is a note or page numbering is on. With only pageNo set,
        // the blank note still takes the weighted space, so the page number stays at the far end.
        PartBox("footer", selected, onPart, pen.u) {
            // The separator is a hairline 0.2 units thick in the Hair colour.
            Box(Modifier.fillMaxWidth().height(pen.u * 0.2f).background(Hair))
            Spacer(Modifier.height(pen.u * 1.0f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the note fill the row and keeps the page number at the end.
                pen.T(t.footerNote, 0.8f, color = Muted, modifier = Modifier.weight(1f))
                if (t.flag("pageNo", false)) pen.T("صفحة 1 من 1", 0.75f, color = Muted)
            }
        }
    } else {
        // التذييل غير معروض — مربع لإعادته يظهر حين يمكن اختيار الأجزاء
        if (onPart != null) PartBox("footer", selected, onPart, pen.u) {
            // This faint "+" box in the Hair colour appears only while parts can be selected, so
            // the user can pick the hidden footer and turn it back on.
            pen.T("+ تذييل", 0.75f, color = Hair, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }
    }
}

/*
 * Draws the header block at the top of a template sheet, with one branch for each of the "band",
 * "side" and "minimal" layouts and a fallback for any other layout name. Every size is a multiple
 * of draw.u, so the whole header scales with that unit. Accent colours come from draw.accent. The
 * text helpers T, Logo, brandAddress and brandTax supply the strings and marks. The template flags
 * showCompanyLogo and showVatDetails, plus the english and logoCenter arguments, only add or move
 * pieces inside the chosen layout.
 */
// This file holds one part of the template-paper class: the sheet body that lays out
// the header block for each of the four layouts (band, side, minimal, default).
// Members declared in other parts and used here:
//
// @Composable private fun Pen.T(text: String, size: Float, weight, color, align, modifier, lines)
//     (weight, color, align, modifier and lines have defaults)
// @Composable private fun brandAddress(): String
// @Composable private fun brandTax(): String
// @Composable private fun Pen.Logo(company: String, sizeU: Float)

/**
 * Muted is the secondary text colour for address, tax and English subtitle lines, while Ink is
 * used for main text on white.
 */

/**
 * The layout name must match a case exactly, so any unrecognised or differently cased value falls
 * through to the else branch. Because this extends ColumnScope, the else branch can add its spacer
 * and rule below the row as siblings in the caller's column.
 */
@Composable
private fun ColumnScope.sheetPageContent(
    layout: String,
    draw: Pen,
    template: DocumentTemplate,
    company: String,
    title: String,
    english: Boolean,
    info: DocInfo,
    logoCenter: Boolean,
) {
    when (layout) {
        // Colour band across the top, logo + company on its left, title on its right.
        "band" -> {
            // Clipping comes before background so the accent fill takes the rounded corners.
            // Padding comes after, so the 2.5u inset sits inside the coloured band.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(draw.u * 1.2f))
                    .background(draw.accent)
                    .padding(draw.u * 2.5f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the logo is shown, this layout draws a translucent square holding the
                // company's first character instead of calling Logo. If company is empty or starts
                // with whitespace, take(1) is blank and "A" is shown; for example, " Acme" gives
                // "A".
                if (template.showCompanyLogo) {
                    Box(
                        Modifier.size(draw.u * 9f).clip(RoundedCornerShape(draw.u * 2f))
                            .background(Color.White.copy(alpha = 0.18f)),
                        contentAlignment = Alignment.Center,
                    ) { draw.T(company.take(1).ifBlank { "A" }, 2.2f, FontWeight.Bold, Color.White) }
                    Spacer(Modifier.width(draw.u * 2f))
                }
                // weight(1f) makes the company column absorb the free width, which pushes the
                // title column to the right edge.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    draw.T(company, 1.25f, FontWeight.Bold, Color.White, lines = 1)
                    // The tax line appears here regardless of showVatDetails.
                    draw.T(brandTax(), 0.8f, color = Color.White.copy(alpha = 0.85f))
                }
                Column(horizontalAlignment = Alignment.End) {
                    draw.T(title, 1.9f, FontWeight.Bold, Color.White)
                    if (english) draw.T(info.english, 0.9f, color = Color.White.copy(alpha = 0.85f))
                }
            }
        }

        // Slim vertical accent bar on the left, title next to it, company block on the right.
        "side" -> {
            // IntrinsicSize.Min gives the row the height of its tallest child, so the accent bar's
            // fillMaxHeight stretches exactly to the taller text column.
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(draw.u * 1.6f).fillMaxHeight().background(draw.accent))
                Spacer(Modifier.width(draw.u * 2.5f))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    draw.T(title, 2.6f, FontWeight.ExtraBold, draw.accent)
                    if (english) draw.T(info.english, 1.0f, color = Muted)
                }
                Column(horizontalAlignment = Alignment.End) {
                    if (template.showCompanyLogo) draw.Logo(company, 7f)
                    draw.T(company, 1.05f, FontWeight.Bold, Ink, lines = 1)
                    draw.T(brandAddress(), 0.8f, color = Muted, lines = 1)
                }
            }
        }

        // Centred, airy: company + title centred, a thin accent rule underneath.
        "minimal" -> {
            // Everything is centred horizontally. The optional logo sits above the company name,
            // with a 1.2u gap.
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                if (template.showCompanyLogo) {
                    draw.Logo(company, 7f)
                    Spacer(Modifier.height(draw.u * 1.2f))
                }
                draw.T(company, 1.05f, FontWeight.Medium, Muted)
                draw.T(title, 2.3f, FontWeight.Bold, Ink, align = TextAlign.Center)
                // The English subtitle is uppercased only in this layout.
                if (english) draw.T(info.english.uppercase(), 0.85f, color = Muted)
                Spacer(Modifier.height(draw.u * 1.5f))
                // The rule has a fixed width of 14u and is centred, unlike the full-width rule in
                // the fallback layout.
                Box(Modifier.width(draw.u * 14f).height(draw.u * 0.35f).background(draw.accent))
            }
        }

        // Any other layout: company block + logo on one row, accent rule below.
        else -> {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // logoCenter decides where the logo goes: before the company column, or after it
                // and before the title. At most one of the two logo branches runs.
                if (template.showCompanyLogo && !logoCenter) {
                    draw.Logo(company, 9f)
                    Spacer(Modifier.width(draw.u * 2f))
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    draw.T(company, 1.3f, FontWeight.Bold, lines = 1)
                    draw.T(brandAddress(), 0.8f, color = Muted, lines = 2)
                    // The tax line is shown only when showVatDetails is set.
                    if (template.showVatDetails) draw.T(brandTax(), 0.8f, color = Muted)
                }
                if (template.showCompanyLogo && logoCenter) {
                    draw.Logo(company, 9f)
                    Spacer(Modifier.width(draw.u * 2f))
                }
                Column(horizontalAlignment = Alignment.End) {
                    draw.T(title, 2.0f, FontWeight.Bold, draw.accent)
                    if (english) draw.T(info.english, 0.9f, color = Muted)
                }
            }
            // The spacer and the 0.45u full-width accent rule sit below the whole row, not inside
            // it.
            Spacer(Modifier.height(draw.u * 1.5f))
            Box(Modifier.fillMaxWidth().height(draw.u * 0.45f).background(draw.accent))
        }
    }
}

/*
 * Builds one labelled fact row as a private Pen extension, drawing a muted label and a
 * medium-weight value through T.
 */
/**
 * Used only for fact labels here.
 */

// Label and value side by side; the label takes the remaining width.
@Composable
private fun Pen.Fact(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = u * 0.25f)) {
        // Because the Row fills the full width, this weighted label absorbs all spare space, so
        // the value always sits at the right edge.
        T(label, 0.8f, color = Muted, modifier = Modifier.weight(1f))
        T(value, 0.85f, weight = FontWeight.Medium)
    }
}

/*
 * Renders a sample preview of a document template's items table and fills each cell with demo
 * values. ItemsTable picks columns, widths and a style, then draws a header row and sample rows.
 * Each cell's text comes from sampleCell, which matches keywords in the column name against the
 * row index and document kind. Statements use fixed four-row lists, and other kinds use the six
 * SampleItems rows, so the row count in ItemsTable must stay within those bounds.
 */
/**
 * Each triple holds a name, a quantity and a unit price, and sampleCell reads them by row index.
 */

/**
 * Thin neutral colour for the grid border and the separators under each row.
 */

/** Lays out the header row and the sample item rows of the template's items table. */
@Composable
private fun Pen.ItemsTable(t: DocumentTemplate, info: DocInfo) {
    // Only "lines", "striped" and "grid" change the look; any other value gets the filled accent
    // header with row separators but no border.
    val style = t.d("table", "grid")
    // Columns come from the template, or from info when the template has none, and are capped at
    // eight.
    val cols = (t.columns.ifEmpty { info.columns }).take(8)
    // Description-like columns get a wider share of the row.
    val weights = cols.map { if (it.contains("صنف") || it.contains("بيان") || it.contains("وصف")) 2.6f else 1f }
    // Four statement rows match the four-entry lists in sampleCell, and other kinds show all six
    // items; a larger count would index past those lists.
    val total = if (info.kind == DocKind.Statement) 4 else SampleItems.size

    val headBg = when (style) { "lines" -> Color.Transparent; else -> accent }
    val headFg = if (style == "lines") accent else Color.White
    val border = if (style == "grid") Modifier.border(u * 0.12f, Hair) else Modifier

    Column(Modifier.fillMaxWidth().then(border)) {
        Row(
            Modifier.fillMaxWidth().background(headBg).padding(vertical = u * 1.1f)
        ) {
            cols.forEachIndexed { i, c ->
                T(c, 0.78f, FontWeight.Bold, headFg, if (i == 0) TextAlign.Start else TextAlign.Center,
                    Modifier.weight(weights[i]).padding(horizontal = u * 0.8f), 1)
            }
        }
        // The "lines" style replaces the filled header with an accent bar under it.
        if (style == "lines") Box(Modifier.fillMaxWidth().height(u * 0.35f).background(accent))

        repeat(total) { i ->
            val rowBg = if (style == "striped" && i % 2 == 1) accent.copy(alpha = 0.06f) else Color.Transparent
            Row(
                Modifier.fillMaxWidth().background(rowBg).padding(vertical = u * 1.0f)
            ) {
                cols.forEachIndexed { ci, c ->
                    val v = sampleCell(c, i, info.kind)
                    T(v, 0.8f,
                        align = if (ci == 0) TextAlign.Start else TextAlign.Center,
                        modifier = Modifier.weight(weights[ci]).padding(horizontal = u * 0.8f),
                        lines = 1)
                }
            }
            // Striped rows rely on alternating backgrounds, so only the other styles draw a
            // separator.
            if (style != "striped") Box(Modifier.fillMaxWidth().height(u * 0.12f).background(Hair))
        }
    }
}

/** قيمة تجريبية لكل خلية حسب اسم العمود والصف والنوع. */

/*
 * Renders the totals block of a template paper as a row of two equal-width columns driven by the
 * template's settings and the document kind. The left column holds the amount-in-words lines, and
 * the right column holds either a statement's balances or an invoice-style subtotal, VAT and
 * total. Every amount is a fixed literal passed through money, so the figures never change with
 * real data. The closing row in each branch gets its accent background and white bold text from
 * the surrounding Pen receiver.
 */
// Part of the template paper file. This part holds the totals block of the
// paper layout, laid out in two columns with the amounts and the due line.
// Members used here, declared in other parts of the file:
//   private val Muted: Color
//   fun money(v: Double): String
//   @Composable private fun Pen.T(text: String, size: Float, weight: FontWeight?, color: Color, align: Int, modifier: Modifier, lines: Int)
//   @Composable private fun Pen.Fact(label: String, value: String)

// ─── totals block ───────────────────────────────────────────────────────────

@Composable
private fun Pen.Totals(t: DocumentTemplate, info: DocInfo, english: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Both columns take weight 1f, so each gets half the row even when the left one renders
        // nothing.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The words line appears only when the template's "words" flag is set (default false)
            // and the kind is Items; otherwise this column stays empty but still reserves its
            // half.
            if (t.flag("words", false) && info.kind == DocKind.Items) {
                T("المبلغ كتابةً", 0.75f, color = Muted)
                T("فقط مئتان وثلاثون ريالاً لا غير",
                    0.85f, FontWeight.Medium)
            }
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // The statement literals stay consistent: opening 0 plus debit 2050 minus credit 1500
            // gives the 550 balance shown below.
            if (info.kind == DocKind.Statement) {
                Fact("الرصيد الافتتاحي", money(0.0))
                Fact("إجمالي المدين", money(2050.0))
                Fact("إجمالي الدائن", money(1500.0))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(u))
                        .background(accent).padding(u * 1.2f),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1f pushes the amount to the far end of the accent row.
                    T("الرصيد المستحق", 0.9f, FontWeight.Bold, Color.White,
                        modifier = Modifier.weight(1f))
                    T("${money(550.0)} ر.س", 0.95f, FontWeight.Bold, Color.White)
                }
            } else {
                // With english set, each label carries an English suffix after the Arabic text.
                Fact(
                    if (english) "الإجمالي قبل الضريبة / Subtotal" else "الإجمالي قبل الضريبة",
                    money(200.0),
                )
                // The VAT line follows showVatDetails, and the total below uses the same check so
                // the figures agree.
                if (t.showVatDetails) {
                    Fact(
                        if (english) "ضريبة القيمة المضافة 15% / VAT" else "ضريبة القيمة المضافة 15%",
                        money(30.0),
                    )
                }
                Spacer(Modifier.height(u * 0.6f))
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(u))
                        .background(accent).padding(u * 1.2f),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
                ) {
                    T(
                        if (english) "الإجمالي / Total" else "الإجمالي المستحق",
                        0.9f, FontWeight.Bold, Color.White, modifier = Modifier.weight(1f),
                    )
                    // With VAT shown, 15% of 200 is 30, so 200 plus 30 gives 230; without it the
                    // total stays at the 200 subtotal.
                    T(
                        "${money(if (t.showVatDetails) 230.0 else 200.0)} ر.س",
                        0.95f, FontWeight.Bold, Color.White,
                    )
                }
            }
        }
    }
}

/*
 * Lays out a voucher body as one row: sample payment lines in a flexible leading column and a
 * bordered amount box on the trailing side.
 */
// Voucher details on the leading side, boxed amount on the trailing side.
@Composable
private fun Pen.VoucherBody(t: DocumentTemplate, info: DocInfo, english: Boolean, selected: String, onPart: (String) -> Unit) {
    // The whole body goes to PartBox under the single part key "table", along with the current
    // selection and its callback.
    PartBox("table", selected, onPart, u) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the detail column take all the width left over after the spacer and
            // the amount box, which sizes to its own content.
            Column(Modifier.weight(1f)) {
                // When english is true, info.party and info.partyEn are joined with a slash;
                // otherwise only info.party is shown.
                Line(if (english) "${info.party} / ${info.partyEn}" else info.party, "مؤسسة النخبة التجارية")
                // The words flag is read with true as its second argument; when set, the amount is
                // spelled out, otherwise it is shown as a figure with currency.
                Line("مبلغ وقدره", if (t.flag("words", true)) "فقط ألف وخمسمائة ريال لا غير" else "1,500.00 ر.س")
                Line("وذلك عن", "تسديد فاتورة INV-2026-1021")
                Line("طريقة الدفع", "تحويل بنكي — مصرف الراجحي")
            }
            Spacer(Modifier.width(u * 2f))
            // Clip and border use the same rounded shape, so the border follows the corners;
            // padding comes after them, so it sits inside the border.
            Column(
                Modifier.clip(RoundedCornerShape(u * 1.2f)).border(u * 0.4f, accent, RoundedCornerShape(u * 1.2f))
                    .padding(u * 2.5f, u * 1.6f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                T("المبلغ", 0.75f, color = Muted)
                // The figure is drawn in the accent colour, the same as the box border.
                T("1,500.00", 1.7f, FontWeight.Bold, color = accent)
                T("ريال سعودي", 0.7f, color = Muted)
            }
        }
    }
}

/*
 * Draws one labelled form line in a Pen scope: a bold, fixed-width caption on the left, and a
 * value set above a thin Hair-coloured rule filling the rest of the row. Every size is a multiple
 * of u.
 */
// This file shows part of the template paper file: a composable that draws one labelled
// line, with a caption on the left and a value above a thin rule on the right.
// Members used here but declared elsewhere in the file:
//   Pen.u: Dp
//   private val Hair: Color
//   private fun Pen.T(text: String, size: Float, weight: FontWeight?, color: Color, align: Int, modifier: Modifier?, lines: Int)

// ── Layout primitives ────────────────────────────────────────────────────────
@Composable
private fun Pen.Line(label: String, value: String) {
    // Bottom alignment keeps the caption level with the foot of the value column, where the rule
    // sits.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = u * 0.9f),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The fixed 18u caption width lines up values across stacked lines.
        T(
            "$label:",
            0.85f,
            FontWeight.Bold,
            modifier = Modifier.width(u * 18f),
        )
        // weight(1f) gives the value column all width left after the caption.
        Column(Modifier.weight(1f)) {
            T(value, 0.9f)
            // A 0.15u rule spans the column and is drawn even when value is empty.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(u * 0.15f)
                    .background(Hair),
            )
        }
    }
}

/*
 * Draws the lower part of a template preview: an optional row pairing terms and notes with a
 * bank-accounts box, then an optional bottom row holding a QR code, a stamp and a signature line.
 * Flags and properties of the DocumentTemplate switch each piece on, and the DocInfo kind decides
 * whether the QR shows and which signature caption is used.
 */

// ── Extras: terms/notes · bank accounts · QR · signature · stamp ────────────────────────

@Composable
private fun Pen.Extras(
    t: DocumentTemplate,
    info: DocInfo,
) {
    // Every flag lookup passes false, so a template lacking these keys shows none of the extras.
    val terms = t.flag("terms", false)
    val notes = t.flag("notes", false)
    // Terms and notes share one column, so either flag alone is enough to create it.
    val hasTerms = terms || notes
    val sign = t.flag("signature", false)
    val stamp = t.flag("stamp", false)
    val bankBox = t.showBankAccounts
    val qr = t.showQr

    // With both sides present, each column has weight 1f and they split the width equally; with
    // only one, it fills the row.
    if (hasTerms || bankBox) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(u * 2f),
            verticalAlignment = Alignment.Top) {
            if (hasTerms) Column(Modifier.weight(1f)) {
                if (terms) {
                    T("الشروط والأحكام", .8f, FontWeight.Bold, accent)
                    T(t.d("termsText",
                        "تُرد البضاعة خلال 7 أيام بحالتها الأصلية مع الفاتورة."), .75f, color = Muted)
                }
                if (notes) {
                    T("ملاحظات", .8f, FontWeight.Bold, accent)
                    T(t.d("notesText", "—"), .75f, color = Muted)
                }
            }
            if (bankBox) Column(
                Modifier.weight(1f).clip(RoundedCornerShape(u)).background(Color(0xFFF0F2F5))
                    .padding(u * 1.4f)
            ) {
                T("الحسابات البنكية", .8f, FontWeight.Bold, accent)
                brandBanks().forEach { (bank, iban) ->
                    T("$bank • $iban", .72f, color = Muted, lines = 1)
                }
            }
        }
        // The gap below is added only when the row above was drawn.
        Spacer(Modifier.height(u * 1.5f))
    }

    if (sign || stamp || qr) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom) {
            // The QR appears only for Items documents, so the qr setting is ignored for other
            // kinds.
            if (qr && info.kind == DocKind.Items) {
                FakeQr(size = u * 13f)
                Spacer(Modifier.width(u * 2f))
            }
            // This weighted spacer pushes the stamp and signature to the far end of the row,
            // leaving the QR at the start.
            Spacer(Modifier.weight(1f))
            if (stamp) { Stamp(); Spacer(Modifier.width(u * 3f)) }
            if (sign) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Empty space above the rule leaves room for a handwritten signature.
                Spacer(Modifier.height(u * 5f))
                Box(Modifier.width(u * 24f).height(u * .15f).background(Ink))
                // Voucher documents get their own caption under the line, and every other kind
                // shares the second one.
                T(if (info.kind == DocKind.Voucher) "توقيع المستلم" else "التوقيع والختم",
                    .75f, color = Muted)
            }
        }
    }
}

/*
 * Two private composable decorations for a paper template, written as Pen extensions so they take
 * their accent colour and scale from the calling Pen; only code in this file can call them.
 */
// Round, tilted "approved" stamp drawn in the pen's accent colour.
@Composable
private fun Pen.Stamp() {
    // Size and ring width are both multiples of u, so the stamp scales with the pen; rotate comes
    // before border, so the ring and both labels tilt together.
    Box(
        Modifier.size(u * 14f).rotate(-14f)
            .border(u * 0.5f, accent.copy(alpha = 0.75f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // Both labels use alpha 0.8 while the ring uses 0.75, so the ring looks slightly
            // fainter.
            T("معتمد", size = 1.1f, weight = FontWeight.Bold, color = accent.copy(alpha = 0.8f))
            T("APPROVED", size = 0.55f, color = accent.copy(alpha = 0.8f))
        }
    }
}

// Large, faint, diagonal text across the whole paper.
@Composable
private fun Pen.Watermark(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Alpha 0.06 keeps the text faint behind the content, and one line stops long text from
        // wrapping; rotation turns it around its own centre, so it stays centred.
        T(text, size = 9f, weight = FontWeight.Black,
            color = accent.copy(alpha = 0.06f),
            modifier = Modifier.rotate(-30f), lines = 1)
    }
}

/*
 * Draws decorative QR-style and barcode graphics on a Compose Canvas without any encoding library;
 * both scale to the canvas width and look identical on every render because their patterns are
 * fixed.
 */
/** A deterministic fake QR code (no QR library) — finder patterns wired for a square, scannably-styled look. */
@Composable
fun FakeQr(size: Dp, color: Color = Ink) {
    Canvas(Modifier.size(size)) {
        val n = 21
        val cell = this.size.width / n
        // Pseudo-random matrix, seeded so it renders identically everywhere.
        val rnd = Random(2280L)
        for (y in 0 until n) for (x in 0 until n) {
            // Skips an 8x8 corner block per finder, the 7x7 pattern plus a one-cell blank border;
            // with n = 21, x > 12 starts the right block at column 13.
            val inFinder = (x < 8 && y < 8) || (x > n - 9 && y < 8) || (x < 8 && y > n - 9)
            if (!inFinder && rnd.nextBoolean()) {
                drawRect(color, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
        fun finder(ox: Int, oy: Int) {
            drawRect(color, Offset(ox * cell, oy * cell), Size(7 * cell, 7 * cell))
            // Layering dark 7x7, white 5x5 and dark 3x3 leaves a one-cell dark ring around a solid
            // centre.
            drawRect(Color.White, Offset((ox + 1) * cell, (oy + 1) * cell), Size(5 * cell, 5 * cell))
            drawRect(color, Offset((ox + 2) * cell, (oy + 2) * cell), Size(3 * cell, 3 * cell))
        }
        finder(0, 0)
        finder(n - 7, 0)
        finder(0, n - 7)
    }
}

/** A deterministic fake vertical barcode. */
@Composable
fun FakeBarcode(modifier: Modifier, color: Color = Ink) {
    Canvas(modifier) {
        val widths = listOf(2, 1, 1, 3, 1, 2, 1, 1, 2, 3, 1, 1, 2, 1, 3, 1, 2, 2, 1, 1, 3, 1, 1, 2, 1, 2, 3, 1, 1, 2, 1, 1, 3, 2, 1)
        val total = widths.sum()
        // Even indices are bars and odd ones gaps; one unit is width divided by the widths' sum
        // (57), so the bars always fill the width exactly.
        val unit = this.size.width / total
        var x = 0f
        widths.forEachIndexed { i, w ->
            if (i % 2 == 0) drawRect(color, Offset(x, 0f), Size(w * unit, size.height))
            x += w * unit
        }
    }
}

/*
 * Renders a thermal-receipt preview page from a document template as a vertical stack of header,
 * party, table, totals, extras and footer sections. Each section is wrapped in a PartBox keyed by
 * its section name, and the selected key and the optional onPart callback are passed through
 * unchanged. Dashed perforation strips follow the first three sections. Template switches
 * (showCompanyLogo, showVatDetails, showQr) and string-keyed options read through t.d and t.flag
 * decide which lines appear, while the party and totals blocks show fixed sample values.
 */


@Composable
private fun ColumnScope.ThermalPage(
    t: DocumentTemplate,
    pen: Pen,
    info: DocInfo,
    company: String,
    selected: String,
    onPart: ((String) -> Unit)?,
) {
    // Perforation.
    val tear: @Composable () -> Unit = {
        androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().height(pen.u * 2f)) {
            // Drawing at half the canvas height centres the 2-pixel dashed line (8 on, 6 off) in a
            // strip that is pen.u * 2 tall.
            val y = size.height / 2f
            drawLine(
                Color(0xFF9AA0A6),
                Offset(0f, y),
                Offset(size.width, y),
                2f,
                pathEffect = androidx.compose.ui.graphics.PathEffect
                    .dashPathEffect(floatArrayOf(8f, 6f)),
            )
        }
    }

    PartBox("header", selected, onPart, pen.u) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (t.showCompanyLogo) {
                pen.Logo(company, 12f)
                Spacer(Modifier.height(pen.u * 1.5f))
            }
            pen.T(company, 1.25f, FontWeight.Bold, align = TextAlign.Center)
            pen.T(brandAddress(), 0.85f, color = Muted, align = TextAlign.Center)
            if (t.showVatDetails) pen.T(brandTax(), 0.85f, color = Muted, align = TextAlign.Center)
            Spacer(Modifier.height(pen.u * 1.5f))
            // A blank headerNote falls back to info.type, so the title comes from the document
            // kind unless the template overrides it.
            val title = t.headerNote.ifBlank { info.type }
            // Only the exact value "band" gives the white-on-dark title strip; any other value, or
            // the "classic" default, gives plain centred text.
            if (t.d("layout", "classic") == "band") {
                Box(Modifier.fillMaxWidth().background(Ink).padding(pen.u * 1.2f), contentAlignment = Alignment.Center) {
                    pen.T(title, 1.15f, FontWeight.Bold, color = Color.White)
                }
            } else {
                pen.T(title, 1.2f, FontWeight.Bold, align = TextAlign.Center)
            }
            if (t.flag("english", false)) {
                pen.T(info.english, 0.8f, color = Muted)
            }
        }
    }
    tear()

    PartBox("party", selected, onPart, pen.u) {
        pen.Fact("رقم الفاتورة", "POS-58214")
        pen.Fact("التاريخ", "2026-12-06 22:58")
        pen.Fact("الكاشير", "أحمد")
    }
    tear()

    PartBox("table", selected, onPart, pen.u) {
        // The template's own column list wins, and an empty list falls back to the columns from
        // info.
        val configured = t.columns.ifEmpty { info.columns }
        // A receipt keeps only the first four columns.
        val cols = configured.take(4)
        // A column whose name contains "صنف" gets weight 2.2 and every other column gets 1. With
        // four columns and one such column, it takes 2.2 / 5.2, or about 42%, of the row width.
        val flex = cols.map { if (it.contains("صنف")) 2.2f else 1f }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Header cells are single-line, with the first column start-aligned and the rest
            // end-aligned, matching the alignment used for data cells.
            cols.forEachIndexed { i, c ->
                pen.T(c, 0.8f, FontWeight.Bold, align = if (i == 0) TextAlign.Start else TextAlign.End, modifier = Modifier.weight(flex[i]), lines = 1)
            }
        }
        SampleItems.indices.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = pen.u * 0.6f), verticalAlignment = Alignment.Top) {
                cols.forEachIndexed { i, c ->
                    val value = sampleCell(c, r, info.kind)
                    pen.T(value, 0.85f, align = if (i == 0) TextAlign.Start else TextAlign.End, modifier = Modifier.weight(flex[i]), lines = 2)
                }
            }
        }
    }
    tear()

    PartBox("totals", selected, onPart, pen.u) {
        pen.Fact("قبل الضريبة", money(200.0))
        // The sample figures are consistent: 200 plus 30 VAT gives the 230 total, and 250 paid
        // minus 230 gives 20 change. The total stays 230 even when the VAT line is hidden.
        if (t.showVatDetails) pen.Fact("الضريبة 15%", money(30.0))
        Row(Modifier.fillMaxWidth().padding(top = pen.u * 0.8f), verticalAlignment = Alignment.Top) {
            pen.T("الإجمالي", 1.25f, FontWeight.Bold, modifier = Modifier.weight(1f))
            // With no weight on the amount, it keeps its natural width, and the weighted label
            // pushes it to the far edge.
            pen.T(money(230.0), 1.25f, FontWeight.Bold)
        }
        pen.Fact("المدفوع نقداً", money(250.0))
        pen.Fact("الباقي", money(20.0))
    }

    PartBox("extras", selected, onPart, pen.u) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            if (t.showQr) {
                Spacer(Modifier.height(pen.u * 2f))
                FakeQr(pen.u * 34f)
            }
            if (t.flag("terms", false)) {
                // The terms text appears only when the "terms" flag is set, and it uses the
                // template's "termsText" value or the built-in default.
                val terms = t.d("termsText", "الاستبدال خلال 7 أيام مع الإيصال.")
                pen.T(terms, 0.75f, color = Muted, align = TextAlign.Center)
            }
        }
    }

    PartBox("footer", selected, onPart, pen.u) {
        // When footerNote is blank, an editable preview (non-null onPart) shows a "+ تذييل"
        // placeholder in Hair colour, while a read-only preview shows an empty line.
        pen.T(t.footerNote.ifBlank { if (onPart != null) "+ تذييل" else "" }, 0.9f, FontWeight.Medium, color = if (t.footerNote.isBlank()) Hair else Ink, align = TextAlign.Center, modifier = Modifier.fillMaxWidth())
    }
}

/*
 * Renders a label-style preview page in a centred, full-size column, picking one of two fixed
 * layouts from the template's layout value. The band layout puts the template's header note in an
 * accent-coloured strip, followed by sample product text and a large accent price. The other
 * layout shows the company name only when the logo flag is set, then sample text, a barcode
 * drawing, and a row with a sample code and price.
 */
// ---------------- Label ----------------
@Composable
private fun ColumnScope.LabelPage(t: DocumentTemplate, pen: Pen, company: String) {
    // Only an exact "band" result selects the accent-band layout; any other value falls through to
    // the plain layout.
    val band = t.d("layout", "minimal") == "band"
    // SpaceBetween pins the first and last children to the top and bottom edges and spreads the
    // rest evenly between them.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (band) {
            // accent header band with the template's note
            Box(
                Modifier.fillMaxWidth().background(pen.accent).padding(vertical = pen.u * 1.2f),
                contentAlignment = Alignment.Center,
            ) {
                // A blank header note falls back to fixed sample text, so the band is never left
                // empty.
                pen.T(
                    t.headerNote.ifBlank { "\u0639\u0631\u0636 \u062e\u0627\u0635" },
                    1.1f, FontWeight.Bold, Color.White,
                )
            }
            pen.T(
                "\u0642\u0647\u0648\u0629 \u0639\u0631\u0628\u064a\u0629 \u0645\u062d\u0645\u0635\u0629 500\u063a",
                1.0f, FontWeight.Bold, align = TextAlign.Center, lines = 1,
            )
            // Bottom alignment lines up the large price and the smaller currency text along their
            // lower edge.
            Row(verticalAlignment = Alignment.Bottom) {
                pen.T("40.00", 2.6f, FontWeight.Black, pen.accent)
                pen.T(" \u0631.\u0633", 1.0f, FontWeight.Bold, pen.accent)
            }
        } else {
            // When the logo flag is off, an empty string is still passed, so the slot stays and
            // the spacing between items does not shift.
            pen.T(
                if (t.showCompanyLogo) company else "",
                0.85f, FontWeight.Bold, Muted, TextAlign.Center, lines = 1,
            )
            pen.T(
                "\u0642\u0647\u0648\u0629 \u0639\u0631\u0628\u064a\u0629 \u0645\u062d\u0645\u0635\u0629 500\u063a",
                1.05f, FontWeight.Bold, align = TextAlign.Center, lines = 1,
            )
            // The barcode takes 86% of the page width, and its height scales with pen.u.
            FakeBarcode(Modifier.fillMaxWidth(0.86f).height(pen.u * 26f))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the code all leftover width, pushing the price to the far end
                // of the row.
                pen.T("6281234567890", 0.8f, color = Muted, modifier = Modifier.weight(1f))
                pen.T("40.00 \u0631.\u0633", 1.2f, FontWeight.Bold)
            }
        }
    }
}
