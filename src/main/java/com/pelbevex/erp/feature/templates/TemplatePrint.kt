/*
 * Turns a document template and a PrintDoc into printable output. documentHtml builds a
 * self-contained right-to-left HTML page with inline CSS and data-URI images for the logo and
 * invoice QR. thermalLines builds a flat list of sized text lines for raster receipt printing.
 * printDocument chooses between the two: thermal paper with a non-system default printer gets an
 * ESC/POS bitmap, and anything else goes to the system print dialog as HTML. documentPdf renders
 * the same HTML in an offscreen WebView on the main thread and draws it onto one PDF page, while
 * sampleDoc and templateFor supply preview data and the template for a document type.
 */
package com.pelbevex.erp.feature.templates

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelbevex.erp.R
import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.printers.PrinterEngine
import com.pelbevex.erp.feature.printers.PrinterKind
import com.pelbevex.erp.feature.printers.PrinterStore
import com.pelbevex.erp.feature.supply.BarcodeBitmapFactory
import com.pelbevex.erp.feature.supply.BarcodeSymbology
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File

/* ─────────────────────────────────────────────────────────────────────────────
 *  تصميم القالب — يحوّل الإعدادات إلى HTML حقيقي (طباعة/PDF)
 * ───────────────────────────────────────────────────────────────────────── */

/** مستند عيّنة لمعاينة القالب وطباعته التجريبية. */
fun sampleDoc(t: DocumentTemplate, company: String): PrintDoc {
    // The document kind decides the sample's shape: vouchers get no item lines and a larger flat
    // amount, and statements report their own balance. The party label decides which of the two
    // sample party names is shown.
    val info = docInfo(t.documentType)
    val party = if (info.party == "المورد") "شركة التوريدات الحديثة" else "مؤسسة النخبة التجارية"
    // Each sample item picks its unit, return reason and condition by index from four-entry lists,
    // so SampleItems must hold at most four entries or the lookup throws. VAT is 15% of quantity
    // times price. Codes count from 12, so index 0 gives ITM-0012 and index 3 gives ITM-0015.
    val lines = if (info.kind == DocKind.Voucher) emptyList() else SampleItems.mapIndexed { i, (name, qty, price) ->
        PrintLine(
            "ITM-00${i + 12}",
            name,
            listOf("حبة", "علبة", "كيس", "علبة")[i],
            qty.toDouble(),
            price,
            vat = qty * price * 0.15,
            extra = mapOf(
                "سبب الإرجاع" to listOf("تالف", "خطأ في الطلب", "منتهي", "زائد")[i],
                "الحالة" to listOf("سليم", "سليم", "تالف جزئياً", "سليم")[i],
            ),
        )
    }
    // Totals are fixed values, not summed from the lines: 200 before tax plus 30 VAT gives the 230
    // total used for item documents.
    val subtotal = if (info.kind == DocKind.Voucher) 1500.0 else 200.0
    val vat = if (info.kind == DocKind.Voucher) 0.0 else 30.0
    val total = when (info.kind) {
        DocKind.Voucher -> 1500.0
        DocKind.Statement -> 550.0
        else -> 230.0
    }
    val words = if (info.kind == DocKind.Voucher) "فقط ألف وخمسمائة ريال لا غير" else "فقط مئتان وثلاثون ريالاً لا غير"
    val banks = listOf(
        BankLine("مصرف الراجحي", "SA03 8000 0000 6080 1016 7519"),
        BankLine("البنك الأهلي", "SA44 1000 0000 1234 5678 9012"),
    )
    // There are always four statement rows. Their cells come from the template's columns, or the
    // type's default columns, and sampleCell is always asked for statement cells whatever the
    // document kind.
    val rows = (0 until 4).map { i ->
        t.columns.ifEmpty { info.columns }.map { sampleCell(it, i, DocKind.Statement) }
    }
    // Paid is 250 and remaining is 0, so the rendered totals show the paid line and hide the
    // remaining line.
    return PrintDoc(
        t.documentType,
        "INV-2026-1042",
        "2026-12-06",
        company,
        "الرياض، حي العليا • 0112345678",
        "310123456700003",
        party,
        "300987654300003",
        reference = "INV-2026-0988",
        paymentMethod = "نقداً",
        cashier = "أحمد",
        lines = lines,
        subtotal = subtotal,
        vat = vat,
        total = total,
        paid = 250.0,
        remaining = 0.0,
        amountWords = words,
        memo = "تسديد فاتورة INV-2026-1021",
        qrPayload = "ACME|INV-2026-1042|2026-12-06|230.00|30.00",
        statementRows = rows,
        banks = banks,
    )
}

