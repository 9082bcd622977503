/*
 * Holds the settings of one printable document template and converts them to and from a JSONObject
 * keyed by PascalCase field names. fromFields fills in defaults for missing keys, and toFields
 * writes every field back. Both directions clamp the font size to 8..28. The free-form designer
 * settings are stored as a separate JSON string under DesignJson. They are read through d and
 * flag, and the companion's standardDefaults builds the stock template library through the private
 * ready helper.
 */
package com.pelbevex.erp.data.model

import java.time.Instant
import org.json.JSONObject

/**
 * Equality and copy come from the data class. Every field is compared, including design and
 * updatedAt.
 */
data class DocumentTemplate(
    val templateNo: String,
    val name: String,
    val documentType: String,
    val paperSize: String,
    val orientation: String,
    val accentHex: String,
    val fontSize: Int,
    val showCompanyLogo: Boolean,
    val showQr: Boolean,
    val showBankAccounts: Boolean,
    val showVatDetails: Boolean,
    val headerNote: String,
    val footerNote: String,
    val columns: List<String>,
    val status: String,
    val isDefault: Boolean,
    val updatedAt: String,
    /** قيم إعدادات المصمّم المتقدّم (DesignJson). */
    val design: Map<String, String> = emptyMap(),
) {
    /** قيمة إعداد التصميم للمفتاح، أو البديل إن كانت مفقودة أو فارغة. */
    fun d(key: String, fallback: String = ""): String =
        design[key]?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * A present value counts as true only if it is exactly "1", so "0", "true" or a blank value
     * all give false rather than the fallback. Only an absent key returns the fallback. For
     * example, with design {"stamp" to "1"}, flag("stamp", false) is true, and flag("terms", true)
     * on that same map is true because the key is missing. This differs from d, which treats a
     * blank value as missing.
     */
    fun flag(key: String, fallback: Boolean): Boolean =
        design[key]?.let { it == "1" } ?: fallback
    /**
     * The font size is clamped on write too, so 40 is stored as 28 and 5 as 8. Columns are written
     * under ColumnsJson in whatever form jsonArrayStrings produces, and fromFields reads them back
     * with parseStringArray. The design map is flattened into a JSON text string, not a nested
     * object. updatedAt is written as held; this method does not re-stamp it.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("TemplateNo", templateNo)
        .put("Name", name)
        .put("DocumentType", documentType)
        .put("PaperSize", paperSize)
        .put("Orientation", orientation)
        .put("AccentHex", accentHex)
        .put("FontSize", fontSize.coerceIn(8, 28))
        .put("ShowCompanyLogo", showCompanyLogo)
        .put("ShowQr", showQr)
        .put("ShowBankAccounts", showBankAccounts)
        .put("ShowVatDetails", showVatDetails)
        .put("HeaderNote", headerNote)
        .put("FooterNote", footerNote)
        .put("ColumnsJson", jsonArrayStrings(columns))
        .put("Status", status)
        .put("IsDefault", isDefault)
        .put("UpdatedAt", updatedAt)
        .put("DesignJson", JSONObject().apply { design.forEach { (key, value) -> put(key, value) } }.toString())

    /**
     * Holds no state. It only provides the JSON factory and the builder for the stock library.
     */
    companion object {
        // Each optX call falls back to its default only when the key is absent, so a present empty
        // string is kept as empty. A missing TemplateNo therefore gives "". A missing UpdatedAt
        // gives the epoch instant's ISO-8601 text, which makes such records sort as the oldest.
        // The font size passes through the same 8..28 clamp as toFields. A parsed column list that
        // comes back empty is replaced by the four default headings. So a template saved with no
        // columns, like the stock receipt or label entries, reloads with those four headings.
        fun fromFields(f: JSONObject): DocumentTemplate = DocumentTemplate(
            templateNo = f.optString("TemplateNo"),
            name = f.optString("Name", "قالب"),
            documentType = f.optString("DocumentType", "فاتورة مبيعات"),
            paperSize = f.optString("PaperSize", "A4"),
            orientation = f.optString("Orientation", "عمودي"),
            accentHex = f.optString("AccentHex", "#2B7A78"),
            fontSize = f.optInt("FontSize", 11).coerceIn(8, 28),
            showCompanyLogo = f.optBoolean("ShowCompanyLogo", true),
            showQr = f.optBoolean("ShowQr", true),
            showBankAccounts = f.optBoolean("ShowBankAccounts", true),
            showVatDetails = f.optBoolean("ShowVatDetails", true),
            headerNote = f.optString("HeaderNote"),
            footerNote = f.optString("FooterNote"),
            columns = parseStringArray(
                f.optString("ColumnsJson")
            ).ifEmpty { listOf("الصنف", "الكمية", "السعر", "الإجمالي") },
            status = f.optString("Status", "نشط"),
            isDefault = f.optBoolean("IsDefault", false),
            updatedAt = f.optString("UpdatedAt", Instant.EPOCH.toString()),
            design = runCatching {
                // A missing DesignJson parses as "{}" and yields an empty map. Malformed text
                // makes the JSONObject constructor throw, and runCatching turns that into an empty
                // map instead of failing the whole record.
                val o = JSONObject(f.optString("DesignJson", "{}"))
                // Every value is read with optString, so numbers, booleans or nested objects in
                // the stored JSON become their text form. This keeps the map's values all strings.
                o.keys().asSequence().associateWith { key -> o.optString(key) }
            }.getOrDefault(emptyMap()),
        )

        /** إعداد قالب جاهز؛ ورق POS والملصقات يُطبع دائماً بخط 10. */
        private fun ready(
            no: String, name: String, type: String, paper: String, accent: String,
            header: String, footer: String, columns: List<String>, isDefault: Boolean,
            design: Map<String, String>,
            qr: Boolean = true, banks: Boolean = false, vat: Boolean = true,
            font: Int = 11,
        ) = DocumentTemplate(
            templateNo = no, name = name, documentType = type, paperSize = paper,
            orientation = "عمودي", accentHex = accent,
            fontSize = if (paper.startsWith("POS") || paper == "Label") 10 else font,
            showCompanyLogo = true, showQr = qr, showBankAccounts = banks,
            showVatDetails = vat, headerNote = header, footerNote = footer,
            columns = columns, status = "نشط", isDefault = isDefault,
            updatedAt = Instant.now().toString(), design = design,
        )

        /** مكتبة القوالب القياسية بالإعدادات الافتراضية. */
        fun standardDefaults(): List<DocumentTemplate> {
            // These column lists are shared by several templates below, so each list appears by
            // reference in more than one instance.
            val salesCols = listOf("اسم الصنف", "الكمية", "الوحدة", "السعر", "الضريبة", "الإجمالي")
            val posCols = listOf("اسم الصنف", "الكمية", "السعر", "الإجمالي")
            val buyCols = listOf("الصنف", "الكمية", "التكلفة", "الضريبة", "الإجمالي")
            // The goods-received template appends one heading with the plus operator, which builds
            // a new list and leaves stockCols unchanged for the delivery and transfer templates.
            val stockCols = listOf("الصنف", "الكود", "الوحدة", "الكمية")
            // Each call stamps every entry with the current Instant through ready. Two calls
            // therefore produce lists that are not equal as data objects. Exactly one entry per
            // documentType has isDefault set to true. The POS receipts and the label templates get
            // font 10 regardless of the font argument, because ready overrides it by paper size.
            // Only the three large-format sales invoices show bank accounts, and QR stays on only
            // for the sales invoices. Vouchers, statements, stock documents and labels also turn
            // VAT details off.
            return listOf(
                ready("TPL-SALES-POS", "إيصال حراري 80mm", "فاتورة مبيعات", "POS80", "#1C1E21",
                    "فاتورة ضريبية مبسطة", "شكراً لتعاملكم معنا", posCols, false,
                    mapOf("layout" to "classic", "table" to "lines")),
                ready("TPL-SALES-POS58", "إيصال حراري 58mm", "فاتورة مبيعات", "POS58", "#1C1E21",
                    "فاتورة ضريبية مبسطة", "شكراً لزيارتكم", listOf("الصنف", "الكمية", "الإجمالي"), false,
                    mapOf("layout" to "minimal", "table" to "lines")),
                ready("TPL-SALES-A4", "فاتورة ضريبية — كلاسيكي", "فاتورة مبيعات", "A4", "#1D5FA8",
                    "فاتورة ضريبية", "", salesCols, true,
                    mapOf("layout" to "classic", "table" to "grid", "english" to "1", "signature" to "1"),
                    banks = true),
                ready("TPL-SALES-MODERN", "فاتورة ضريبية — حديث", "فاتورة مبيعات", "A4", "#0F766E",
                    "فاتورة ضريبية", "نسعد بخدمتكم دائماً", salesCols, false,
                    mapOf("layout" to "band", "table" to "striped", "english" to "1", "words" to "1"),
                    banks = true),
                ready("TPL-SALES-MINIMAL", "فاتورة — بسيط", "فاتورة مبيعات", "A4", "#1C1E21",
                    "فاتورة", "", listOf("الصنف", "الكمية", "السعر", "الإجمالي"), false,
                    mapOf("layout" to "minimal", "table" to "lines")),
                ready("TPL-SALES-BOLD", "فاتورة — فاخر", "فاتورة مبيعات", "A4", "#7C3AED",
                    "فاتورة ضريبية", "", salesCols, false,
                    mapOf("layout" to "side", "table" to "striped", "stamp" to "1", "signature" to "1", "words" to "1"),
                    banks = true),
                ready("TPL-SALES-A5", "فاتورة A5 مختصرة", "فاتورة مبيعات", "A5", "#C2410C",
                    "فاتورة ضريبية", "", posCols, false,
                    mapOf("layout" to "band", "table" to "lines")),
                ready("TPL-QUOTE", "عرض سعر", "عرض سعر", "A4", "#0369A1",
                    "عرض سعر", "العرض ساري لمدة 15 يوماً من تاريخه.", listOf("الصنف", "الوصف", "الكمية", "السعر", "الإجمالي"), true,
                    mapOf("layout" to "band", "table" to "striped", "terms" to "1",
                        "termsText" to "الأسعار شاملة الضريبة • التوريد خلال 7 أيام عمل • الدفع 50% مقدماً",
                        "signature" to "1"),
                    qr = false),
                ready("TPL-SRETURN", "مرتجع مبيعات", "مرتجع مبيعات", "A4", "#B91C1C",
                    "إشعار دائن — مرتجع مبيعات", "", listOf("الصنف", "الكمية", "السعر", "سبب الإرجاع", "الإجمالي"), true,
                    mapOf("layout" to "classic", "table" to "grid", "reference" to "1")),
                ready("TPL-PURCHASE-A4", "فاتورة شراء", "فاتورة شراء", "A4", "#1D5FA8",
                    "فاتورة شراء", "", buyCols, true,
                    mapOf("layout" to "classic", "table" to "grid"),
                    qr = false),
                ready("TPL-PO", "أمر شراء", "أمر شراء", "A4", "#15803D",
                    "أمر شراء", "يرجى التوريد وفق المواصفات والمواعيد المذكورة.", listOf("الصنف", "الوحدة", "الكمية", "السعر المتفق", "الإجمالي"), true,
                    mapOf("layout" to "band", "table" to "striped", "terms" to "1",
                        "termsText" to "التسليم إلى المستودع الرئيسي • تُرفق الفاتورة الضريبية مع الشحنة",
                        "signature" to "1"),
                    qr = false),
                ready("TPL-PRETURN", "مرتجع مشتريات", "مرتجع مشتريات", "A4", "#B45309",
                    "إشعار مدين — مرتجع مشتريات", "", listOf("الصنف", "الكمية", "التكلفة", "سبب الإرجاع", "الإجمالي"), true,
                    mapOf("layout" to "minimal", "table" to "grid", "reference" to "1"),
                    qr = false),
                ready("TPL-RECEIPT", "سند قبض", "سند قبض", "A5", "#15803D",
                    "سند قبض", "", emptyList(), true,
                    mapOf("layout" to "band", "signature" to "1", "words" to "1"),
                    qr = false, vat = false),
                ready("TPL-PAYMENT", "سند صرف", "سند صرف", "A5", "#B91C1C",
                    "سند صرف", "", emptyList(), true,
                    mapOf("layout" to "band", "signature" to "1", "words" to "1"),
                    qr = false, vat = false),
                ready("TPL-STATEMENT", "كشف حساب", "كشف حساب", "A4", "#1D5FA8",
                    "كشف حساب", "يرجى مراجعة الكشف وإبلاغنا بأي ملاحظة خلال 7 أيام.", listOf("التاريخ", "المستند", "البيان", "مدين", "دائن", "الرصيد"), true,
                    mapOf("layout" to "classic", "table" to "striped"),
                    qr = false, vat = false),
                ready("TPL-DELIVERY", "إذن تسليم", "إذن تسليم", "A4", "#0F766E",
                    "إذن تسليم بضاعة", "", stockCols, true,
                    mapOf("layout" to "classic", "table" to "grid", "signature" to "1", "reference" to "1"),
                    qr = false, vat = false),
                ready("TPL-GRN", "إذن استلام مخزني", "إذن استلام", "A4", "#15803D",
                    "إذن استلام مخزني", "", stockCols + "الحالة", true,
                    mapOf("layout" to "minimal", "table" to "grid", "signature" to "1"),
                    qr = false, vat = false),
                ready("TPL-TRANSFER", "تحويل مخزني", "تحويل مخزني", "A4", "#6D28D9",
                    "إذن تحويل بين المستودعات", "", stockCols, true,
                    mapOf("layout" to "band", "table" to "lines", "signature" to "1"),
                    qr = false, vat = false),
                ready("TPL-LABEL", "ملصق باركود 50×30", "ملصق باركود", "Label", "#1C1E21",
                    "", "", emptyList(), true, mapOf("layout" to "minimal"), qr = false, vat = false),
                ready("TPL-SHELF", "ملصق سعر الرف", "ملصق باركود", "Label", "#C2410C",
                    "عرض خاص", "", emptyList(), false, mapOf("layout" to "band"), qr = false, vat = false),
            )
        }
    }
}
