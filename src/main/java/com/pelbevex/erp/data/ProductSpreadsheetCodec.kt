/*
 * Converts product lists to and from XLSX bytes through SpreadsheetFileCodec, using one fixed
 * column layout in `headers` for the template, the export and the import. Import finds the best
 * header row in any sheet and maps aliased column titles onto that layout. It then matches each
 * data row to an existing product by code, or by barcode when the code is blank, and merges the
 * row into that product or a default one. Finally it classifies each merged product as created,
 * updated or unchanged. Only created and updated products are returned, so saving them cannot
 * delete anything.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.SpreadsheetCell
import com.pelbevex.erp.data.model.SpreadsheetSheet
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import java.math.BigDecimal
import java.time.Instant

object ProductSpreadsheetCodec {
    /**
     * MIME type of the XLSX bytes produced by templateBytes and exportBytes.
     */
    const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    /**
     * Column order for template and export, and the key set for importBytes; productValues must
     * list fields in exactly this order, or exported values land under the wrong titles.
     */
    private val headers = listOf(
        "كود الصنف",
        "الاسم العربي",
        "الاسم الإنجليزي",
        "الباركود",
        "الوحدة",
        "القسم الرئيسي",
        "الفئة الفرعية",
        "سعر التكلفة",
        "سعر البيع",
        "سعر الجملة",
        "الرصيد",
        "المورد",
        "الماركة",
        "بلد المنشأ",
        "نوع النشاط",
        "الفرع",
        "نوع الصنف",
        "حد إعادة الطلب",
        "الحد الأعلى",
        "تتبع المخزون",
        "الضريبة مفعلة",
        "السعر شامل الضريبة",
        "نسبة الضريبة",
        "تاريخ الانتهاء",
        "ملاحظات"
    )

    /**
     * Builds a workbook whose product sheet holds only the header row, with its size preset to
     * 2,000 rows, plus a one-column instructions sheet; the product sheet is made active so it
     * opens first.
     */
    fun templateBytes(): ByteArray {
        val product = SpreadsheetSheet(
            name = "الأصناف",
            rowCount = 2_000,
            columnCount = headers.size,
            cells = headers.mapIndexed { index, value -> SpreadsheetCell(0, index, value) }
        )
        val instructions = SpreadsheetSheet(
            name = "تعليمات",
            rowCount = 8,
            columnCount = 1,
            cells = listOf(
                SpreadsheetCell(0, 0, "تعليمات نموذج أصناف PELBEVEX ERP"),
                SpreadsheetCell(1, 0, "لا تغيّر أسماء الأعمدة في الصف الأول."),
                SpreadsheetCell(
                    2,
                    0,
                    "لإضافة صنف جديد: أدخل الاسم العربي أو الإنجليزي. يمكن ترك كود الصنف فارغًا وسيولّد PELBEVEX كودًا تلقائيًا."
                ),
                SpreadsheetCell(
                    3,
                    0,
                    "لتحديث صنف موجود: استخدم نفس كود الصنف. إذا كان الكود فارغًا والباركود يطابق صنفًا موجودًا فسيتم تحديثه."
                ),
                SpreadsheetCell(4, 0, "عند تحديث صنف موجود، الخانة الفارغة لا تمسح القيمة الحالية."),
                SpreadsheetCell(5, 0, "نسبة الضريبة: 0.15 تعني 15%، ويمكن كذلك كتابة 15 أو 15%."),
                SpreadsheetCell(6, 0, "أعمدة نعم/لا تقبل: نعم، لا، true، false، 1، 0."),
                SpreadsheetCell(
                    7,
                    0,
                    "الاستيراد لا يحذف الأصناف السابقة؛ يحفظ الإضافات والتحديثات محليًا دفعة واحدة ثم يزامنها مع بقية نسخ PELBEVEX."
                )
            )
        )
        return SpreadsheetFileCodec.toXlsx(
            SpreadsheetWorkbook(
                workbookNo = "PELBEVEX-PRODUCT-IMPORT-TEMPLATE",
                name = "نموذج استيراد أصناف PELBEVEX",
                status = "نشط",
                updatedAt = Instant.now().toString(),
                activeSheet = product.name,
                sheets = listOf(product, instructions)
            )
        )
    }

    /**
     * Writes the header row at row 0 and product i at row i + 1; blank values get no cell at all,
     * so nullable fields stored as null export as empty cells.
     */
    fun exportBytes(products: List<Product>): ByteArray {
        val values = mutableListOf<SpreadsheetCell>()
        headers.forEachIndexed { column, header -> values.add(SpreadsheetCell(0, column, header)) }
        products.forEachIndexed { index, product ->
            productValues(product).forEachIndexed { column, value ->
                if (value.isNotBlank()) values.add(SpreadsheetCell(index + 1, column, value))
            }
        }
        return SpreadsheetFileCodec.toXlsx(
            SpreadsheetWorkbook(
                workbookNo = "PELBEVEX-PRODUCTS-EXPORT",
                name = "تصدير أصناف PELBEVEX",
                status = "نشط",
                updatedAt = Instant.now().toString(),
                activeSheet = "الأصناف",
                sheets = listOf(
                    SpreadsheetSheet(
                        name = "الأصناف",
                        rowCount = products.size + 1,
                        columnCount = headers.size,
                        cells = values
                    )
                )
            )
        )
    }

    /**
     * Parses the workbook and reads each row by canonical column. Rows are merged into existing
     * products field by field, where a blank cell keeps the existing value or the default. Rows
     * repeating a code collapse to the last one. Only products that differ from their existing
     * match are returned. Throws when no header is recognised or no data row follows it.
     */
    fun importBytes(bytes: ByteArray, existingProducts: List<Product>): ProductSpreadsheetImportResult {
        val workbook = SpreadsheetFileCodec.fromXlsx("PELBEVEX-PRODUCTS-IMPORT", "استيراد الأصناف", bytes)
        val header = locateHeader(workbook)
            ?: error("لم يتم التعرف على أعمدة الأصناف. يمكن استخدام نموذج PELBEVEX أو ملف Excel يحتوي على كود/باركود/اسم الصنف.")

        val sheet = header.sheet
        // Resolves a template header through canonicalHeader to the column found in the file; a
        // column absent from the file reads as an empty string.
        fun value(row: Int, columnHeader: String): String {
            val column = header.columns[columnHeader.canonicalHeader()] ?: return ""
            return sheet.rawAt(row, column).trim()
        }

        // Takes the larger of the declared row count and the last occupied row, so cells past
        // rowCount are still read.
        val maxRow = maxOf(sheet.rowCount, (sheet.cells.maxOfOrNull { it.row } ?: -1) + 1)
        val existingByCode = existingProducts
            .filter { it.code.isNotBlank() }
            .associateBy { it.code.identifierKey() }
        val existingByBarcode = existingProducts
            .filter { it.barcode.isNotBlank() }
            .associateBy { it.barcode.identifierKey() }
        // Seeded with every existing code and extended per row, so generated codes avoid both
        // stored codes and codes already assigned earlier in this file.
        val workingCodes = existingProducts.map { it.code }.toMutableSet()
        val importedByCode = linkedMapOf<String, Product>()
        val warnings = mutableListOf<String>()
        var skipped = 0
        var sourceRows = 0

        for (row in (header.row + 1) until maxRow) {
            // Keyed by the template header names whatever spelling the file used, so the lookups
            // below never miss a key.
            val rawValues = headers.associateWith { value(row, it) }
            // Fully blank rows are neither counted in sourceRows nor reported as skipped.
            if (rawValues.values.all { it.isBlank() }) continue
            sourceRows += 1

            val explicitCode = rawValues.getValue("كود الصنف").cleanIdentifier()
            val barcode = rawValues.getValue("الباركود").cleanIdentifier()
            // An explicit code takes precedence: if it matches no product, the barcode is not
            // consulted and the row becomes a new product.
            val existing = when {
                explicitCode.isNotBlank() -> existingByCode[explicitCode.identifierKey()]
                barcode.isNotBlank() -> existingByBarcode[barcode.identifierKey()]
                else -> null
            }
            // An existing match keeps its stored code and spelling; otherwise the cell code is
            // used, or ITM-nnnn is generated. The code is reserved before the name check, so a
            // skipped row still consumes a generated number.
            val code = existing?.code ?: explicitCode.ifBlank { nextImportCode(workingCodes) }
            workingCodes += code

            val arabicName = rawValues.getValue("الاسم العربي").ifBlank { existing?.arabicName.orEmpty() }
            val englishName = rawValues.getValue("الاسم الإنجليزي").ifBlank { existing?.englishName.orEmpty() }
            if (arabicName.isBlank() && englishName.isBlank()) {
                skipped += 1
                warnings += "الصف ${row + 1}: تم تجاهله لأن اسم الصنف العربي والإنجليزي فارغان."
                continue
            }

            // Copying from the existing product keeps any field that has no column in the layout.
            val base = existing ?: emptyProduct(code)
            val product = base.copy(
                code = code,
                barcode = barcode.ifBlank { existing?.barcode.orEmpty() },
                arabicName = arabicName,
                englishName = englishName,
                unit = rawValues.getValue("الوحدة").valueOrExisting(existing?.unit, "حبة"),
                mainCategory = rawValues.getValue("القسم الرئيسي").valueOrExisting(existing?.mainCategory, "عام"),
                subCategory = rawValues.getValue("الفئة الفرعية")
                    .valueOrExisting(existing?.subCategory, "غير محدد"),
                cost = rawValues.getValue("سعر التكلفة")
                    .numberOrExisting(existing?.cost, fallback = 0.0),
                retailPrice = rawValues.getValue("سعر البيع")
                    .numberOrExisting(existing?.retailPrice, fallback = 0.0),
                wholesalePrice = rawValues.getValue("سعر الجملة")
                    .numberOrExisting(existing?.wholesalePrice, fallback = 0.0),
                quantity = rawValues.getValue("الرصيد")
                    .numberOrExisting(existing?.quantity, fallback = 0.0),
                supplier = rawValues.getValue("المورد").nullableValue(existing?.supplier),
                brand = rawValues.getValue("الماركة").nullableValue(existing?.brand),
                countryOfOrigin = rawValues.getValue("بلد المنشأ")
                    .nullableValue(existing?.countryOfOrigin),
                activityType = rawValues.getValue("نوع النشاط")
                    .valueOrExisting(existing?.activityType, "عام"),
                branch = rawValues.getValue("الفرع").valueOrExisting(existing?.branch, "الفرع الرئيسي"),
                productType = rawValues.getValue("نوع الصنف")
                    .valueOrExisting(existing?.productType, "بيع جاهز"),
                reorderLevel = rawValues.getValue("حد إعادة الطلب")
                    .numberOrExisting(existing?.reorderLevel, fallback = 0.0),
                maximumStock = rawValues.getValue("الحد الأعلى")
                    .numberOrExisting(existing?.maximumStock, fallback = 0.0),
                trackInventory = rawValues.getValue("تتبع المخزون")
                    .booleanOrExisting(existing?.trackInventory, fallback = true),
                taxEnabled = rawValues.getValue("الضريبة مفعلة")
                    .booleanOrExisting(existing?.taxEnabled, fallback = true),
                taxInclusive = rawValues.getValue("السعر شامل الضريبة")
                    .booleanOrExisting(existing?.taxInclusive, fallback = false),
                taxRate = rawValues.getValue("نسبة الضريبة")
                    .taxOrExisting(existing?.taxRate, fallback = 0.15),
                expiryDate = rawValues.getValue("تاريخ الانتهاء").nullableValue(existing?.expiryDate),
                notes = rawValues.getValue("ملاحظات").nullableValue(existing?.notes)
            )

            // Duplicate detection is case-insensitive and ignores numeric formatting, so "A1" and
            // "a1" collide; the later row replaces the product, but the map keeps the first row's
            // position.
            val key = product.code.identifierKey()
            if (key in importedByCode) {
                warnings += "الصف ${row + 1}: تكرر كود ${product.code} داخل الملف؛ تم اعتماد آخر صف."
            }
            importedByCode[key] = product
        }

        // Reached when a header was recognised but every row under it was blank.
        if (sourceRows == 0) {
            throw IllegalArgumentException("تم التعرف على عناوين الأعمدة، لكن لم يتم العثور على أي صف أصناف تحتها. تأكد أن البيانات موجودة في نفس ورقة Excel.")
        }

        var created = 0
        var updated = 0
        var unchanged = 0
        val changedProducts = mutableListOf<Product>()
        // Re-matches by code (by barcode only without a code). A product equal to its match is
        // counted unchanged and left out, so re-importing an untouched export returns no products.
        importedByCode.values.forEach { imported ->
            val previous = existingByCode[imported.code.identifierKey()]
                ?: imported.barcode.takeIf { imported.code.isBlank() && it.isNotBlank() }
                    ?.let { existingByBarcode[it.identifierKey()] }
            when {
                previous == null -> {
                    created += 1
                    changedProducts += imported
                }
                imported == previous -> unchanged += 1
                else -> {
                    updated += 1
                    changedProducts += imported
                }
            }
        }
        // Only the first 20 warnings are returned; skippedRows still counts every skipped row.
        return ProductSpreadsheetImportResult(
            products = changedProducts,
            createdCount = created,
            updatedCount = updated,
            unchangedCount = unchanged,
            skippedCount = skipped,
            sourceRowCount = sourceRows,
            warnings = warnings.take(20)
        )
    }

    /**
     * Candidate header row: the sheet it is on, its row index, canonical header to column index
     * (first occurrence), and its ranking score.
     */
    private data class ProductHeaderLocation(
        val sheet: SpreadsheetSheet,
        val row: Int,
        val columns: Map<String, Int>,
        val score: Int
    )

    /**
     * Scans the first 30 rows and 80 columns of every sheet. Only rows holding a code, barcode or
     * name header qualify. The highest score wins, and on a tie the earlier candidate stays
     * because the comparison is strict.
     */
    private fun locateHeader(workbook: SpreadsheetWorkbook): ProductHeaderLocation? {
        val knownHeaders = headers.map { it.canonicalHeader() }.toSet()
        val strongIdentifiers = listOf(
            "كود الصنف",
            "الباركود",
            "الاسم العربي",
            "الاسم الإنجليزي"
        ).map { it.canonicalHeader() }.toSet()
        var best: ProductHeaderLocation? = null

        workbook.sheets.forEach { sheet ->
            val rows = maxOf(sheet.rowCount, (sheet.cells.maxOfOrNull { it.row } ?: -1) + 1)
            val columns = maxOf(sheet.columnCount, (sheet.cells.maxOfOrNull { it.column } ?: -1) + 1)
            for (row in 0 until minOf(rows, 30)) {
                val found = mutableMapOf<String, Int>()
                for (column in 0 until minOf(columns, 80)) {
                    val value = sheet.rawAt(row, column).trim()
                    if (value.isBlank()) continue
                    val key = value.canonicalHeader()
                    if (key in knownHeaders && key !in found) found[key] = column
                }
                val strongMatches = found.keys.count { it in strongIdentifiers }
                if (strongMatches == 0) continue
                // Favour rows with more recognised columns, on the products sheet, nearer the top.
                val sheetNameBonus = if (sheet.name.normalize() == "الأصناف".normalize()) 8 else 0
                // Each recognised column adds 10, each strong identifier 3 more, and the products
                // sheet name adds 8; each row down subtracts 1. For example, a full template
                // header at row 0 scores 4*3 + 25*10 + 8 = 270, while three recognised columns at
                // row 2 on another sheet score 2*3 + 30 - 2 = 34.
                val score = strongMatches * 3 + found.size * 10 + sheetNameBonus - row
                val location = ProductHeaderLocation(sheet, row, found, score)
                if (best == null || location.score > best!!.score) best = location
            }
        }
        return best
    }

    /**
     * Numbers use Double.toString, e.g. 10.0 exports as "10.0" and a 0.15 rate as "0.15", which
     * taxOrExisting reads back unchanged; booleans export through yesNo.
     */
    private fun productValues(product: Product): List<String> = listOf(
        product.code,
        product.arabicName,
        product.englishName,
        product.barcode,
        product.unit,
        product.mainCategory,
        product.subCategory,
        product.cost.toString(),
        product.retailPrice.toString(),
        product.wholesalePrice.toString(),
        product.quantity.toString(),
        product.supplier.orEmpty(),
        product.brand.orEmpty(),
        product.countryOfOrigin.orEmpty(),
        product.activityType.orEmpty(),
        product.branch.orEmpty(),
        product.productType.orEmpty(),
        product.reorderLevel.toString(),
        product.maximumStock.toString(),
        product.trackInventory.yesNo(),
        product.taxEnabled.yesNo(),
        product.taxInclusive.yesNo(),
        product.taxRate.toString(),
        product.expiryDate.orEmpty(),
        product.notes.orEmpty()
    )

    /**
     * Base for rows with no existing match; its defaults are the same fallbacks importBytes
     * applies per field.
     */
    private fun emptyProduct(code: String): Product = Product(
        code = code,
        arabicName = "",
        englishName = "",
        unit = "حبة",
        mainCategory = "عام",
        subCategory = "غير محدد",
        cost = 0.0,
        retailPrice = 0.0,
        wholesalePrice = 0.0,
        quantity = 0.0,
        barcode = "",
        false,
        activityType = "عام",
        branch = "الفرع الرئيسي",
        productType = "بيع جاهز"
    )

    /**
     * Finds the highest number among codes of the form ITM followed by an optional separator and
     * digits, compared case-insensitively, and returns the next one padded to four digits. For
     * example, {"ITM-0007", "itm_12"} gives "ITM-0013". The loop steps past any exact collision
     * with an existing code.
     */
    private fun nextImportCode(codes: Set<String>): String {
        val normalized = codes.map { it.trim().uppercase() }.toSet()
        val usedNumbers = normalized.mapNotNull { code ->
            Regex("^ITM[-_ ]?(\\d+)$")
                .matchEntire(code)
                ?.groupValues
                ?.getOrNull(1)
                ?.toIntOrNull()
        }
        var next = (usedNumbers.maxOrNull() ?: 0) + 1
        var code = "ITM-${next.toString().padStart(4, '0')}"
        while (code.uppercase() in normalized) {
            next += 1
            code = "ITM-${next.toString().padStart(4, '0')}"
        }
        return code
    }

    /**
     * Order of precedence: a non-blank cell, then a non-blank existing value, then the fallback.
     */
    private fun String.valueOrExisting(existing: String?, fallback: String): String =
        ifBlank { existing.orEmpty().ifBlank { fallback } }

    /**
     * Yields null only when both the cell and the existing value are blank.
     */
    private fun String.nullableValue(existing: String?): String? =
        ifBlank { existing.orEmpty() }.ifBlank { null }

    /**
     * An unparseable cell behaves like a blank one and keeps the existing value.
     */
    private fun String.numberOrExisting(existing: Double?, fallback: Double): Double =
        parseNumber(this) ?: existing ?: fallback

    private fun String.booleanOrExisting(existing: Boolean?, fallback: Boolean): Boolean =
        parseBoolean(this) ?: existing ?: fallback

    /**
     * A trailing % or a value above 1 is read as a percentage: "15%" and "15" both give 0.15,
     * "0.15" stays, but "1" means 1.0. Results are clamped to [0, 1], so "150" gives 1.0. A blank
     * or unparseable cell keeps the existing rate.
     */
    private fun String.taxOrExisting(existing: Double?, fallback: Double): Double {
        val parsed = parseNumber(removeSuffix("%")) ?: return existing ?: fallback
        val fraction = if (contains('%') || parsed > 1.0) parsed / 100.0 else parsed
        return fraction.coerceIn(0.0, 1.0)
    }

    /**
     * Accepts Arabic digits, Arabic or ASCII thousands separators and the Arabic decimal mark;
     * e.g. Arabic-digit 1٬234٫5 becomes 1234.5.
     */
    private fun parseNumber(raw: String): Double? = raw
        .normalizeAsciiDigits()
        .trim()
        .replace("٬", "")
        .replace(",", "")
        .replace("٫", ".")
        .toDoubleOrNull()

    /**
     * Matching goes through normalize, so case and surrounding spaces are ignored; any other text
     * returns null, which keeps the existing value.
     */
    private fun parseBoolean(raw: String): Boolean? = when (raw.normalize()) {
        "1", "true", "yes", "نعم", "صح" -> true
        "0", "false", "no", "لا", "خطا", "خطأ" -> false
        else -> null
    }

    private fun Boolean.yesNo(): String = if (this) "نعم" else "لا"

    /**
     * Normalises a title, then maps known aliases onto the normalised template header; unknown
     * titles return their normalised form, which lets template titles match themselves. For
     * example, "Item Code" normalises to "itemcode" and maps to the code column.
     */
    private fun String.canonicalHeader(): String = when (normalize()) {
        "كود" -> "كود الصنف".normalize()
        "code", "sku", "itemno", "itemcode", "productcode" -> "كود الصنف".normalize()
        "رقمالصنف", "رمزالصنف", "كودالصنف", "الكود" -> "كود الصنف".normalize()
        "arabicname", "namear", "productname", "اسمالمنتج", "اسمالمادة", "الاسمالعربي", "الصنف", "اسمالصنف" -> "الاسم العربي".normalize()
        "englishname", "nameen", "الاسمالانجليزي", "اسمالصنفبالانجليزي" -> "الاسم الإنجليزي".normalize()
        "barcode", "ean", "upc", "باركود", "رقمالباركود" -> "الباركود".normalize()
        "unit", "uom", "وحدة" -> "الوحدة".normalize()
        "maincategory", "category", "القسم", "الفئةالرئيسية" -> "القسم الرئيسي".normalize()
        "subcategory", "الفئةالفرعية", "الفئة" -> "الفئة الفرعية".normalize()
        "purchaseprice", "buyprice", "cost", "التكلفة", "سعرالشراء" -> "سعر التكلفة".normalize()
        "retailprice", "sellprice", "saleprice", "price", "سعرالبيع" -> "سعر البيع".normalize()
        "wholesaleprice", "سعرالجملة" -> "سعر الجملة".normalize()
        "quantity", "qty", "الكمية", "المخزون", "الرصيدالحالي", "stock" -> "الرصيد".normalize()
        "supplier", "مورد" -> "المورد".normalize()
        "brand", "براند" -> "الماركة".normalize()
        "countryoforigin", "origin", "بلدالمنشا" -> "بلد المنشأ".normalize()
        "activitytype", "نشاط" -> "نوع النشاط".normalize()
        "branch" -> "الفرع".normalize()
        "itemtype", "producttype" -> "نوع الصنف".normalize()
        "reorderlevel", "minstock", "minimumstock" -> "حد إعادة الطلب".normalize()
        "maximumstock", "maxstock" -> "الحد الأعلى".normalize()
        "trackinventory" -> "تتبع المخزون".normalize()
        "taxenabled" -> "الضريبة مفعلة".normalize()
        "taxinclusive" -> "السعر شامل الضريبة".normalize()
        "taxrate", "tax", "vat", "vatrate", "نسبةالضريبة", "ضريبة" -> "نسبة الضريبة".normalize()
        "expiry", "expirydate", "expirationdate" -> "تاريخ الانتهاء".normalize()
        "note", "notes" -> "ملاحظات".normalize()
        else -> normalize()
    }

    /**
     * Strips direction marks and converts digits. Purely numeric identifiers are rewritten through
     * BigDecimal, so values like "1.5E3" become "1500" and "12.50" becomes "12.5"; digit strings
     * with a leading zero, such as "0012", are kept as written.
     */
    private fun String.cleanIdentifier(): String {
        val normalized = normalizeAsciiDigits()
            .replace("\u200e", "")
            .replace("\u200f", "")
            .replace("\u202a", "")
            .replace("\u202b", "")
            .trim()
        if (normalized.isBlank()) return ""
        return if (normalized.matches(Regex("[+-]?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?")) &&
            !normalized.matches(Regex("0\\d+"))
        ) {
            runCatching { BigDecimal(normalized).stripTrailingZeros().toPlainString() }
                .getOrDefault(normalized)
        } else normalized
    }

    /**
     * Lowercased so code and barcode matching is case-insensitive.
     */
    private fun String.identifierKey(): String = cleanIdentifier().lowercase()

    /**
     * Maps Arabic-Indic and extended Arabic-Indic digits onto ASCII by offset from their zero,
     * e.g. '٣' becomes '3'; other characters pass through.
     */
    private fun String.normalizeAsciiDigits(): String = buildString {
        for (char in this@normalizeAsciiDigits) {
            append(
                when (char) {
                    in '٠'..'٩' -> '0' + (char - '٠')
                    in '۰'..'۹' -> '0' + (char - '۰')
                    else -> char
                }
            )
        }
    }

    /**
     * Folds alef and yaa variants, lowercases, and drops whitespace and the separators _ - . / : (
     * ), so "Tax-Rate" and "tax rate" both become "taxrate".
     */
    private fun String.normalize(): String = trim()
        .lowercase()
        .replace("أ", "ا")
        .replace("إ", "ا")
        .replace("آ", "ا")
        .replace("ى", "ي")
        .replace("\u200e", "")
        .replace("\u200f", "")
        .replace(Regex("[\\s_\\-./:()]+"), "")
}