/** القالب المستخدم لنوع مستند: الافتراضي، ثم الأحدث، ثم القوالب الجاهزة، ثم قالب فارغ. */
fun templateFor(snapshot: NativeErpSnapshot?, type: String, thermal: Boolean = false): DocumentTemplate {
    // Only the snapshot's own templates for this type qualify, and they must not have the stopped
    // status موقوف. When thermal is requested they must also use thermal paper. A null snapshot
    // gives an empty list.
    val own = snapshot?.documentTemplates.orEmpty().filter {
        it.documentType == type && it.status != "موقوف" && (!thermal || paperInfo(it.paperSize).thermal)
    }
    // Precedence: an own template marked default, else the own template with the greatest
    // updatedAt, else a built-in standard template, else a blank one.
    return own.firstOrNull { it.isDefault }
        ?: own.maxByOrNull { it.updatedAt }
        ?: run {
            // Among built-in templates for the type, one whose paper class matches the thermal
            // request is preferred. Any of them is the fallback, so a type with only one paper
            // class still resolves. blankTemplate is reached only when no built-in template exists
            // for the type.
            val standard = DocumentTemplate.standardDefaults().filter { it.documentType == type }
            val match = if (thermal) {
                standard.firstOrNull { paperInfo(it.paperSize).thermal }
            } else {
                standard.firstOrNull { !paperInfo(it.paperSize).thermal }
            }
            match ?: standard.firstOrNull()
        }
        ?: blankTemplate("TPL-READY", type, thermal)
}

/**
 * Escapes the four HTML-significant characters. & is replaced first so the entities produced by
 * the later replacements are not escaped again.
 */
private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;")
    .replace(">", "&gt;").replace("\"", "&quot;")

/** صورة → data:URI بصيغة PNG. */
private fun pngUri(bmp: Bitmap): String = ByteArrayOutputStream().use {
    // Encodes as PNG and then base64 without line breaks, so the result fits inside a single src
    // attribute.
    bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
    "data:image/png;base64," + Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
}

/** QR الفاتورة بصيغة data:URI. */
private fun qrUri(payload: String): String = runCatching {
    // Renders a 360×360 QR bitmap. Any rendering failure yields an empty string, and callers treat
    // that as no QR.
    pngUri(BarcodeBitmapFactory.render(payload, BarcodeSymbology.QR, 360, 360))
}.getOrDefault("")

/** شعار الشركة الرسمي بصيغة data:URI. */
private fun logoUri(context: Context): String = runCatching {
    // Any failure while decoding or encoding yields an empty string, and documentHtml then shows
    // the initial-letter tile instead of an image.
    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pelbevex_company_logo)
    pngUri(bitmap)
}.getOrDefault("")

/** قيمة خلية حسب عنوان العمود. */
private fun cell(column: String, l: PrintLine): String {
    // Resolution order: an exact key in the line's extra map wins, then substring tests on the
    // column header, then a loose extra-key match where either string contains the other, else a
    // dash. The order of the tests matters because a header can hold several keywords. A header
    // with both شامل and سعر takes the tax-inclusive branch, and one with both ضريبة and إجمالي
    // shows the VAT, not the total.
    l.extra[column]?.let { return it }
    // The tax-inclusive unit price is (quantity × price − discount + vat) / quantity, and zero
    // quantity gives 0 instead of dividing. Example: quantity 2, price 10, discount 0, vat 3 gives
    // (20 + 3) / 2 = 11.5. The quantity branch drops a trailing .00 so whole quantities print
    // without decimals.
    return when {
        "صنف" in column -> l.name.ifBlank { l.code }
        "كود" in column || "رمز" in column -> l.code
        "وصف" in column -> l.extra["الوصف"] ?: ""
        "وحدة" in column -> l.unit.ifBlank { "—" }
        "كمية" in column -> money(l.quantity).removeSuffix(".00")
        "شامل" in column -> money(if (l.quantity != 0.0) (l.quantity * l.price - l.discount + l.vat) / l.quantity else 0.0)
        "ضريبة" in column -> money(l.vat)
        "خصم" in column -> money(l.discount)
        "سعر" in column || "تكلفة" in column -> money(l.price)
        "إجمالي" in column -> money(l.total)
        else -> l.extra.entries.firstOrNull { it.key.contains(column) || column.contains(it.key) }?.value ?: "—"
    }
}

/** يبني HTML كاملاً من القالب + المستند (RTL). */
fun documentHtml(context: Context?, t: DocumentTemplate, doc: PrintDoc): String {
    // Template settings are resolved once up front. The accent falls back to a fixed blue, and an
    // empty column list falls back to the type's default columns. The page margin is 3 mm on
    // thermal paper, or 8, 12 or 18 mm for compact, normal and wide.
    val info = docInfo(t.documentType)
    val accent = t.accentHex.trim().ifBlank { "#1D5FA8" }
    val paper = t.paperMm()
    val thermal = paperInfo(t.paperSize).thermal
    val en = t.flag("english", false)
    val title = esc(t.headerNote.ifBlank { info.type })
    val company = esc(doc.company.ifBlank { "ACME" })
    val layout = t.d("layout", "classic")
    val tableStyle = t.d("table", "grid")
    val cols = t.columns.ifEmpty { info.columns }
    val margin = if (thermal) 3 else when (t.d("margin", "normal")) {
        "compact" -> 8; "wide" -> 18; else -> 12
    }
    // Logo source order: none when the template turns logos off, else the document's own base64
    // PNG, else the bundled resource when a Context is available. An empty result is turned into a
    // one-letter tile further down.
    val logo = when {
        !t.showCompanyLogo -> ""
        doc.logo.isNotBlank() -> "data:image/png;base64,${doc.logo}"
        context != null -> logoUri(context)
        else -> ""
    }
    // The QR appears only for item documents that have a non-blank payload and the template's QR
    // switch on. An encoding failure leaves it empty and the image is skipped.
    val qr = if (t.showQr && info.kind == DocKind.Items && doc.qrPayload.isNotBlank())
        qrUri(doc.qrPayload) else ""

    // A null paper height becomes size auto in @page, so the page length follows the content.
    // Appending 10 or 12 to the accent gives an eight-digit hex colour with low alpha, so the
    // accent has to be a six-digit #RRGGBB value.
    val pageH = paper.second
    val css = """
        @page { size: ${paper.first.toInt()}mm ${pageH?.let { "${it.toInt()}mm" } ?: "auto"}; margin: ${margin}mm; }
        * { box-sizing: border-box; } body { font-family: Tahoma, Arial, sans-serif; color: #1C1E21; font-size: ${t.fontSize}pt; margin: 0; position: relative; }
        .muted { color: #65676B; font-size: .85em; } .acc { color: $accent; } .grow { flex: 1; }
        .head { display: flex; align-items: center; gap: 12px; padding-bottom: 8px; border-bottom: 3px solid $accent; margin-bottom: 12px; }
        .band { background: $accent; color: #fff; border-radius: 8px; padding: 14px; border: 0; } .band .muted { color: #ffffffcc; } .band h1 { color: #fff; }
        .minimal { flex-direction: column; text-align: center; border-bottom: 0; } .minimal h1 { color: #1C1E21; }
        .side { border-bottom: 0; border-right: 8px solid $accent; padding-right: 12px; }
        .logo { width: 52px; height: 52px; border-radius: 10px; object-fit: contain; background: #fff; }
        .tile { width: 48px; height: 48px; border-radius: 10px; background: $accent; color: #fff; display: flex; align-items: center; justify-content: center; font-weight: bold; font-size: 20px; }
        h1 { margin: 0; font-size: 1.9em; color: $accent; } .facts { display: flex; gap: 12px; margin-bottom: 12px; }
        .party { flex: 1; background: ${accent}10; border-radius: 6px; padding: 8px; } .fact { display: flex; justify-content: space-between; padding: 2px 0; }
        table { width: 100%; border-collapse: collapse; } th { padding: 6px; font-size: .85em; }
        td { padding: 6px; border-bottom: 1px solid #DADDE1; text-align: center; } td:first-child, th:first-child { text-align: right; }
        .grid th, .striped th { background: $accent; color: #fff; } .grid td, .grid th { border: 1px solid #DADDE1; }
        .lines th { color: $accent; border-bottom: 2px solid $accent; } .striped tr:nth-child(even) td { background: ${accent}10; border: 0; }
        .totals { display: flex; gap: 16px; margin-top: 10px; } .sum { width: 50%; margin-inline-start: auto; } .sum div { display: flex; justify-content: space-between; padding: 3px 0; }
        .total { background: $accent; color: #fff; padding: 6px 8px !important; border-radius: 6px; font-weight: bold; }
        .bottom { display: flex; align-items: flex-end; gap: 16px; margin-top: 18px; } .qr { width: 110px; height: 110px; image-rendering: pixelated; }
        .sign { border-top: 1px solid #1C1E21; width: 180px; text-align: center; padding-top: 4px; margin-top: 40px; }
        .stamp { width: 96px; height: 96px; border: 3px solid $accent; border-radius: 50%; color: $accent; display: flex; flex-direction: column; align-items: center; justify-content: center; transform: rotate(-14deg); font-weight: bold; opacity: .8; }
        .foot { margin-top: 18px; border-top: 1px solid #DADDE1; padding-top: 6px; display: flex; justify-content: space-between; }
        .amount { border: 2px solid $accent; border-radius: 8px; padding: 8px 16px; text-align: center; } .line { padding: 8px 0; border-bottom: 1px solid #DADDE1; }
        .bank { background: #F0F2F5; border-radius: 6px; padding: 8px; } .wm { position: fixed; top: 40%; left: 0; right: 0; text-align: center; font-size: 90px; font-weight: 900; color: ${accent}12; transform: rotate(-30deg); z-index: -1; }
        .t { text-align: center; } .dash { border-top: 1px dashed #9AA0A6; margin: 6px 0; } .thermal td, .thermal th { border: 0; padding: 3px 0; } .thermal td:not(:first-child), .thermal th:not(:first-child) { text-align: left; }
    """.trimIndent()

    // Every template string and document field is passed through esc before it is inserted. The
    // dir and lang attributes make the whole page right-to-left.
    val b = StringBuilder("<!doctype html><html dir=\"rtl\" lang=\"ar\"><head><meta charset=\"utf-8\"><style>$css</style></head><body>")
    if (t.flag("watermark", false)) b.append("<div class=\"wm\">${esc(t.d("watermarkText", "نسخة"))}</div>")

    // logo above holds only the image source; this builds the markup. Without an image it falls
    // back to a tile with the company's first character, or A when the company is blank.
    val logoImg = when {
        !t.showCompanyLogo -> ""
        logo.isNotBlank() -> "<img class=\"logo\" src=\"$logo\"/>"
        else -> "<div class=\"tile\">${esc(doc.company.take(1).ifBlank { "A" })}</div>"
    }
    // Phone, tax number and CR number are joined with bullets, and the tax number appears only
    // when VAT details are enabled. The wrapper div is left out when all three are blank.
    val companyTax = listOfNotNull(
        doc.companyPhone.takeIf { it.isNotBlank() }?.let { "هاتف ${esc(it)}" },
        doc.companyTax.takeIf { t.showVatDetails && it.isNotBlank() }?.let { "الرقم الضريبي ${esc(it)}" },
        doc.companyCr.takeIf { it.isNotBlank() }?.let { "س.ت ${esc(it)}" },
    ).joinToString(" • ").let { if (it.isBlank()) "" else "<div class=\"muted\">$it</div>" }

    // The thermal layout is self-contained and returns early, so the header layouts, facts block,
    // bank accounts, stamp and signature below never apply to narrow paper.
    if (thermal) {
        // حراري ضيق: وسط + فواصل شريط
        b.append("<div class=\"t\">$logoImg<div><b>$company</b></div>")
        if (doc.companyAddress.isNotBlank()) b.append("<div class=\"muted\">${esc(doc.companyAddress)}</div>")
        b.append("$companyTax<div style=\"margin-top:6px\"><b>$title</b></div>${if (en) "<div class=\"muted\">${info.english}</div>" else ""}</div><div class=\"dash\"></div>")
        b.append("<div class=\"fact\"><span>الرقم</span><b>${esc(doc.number)}</b></div><div class=\"fact\"><span>التاريخ</span><span>${esc(doc.date)}</span></div>")
        if (doc.cashier.isNotBlank()) b.append("<div class=\"fact\"><span>الكاشير</span><span>${esc(doc.cashier)}</span></div>")
        if (doc.partyName.isNotBlank() && t.flag("customer", true))
            b.append("<div class=\"fact\"><span>${info.party}</span><span>${esc(doc.partyName)}</span></div>")
        // Columns are capped at four in both the header and the rows, so every row lines up with
        // the header on narrow paper.
        b.append("<div class=\"dash\"></div><table class=\"thermal\"><tr>${cols.take(4).joinToString("") { "<th>${esc(it)}</th>" }}</tr>")
        doc.lines.forEach { l -> b.append("<tr>${cols.take(4).joinToString("") { "<td>${esc(cell(it, l))}</td>" }}</tr>") }
        b.append("</table><div class=\"dash\"></div>")
        b.append("<div class=\"fact\"><span>قبل الضريبة</span><span>${money(doc.subtotal)}</span></div>")
        // Discount, paid and remaining appear only when positive, and VAT only when the template
        // shows VAT details. Extra totals print in the map's iteration order.
        if (doc.discount > 0) b.append("<div class=\"fact\"><span>الخصم</span><span>${money(doc.discount)}</span></div>")
        doc.extraTotals.forEach { (k, v) -> b.append("<div class=\"fact\"><span>${esc(k)}</span><span>${money(v)}</span></div>") }
        if (t.showVatDetails) b.append("<div class=\"fact\"><span>الضريبة</span><span>${money(doc.vat)}</span></div>")
        b.append("<div class=\"fact\" style=\"font-size:1.3em\"><b>الإجمالي</b><b>${money(doc.total)}</b></div>")
        if (doc.paid > 0) b.append("<div class=\"fact\"><span>المدفوع</span><span>${money(doc.paid)}</span></div>")
        if (doc.remaining > 0) b.append("<div class=\"fact\"><span>المتبقي</span><span>${money(doc.remaining)}</span></div>")
        if (qr.isNotBlank()) b.append("<div class=\"t\"><img class=\"qr\" style=\"width:160px;height:160px\" src=\"$qr\"/></div>")
        // On thermal paper the terms default to empty text, while the full layout supplies a
        // default returns clause.
        if (t.flag("terms", false)) b.append("<div class=\"t muted\">${esc(t.d("termsText", ""))}</div>")
        if (t.footerNote.isNotBlank()) b.append("<div class=\"t\" style=\"margin-top:6px\"><b>${esc(t.footerNote)}</b></div>")
        return b.append("</body></html>").toString()
    }

    // ── الرأس بالتخطيط المختار ──
    val titleBlock = "<div><h1>$title</h1>${if (en) "<div class=\"muted\">${info.english}</div>" else ""}</div>"
    val companyBlock = "<div class=\"grow\"><b>$company</b>${if (doc.companyAddress.isNotBlank()) "<div class=\"muted\">${esc(doc.companyAddress)}</div>" else ""}$companyTax</div>"
    // band, side and minimal each arrange logo, company and title differently. Any other value,
    // including the default classic, uses the plain head, and there a logoPos of center puts the
    // company block before the logo.
    when (layout) {
        "band" -> b.append("<div class=\"head band\">$logoImg$companyBlock$titleBlock</div>")
        "side" -> b.append("<div class=\"head side\">$titleBlock<div class=\"grow\"></div><div style=\"text-align:left\">$logoImg<div><b>$company</b></div>$companyTax</div></div>")
        "minimal" -> b.append("<div class=\"head minimal\">$logoImg<div class=\"muted\">$company</div>$titleBlock</div>")
        else -> {
            val reverse = t.d("logoPos", "start") == "center"
            val head = if (reverse) "<div class=\"head\">$companyBlock$logoImg" else "<div class=\"head\">$logoImg$companyBlock"
            b.append("$head$titleBlock</div>")
        }
    }

    // ── بيانات الطرف + المستند ──
    b.append("<div class=\"facts\">")
    // The party box is skipped for vouchers, which show the party in their body instead. It is
    // also skipped when the customer flag is off or the name is blank.
    if (t.flag("customer", true) && info.kind != DocKind.Voucher && doc.partyName.isNotBlank()) {
        b.append("<div class=\"party\"><div class=\"acc\"><b>${if (en) "${info.party} / ${info.partyEn}" else info.party}</b></div><b>${esc(doc.partyName)}</b>")
        if (doc.partyTax.isNotBlank()) b.append("<div class=\"muted\">الرقم الضريبي ${esc(doc.partyTax)}</div>")
        if (doc.partyNo.isNotBlank()) b.append("<div class=\"muted\">رقم ${esc(info.party)} ${esc(doc.partyNo)}</div>")
        b.append("</div>")
    }
    b.append("<div class=\"grow\"><div class=\"fact\"><span class=\"muted\">رقم المستند</span><b>${esc(doc.number)}</b></div>")
    b.append("<div class=\"fact\"><span class=\"muted\">التاريخ</span><b>${esc(doc.date)}</b></div>")
    // The reference shows only when the template opts in. The payment method and seller rows are
    // limited to item documents.
    if (t.flag("reference", false) && doc.reference.isNotBlank()) b.append("<div class=\"fact\"><span class=\"muted\">المرجع</span><b>${esc(doc.reference)}</b></div>")
    if (doc.paymentMethod.isNotBlank() && info.kind == DocKind.Items) b.append("<div class=\"fact\"><span class=\"muted\">طريقة الدفع</span><b>${esc(doc.paymentMethod)}</b></div>")
    if (doc.cashier.isNotBlank() && info.kind == DocKind.Items) b.append("<div class=\"fact\"><span class=\"muted\">البائع</span><b>${esc(doc.cashier)}</b></div>")
    b.append("</div></div>")

    // ── الجسم بحسب نوع المستند ──
    when (info.kind) {
        // Voucher rows are label/value pairs, and pairs with blank values are dropped. The words
        // switch defaults to on here. When it is off or the words are blank, the amount line falls
        // back to the formatted total plus the currency suffix.
        DocKind.Voucher -> {
            b.append("<div style=\"display:flex;gap:16px;align-items:center\"><div class=\"grow\">")
            listOf(info.party to doc.partyName, "مبلغ وقدره" to (doc.amountWords.takeIf { it.isNotBlank() && t.flag("words", true) } ?: "${money(doc.total)} ر.س"), "وذلك عن" to doc.memo, "طريقة الدفع" to doc.paymentMethod)
                .filter { it.second.isNullOrBlank().not() }
                .forEach { (k, v) -> b.append("<div class=\"line\"><b>${esc(k)}:</b> ${esc(v)}</div>") }
            b.append("</div><div class=\"amount\"><div class=\"muted\">المبلغ</div><h1>${money(doc.total)}</h1><div class=\"muted\">ريال سعودي</div></div></div>")
        }
        // Statement rows are pre-formatted strings printed as given, while the header uses cols,
        // so each row needs one cell per column for the table to line up.
        DocKind.Statement -> {
            b.append("<table class=\"$tableStyle\"><tr>${cols.joinToString("") { "<th>${esc(it)}</th>" }}</tr>")
            doc.statementRows.forEach { r -> b.append("<tr>${r.joinToString("") { "<td>${esc(it)}</td>" }}</tr>") }
            b.append("</table><div class=\"totals\"><div class=\"sum\"><div class=\"total\"><span>الرصيد المستحق</span><span>${money(doc.total)} ر.س</span></div></div></div>")
        }
        else -> {
            // Other kinds look up each cell per column, but only item documents get the totals
            // block; the rest end at the table.
            b.append("<table class=\"$tableStyle\"><tr>${cols.joinToString("") { "<th>${esc(it)}</th>" }}</tr>")
            doc.lines.forEach { l -> b.append("<tr>${cols.joinToString("") { "<td>${esc(cell(it, l))}</td>" }}</tr>") }
            b.append("</table>")
            if (info.kind == DocKind.Items) {
                b.append("<div class=\"totals\"><div class=\"grow\">")
                // Unlike vouchers, item documents default the words switch to off.
                if (t.flag("words", false) && doc.amountWords.isNotBlank())
                    b.append("<div class=\"muted\">المبلغ كتابةً</div><b>${esc(doc.amountWords)}</b>")
                b.append("</div><div class=\"sum\"><div><span>الإجمالي قبل الضريبة</span><span>${money(doc.subtotal)}</span></div>")
                if (doc.discount > 0) b.append("<div><span>الخصم</span><span>${money(doc.discount)}</span></div>")
                doc.extraTotals.forEach { (k, v) -> b.append("<div><span>${esc(k)}</span><span>${money(v)}</span></div>") }
                if (t.showVatDetails) b.append("<div><span>ضريبة القيمة المضافة</span><span>${money(doc.vat)}</span></div>")
                b.append("<div class=\"total\"><span>الإجمالي المستحق</span><span>${money(doc.total)} ر.س</span></div>")
                if (doc.paid > 0) b.append("<div><span>المدفوع</span><span>${money(doc.paid)}</span></div>")
                if (doc.remaining > 0) b.append("<div><span>المتبقي</span><span>${money(doc.remaining)}</span></div>")
                b.append("</div></div>")
            }
        }
    }

    // The block is entered when either the document has notes or the template enables them.
    // Document notes take priority over notesText, and the inner check drops the block when both
    // are blank.
    if (doc.notes.isNotBlank() || t.flag("notes", false)) {
        val notes = doc.notes.ifBlank { t.d("notesText", "") }
        if (notes.isNotBlank()) b.append("<p><b class=\"acc\">ملاحظات</b><br><span class=\"muted\">${esc(notes)}</span></p>")
    }
    // Terms use the template's text when it is set, otherwise a default seven-day returns clause.
    if (t.flag("terms", false)) b.append("<p><b class=\"acc\">الشروط والأحكام</b><br><span class=\"muted\">${esc(t.d("termsText", "تُرد البضاعة خلال 7 أيام بحالتها الأصلية مع الفاتورة."))}</span></p>")

    // Each bank line shows the bank, an optional holder and the IBAN. The IBAN sits in an ltr span
    // so its characters keep left-to-right order inside the RTL page.
    if (t.showBankAccounts && doc.banks.isNotEmpty()) {
        b.append("<div class=\"bank\"><b class=\"acc\">الحسابات البنكية</b>")
        doc.banks.forEach { b.append("<div class=\"muted\">${esc(it.bank)}${if (it.holder.isNotBlank()) " — ${esc(it.holder)}" else ""} • <span dir=\"ltr\">${esc(it.iban)}</span></div>") }
        b.append("</div>")
    }

    // ── الأسفل: QR + ختم + توقيع ──
    b.append("<div class=\"bottom\">")
    if (qr.isNotBlank()) b.append("<img class=\"qr\" src=\"$qr\"/>")
    b.append("<div class=\"grow\"></div>")
    // Stamp and signature are both opt-in. For vouchers the signature caption changes to the
    // recipient's signature.
    if (t.flag("stamp", false)) b.append("<div class=\"stamp\"><div>معتمد</div><div style=\"font-size:.6em\">APPROVED</div></div>")
    if (t.flag("signature", false)) b.append("<div class=\"sign\">${if (info.kind == DocKind.Voucher) "توقيع المستلم" else "التوقيع والختم"}</div>")
    b.append("</div>")
    // The footer row appears when either the footer text or the page-number flag is set. The page
    // label is fixed text for page 1.
    if (t.footerNote.isNotBlank() || t.flag("pageNo", false)) {
        b.append("<div class=\"foot muted\"><span>${esc(t.footerNote)}</span><span>${if (t.flag("pageNo", false)) "صفحة 1" else ""}</span></div>")
    }
    return b.append("</body></html>").toString()
}

/**
 * Appends one receipt line and records its index in bold or center first. this.size is the list
 * length before the add, which equals the new line's index; it is written as this.size because the
 * size parameter shadows it. Blank text is skipped entirely, so no index is recorded for it and
 * the sets stay aligned with the list.
 */
private fun MutableList<Pair<String, Float>>.line(
    normal: Float,
    bold: MutableSet<Int>,
    center: MutableSet<Int>,
    text: String,
    size: Float = normal,
    strongLine: Boolean = false,
    centered: Boolean = false,
) {
    if (text.isBlank()) return
    if (strongLine) bold.add(this.size)
    if (centered) center.add(this.size)
    add(text to size)
}

/**
 * Builds the receipt as (text, font size) pairs plus index sets of bold and centred lines, the
 * shape PrinterEngine.receiptBitmap takes. Company name and total use the title size, and the
 * document title uses 1.15 times the normal size. Every other line uses the normal size.
 */
private fun thermalLines(
    t: DocumentTemplate,
    doc: PrintDoc,
    title: Float,
    normal: Float,
): Triple<List<Pair<String, Float>>, Set<Int>, Set<Int>> {
    val lines = mutableListOf<Pair<String, Float>>()
    val bold = mutableSetOf<Int>()
    val center = mutableSetOf<Int>()
    // Eighteen repetitions of dash-space make a 36-character separator.
    val rule = "- ".repeat(18)
    lines.line(normal, bold, center, doc.company.ifBlank { "ACME" }, title, true, true)
    lines.line(normal, bold, center, doc.companyAddress, centered = true)
    if (doc.companyPhone.isNotBlank()) lines.line(normal, bold, center, "هاتف ${doc.companyPhone}", centered = true)
    if (t.showVatDetails && doc.companyTax.isNotBlank()) lines.line(normal, bold, center, "الرقم الضريبي ${doc.companyTax}", centered = true)
    if (doc.companyCr.isNotBlank()) lines.line(normal, bold, center, "س.ت ${doc.companyCr}", centered = true)
    lines.line(normal, bold, center, t.headerNote.ifBlank { docInfo(t.documentType).type }, normal * 1.15f, true, true)
    lines.line(normal, bold, center, rule, centered = true)
    lines.line(normal, bold, center, "الرقم: ${doc.number}")
    lines.line(normal, bold, center, "التاريخ: ${doc.date}")
    if (doc.cashier.isNotBlank()) lines.line(normal, bold, center, "الكاشير: ${doc.cashier}")
    if (doc.partyName.isNotBlank() && t.flag("customer", true)) lines.line(normal, bold, center, "${docInfo(t.documentType).party}: ${doc.partyName}")
    lines.line(normal, bold, center, rule, centered = true)
    // Each item is one entry holding two lines joined by a newline: the name, then quantity ×
    // price = total. A blank name falls back to the item code.
    doc.lines.forEach { item ->
        val name = item.name.ifBlank { item.code }
        val quantity = money(item.quantity).removeSuffix(".00")
        lines.line(normal, bold, center, "$name\n$quantity × ${money(item.price)} = ${money(item.total)}")
    }
    lines.line(normal, bold, center, rule, centered = true)
    lines.line(normal, bold, center, "قبل الضريبة: ${money(doc.subtotal)}")
    if (doc.discount > 0) lines.line(normal, bold, center, "الخصم: ${money(doc.discount)}")
    doc.extraTotals.forEach { (label, amount) -> lines.line(normal, bold, center, "$label: ${money(amount)}") }
    if (t.showVatDetails) lines.line(normal, bold, center, "الضريبة: ${money(doc.vat)}")
    // The grand total is bold at the title size but is not centred.
    lines.line(normal, bold, center, "الإجمالي: ${money(doc.total)}", title, true)
    if (doc.paid > 0) lines.line(normal, bold, center, "المدفوع: ${money(doc.paid)}")
    if (doc.remaining > 0) lines.line(normal, bold, center, "المتبقي: ${money(doc.remaining)}")
    if (t.flag("terms", false)) lines.line(normal, bold, center, t.d("termsText", ""), centered = true)
    // A blank footer note is dropped inside line, so no separate check is needed.
    lines.line(normal, bold, center, t.footerNote, centered = true)
    return Triple(lines, bold, center)
}

/**
 * Maps the template to the usage key used to look up the default printer. Label is tested before
 * the thermal check, so label templates always get the barcode-label key.
 */
private fun printerUse(t: DocumentTemplate) = when {
    t.paperSize == "Label" -> "ملصقات الباركود"
    paperInfo(t.paperSize).thermal -> "فواتير البيع"
    else -> "التقارير والمستندات"
}

/** طباعة المستند حسب إعداد القالب: حراري → طابعة عبر ESC/POS · غير ذلك → نافذة طباعة النظام.
 *  يُرجع وصف ما تمت طباعته. */
suspend fun printDocument(context: Context, t: DocumentTemplate, doc: PrintDoc): String {
    // Thermal templates take the raster path only when a default printer exists for that usage and
    // is not the System kind. Otherwise the HTML goes to the system print dialog, which also
    // offers saving as PDF.
    val printer = PrinterStore.defaultFor(context, printerUse(t))
    return if (paperInfo(t.paperSize).thermal && printer != null && printer.kind != PrinterKind.System) {
        // Font sizes follow the printer's dot width. 384 dots or fewer gives title 30 and normal
        // 22. Wider heads, such as 576 dots, get 38 and 26.
        val w = printer.dots
        val (lines, bold, center) = thermalLines(
            t,
            doc,
            title = if (w <= 384) 30f else 38f,
            normal = if (w <= 384) 22f else 26f,
        )
        // The receipt is drawn as one bitmap, converted to ESC/POS and sent. The returned message
        // names the document number and the printer.
        val bitmap = PrinterEngine.receiptBitmap(w, lines, bold, center)
        PrinterEngine.send(context, printer, PrinterEngine.escPos(bitmap))
        "طُبع «${doc.number}» على «${printer.name}»."
    } else {
        PrinterEngine.printHtml(context, "ACME-${doc.number}", documentHtml(context, t, doc))
        "فُتحت نافذة الطباعة — اختر الطابعة أو «حفظ PDF»."
    }
}

/** طباعة تجريبية لقالب بمستند عيّنة مع هوية الشركة. */
suspend fun printTemplateTest(
    context: Context,
    t: DocumentTemplate,
    company: String,
    brand: CompanyBrand? = null,
): String {
    // With a brand, the sample's fixed address and tax number are cleared first. The sample banks
    // are kept only when the brand has none, and then withBrand applies the brand to the document.
    var doc = sampleDoc(t, company)
    if (brand != null) {
        doc = doc.copy(
            companyAddress = "",
            companyTax = "",
            banks = if (brand.banks.isEmpty()) doc.banks else emptyList(),
        )
    }
    doc = doc.withBrand(brand)
    return printDocument(context, t, doc)
}

/** ينشئ ملف PDF للمستند في مجلد الذاكرة المؤقتة. */
suspend fun documentPdf(context: Context, t: DocumentTemplate, doc: PrintDoc): File =
    withContext(Dispatchers.Main.immediate) {
        // Runs on the main thread because a WebView must be created and driven there.
        // Main.immediate avoids a redispatch when the caller is already on it.
        val html = documentHtml(context, t, doc)
        val paper = t.paperMm()
        // 3.78 converts millimetres to pixels at 96 per inch (96 / 25.4). Example: 80 mm gives 302
        // px and 210 mm gives 793 px. Widths below 200 px are raised to 200, and a null height is
        // measured from the content later.
        val targetWidth = (paper.first * 3.78f).toInt().coerceAtLeast(200)
        val targetHeight = paper.second?.let { (it * 3.78f).toInt() }
        val directory = File(context.cacheDir, "invoices").apply { mkdirs() }
        // In the number, characters other than letters, digits, dot, underscore and dash become
        // underscores, and a blank number becomes document. Example: INV/7 becomes INV_7 after the
        // prefix. An existing file with that name is deleted first.
        val safeName = "ACME-" + doc.number.ifBlank { "document" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_") + ".pdf"
        val output = File(directory, safeName)
        if (output.exists()) output.delete()

        suspendCancellableCoroutine<File> { continuation ->
            var completed = false
            // finish acts only once. The completed flag stops a repeated page-finished callback
            // from drawing, destroying or resuming a second time, and the continuation is resumed
            // only while it is still active.
            fun finish(webView: WebView, result: Result<File>) {
                if (completed) return
                completed = true
                runCatching { webView.stopLoading() }
                runCatching { webView.destroy() }
                if (continuation.isActive) continuation.resumeWith(result)
            }

            // JavaScript and wide viewport are off, so the page lays out at the given pixel width.
            // The software layer makes draw render the content onto the PDF canvas.
            val webView = WebView(context).apply {
                settings.defaultTextEncodingName = "utf-8"
                settings.javaScriptEnabled = false
                settings.loadWithOverviewMode = false
                settings.useWideViewPort = false
                setBackgroundColor(Color.WHITE)
                setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String?) {
                        // Drawing is posted so it runs after the page-finished callback returns.
                        // It is skipped if a result was already delivered.
                        view.post {
                            if (completed) return@post
                            // يُرسم المحتوى على صفحة PDF بعرض الورق (وطوله إن كان محدداً) ثم يُكتب إلى الملف.
                            val result = runCatching {
                                // Measuring with an exact width and an unspecified height yields
                                // the full content height. That height becomes the page height
                                // when the paper has none, kept at least 1 pixel so a page can be
                                // created.
                                view.measure(
                                    View.MeasureSpec.makeMeasureSpec(targetWidth, View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                )
                                val pageHeight = targetHeight ?: view.measuredHeight.coerceAtLeast(1)
                                view.layout(0, 0, targetWidth, pageHeight)
                                // The whole document goes onto one page. The PdfDocument is closed
                                // even when drawing or writing throws, and the failure reaches the
                                // caller as the failed Result.
                                val pdf = PdfDocument()
                                try {
                                    val page = pdf.startPage(PdfDocument.PageInfo.Builder(targetWidth, pageHeight, 1).create())
                                    view.draw(page.canvas)
                                    pdf.finishPage(page)
                                    output.outputStream().use { pdf.writeTo(it) }
                                } finally {
                                    pdf.close()
                                }
                                output
                            }
                            finish(view, result)
                        }
                    }
                }
            }
            // On cancellation before completion, the WebView is stopped and destroyed so it does
            // not go on loading.
            continuation.invokeOnCancellation {
                if (!completed) {
                    webView.stopLoading()
                    webView.destroy()
                }
            }
            // Loading starts only after the client and the cancellation handler are in place. The
            // null base URL leaves the page relying on its inline CSS and data-URI images.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

/**
 * A plain template for [type] when the company has none and no built-in one exists: A4 (or 80 mm
 * POS paper when [thermal]), the columns of the document kind, logo, QR and VAT shown.
 */
fun blankTemplate(no: String, type: String, thermal: Boolean): DocumentTemplate = DocumentTemplate(
    templateNo = no, name = type, documentType = type, paperSize = if (thermal) "POS80" else "A4",
    orientation = "عمودي", accentHex = "#1F2937", fontSize = if (thermal) 10 else 11,
    showCompanyLogo = true, showQr = true, showBankAccounts = false, showVatDetails = true,
    headerNote = "", footerNote = "", columns = docInfo(type).columns, status = "نشط", isDefault = false,
    updatedAt = java.time.Instant.now().toString(),
)
