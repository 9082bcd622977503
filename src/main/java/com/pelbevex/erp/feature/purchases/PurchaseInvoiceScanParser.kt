/*
 * Turns the OCR text of a purchase invoice into a draft of item lines and invoice totals. parse
 * normalises digits and lines, then finds the item table either from a detected header
 * (locateItemRegion) or from the first row-like line (bodyWithoutHeader). It merges split lines
 * into row candidates, takes each row's name from its best run of text tokens, matches that name
 * to a product, and solves the row's remaining numbers for quantity, unit cost and VAT by scoring
 * every assignment. Column positions from a detected header penalise assignments whose order
 * disagrees with them. The invoice date, tax number and totals are read separately from labelled
 * lines across the whole text.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.model.UnitDefinition
import java.util.Locale
import kotlin.math.abs

/**
 * Holds no mutable state: the label lists are built once, and parse creates all of its working
 * data, including the ProductMatcher, inside each call.
 */
object PurchaseInvoiceScanParser {

    /**
     * Each row passes the steps in a fixed order: skip labels and footers, extract the name, check
     * the name, match a product, strip identifiers, read the numbers, then infer semantics.
     * Removing identifiers before reading numbers keeps barcodes and codes from being taken as a
     * quantity or a price. The results then go through dedupeAdjacentLines and are capped at 100
     * lines.
     */
    fun parse(
        rawText: String,
        ocrConfidence: Int,
        suppliers: List<Supplier>,
        products: List<Product>,
        units: List<UnitDefinition>
    ): ScannedPurchaseDraft {
        // The non-breaking space is replaced so that the later trimming and token splitting treat
        // it like an ordinary space.
        val text = normalizeDigits(rawText).replace('\u00A0', ' ')
        // All later indexes, such as bodyStart and bodyEnd, refer to this trimmed list of
        // non-blank lines, which is capped at 240 entries.
        val lines = text.lineSequence()
            .map { it.trim().replace(Regex(""), " ") }
            .filter { it.isNotBlank() }
            .take(240)
            .toList()

        // headed is kept apart from region because the warnings and the guessed-row check below
        // depend on whether a real header was found, not just on whether some region exists.
        val headed = locateItemRegion(lines)
        val region = headed ?: bodyWithoutHeader(lines)
        // bodyEnd is exclusive. When neither detector finds a region, there are no item lines and
        // the draft still carries the invoice details.
        val itemSearchLines = region?.let { lines.subList(it.bodyStart, it.bodyEnd) }
            ?: emptyList()

        // The matcher normalises every product once here, so the cost is not repeated for each
        // row.
        val matcher = ProductMatcher(products)
        val parsed = buildRowCandidates(itemSearchLines)
            .mapNotNull { row ->
                if (isNonItemLine(row)) return@mapNotNull null
                if (isFooterLine(row)) return@mapNotNull null

                // Numbers are read only from the residual, so digits kept inside the name (a size
                // joined to a name token) never become a quantity or a price.
                val extracted = extractNameAndResidual(row, units)
                val rawName = extracted.name.trim()
                    .replace(Regex(""), " ")
                    .take(140)

                if (!looksLikeRealItemName(rawName)) return@mapNotNull null

                // The full row is passed, not just the name, so a barcode or code sitting outside
                // the name run can still match.
                val matched = matcher.authoritativeMatch(rawName = rawName, fullRow = row)
                val matchedProduct = matched.product
                // The matched product's barcode and code are removed first, and then any remaining
                // code-shaped tokens are removed.
                val cleanedResidual = extracted.residualText
                    .let { if (matchedProduct != null) stripProductIdentifiers(it, matchedProduct) else it }
                    .let { stripLikelyStandaloneCode(it) }
                val numbers = numericValues(cleanedResidual)
                // At least two numbers are needed, because every solver in inferRowSemantics needs
                // a quantity and a price at distinct positions.
                if (numbers.size < 2) return@mapNotNull null

                // Without a header this map is empty, and orderPenalty then adds nothing to any
                // candidate.
                val headerOrder = region?.headerOrder.orEmpty()
                val invoiceSemantics = inferRowSemantics(numbers, headerOrder)
                // Fallback confidences (0.28 or 0.12) are always below 0.30, so a fallback row
                // survives this check only with four or more numbers. For example, the values [2,
                // 7.25] fall back with confidence 0.12 and the row is dropped.
                if (invoiceSemantics.confidence < 0.30 && numbers.size < 4) return@mapNotNull null
                // The fallback always sets both guessed flags, so a headerless draft keeps only
                // rows that the solver fully explained.
                if (headed == null && (invoiceSemantics.guessedQuantity || invoiceSemantics.guessedCost)) return@mapNotNull null

                val warnings = mutableListOf<String>()
                if (matchedProduct == null) {
                    warnings += "الصنف غير موجود في المخزون. يظهر كـ «جديد» ويمكن إضافته يدويًا."
                }
                // Any of these warnings can be added to the same line. The first one is added only
                // when no product matched.
                if (invoiceSemantics.quantity <= 0.0 || invoiceSemantics.guessedQuantity) {
                    warnings += "الكمية لم تُقرأ بثقة من صورة الفاتورة؛ راجعها قبل الحفظ."
                }
                if (invoiceSemantics.unitCost < 0.0 || invoiceSemantics.guessedCost) {
                    warnings += "السعر لم يُقرأ بثقة من صورة الفاتورة؛ راجعه قبل الحفظ."
                }
                if (invoiceSemantics.guessedVat) {
                    warnings += "الضريبة لم تُقرأ بثقة من صورة الفاتورة؛ راجعها قبل الحفظ."
                }

                // Weighted 20/80 toward the numeric fit. For example, a product match of 0.98 with
                // semantics of 0.90 gives 0.196 + 0.72 = 0.916, and an unmatched row with
                // semantics of 0.90 gives 0.72.
                val confidence = (
                    matched.confidence * 0.20 +
                        invoiceSemantics.confidence * 0.80
                    ).coerceIn(0.0, 1.0)

                // rawText is the possibly merged row. The unit comes from the matched product, or
                // is empty when nothing matched, and quantity, cost and rate are clamped to their
                // ranges.
                ScannedPurchaseLine(
                    rawText = row,
                    rawName = rawName,
                    rawCode = extractLikelyItemCode(row),
                    product = matchedProduct,
                    unit = matchedProduct?.let { productUnit(it) }.orEmpty(),
                    quantity = invoiceSemantics.quantity.coerceAtLeast(0.0),
                    unitCost = invoiceSemantics.unitCost.coerceAtLeast(0.0),
                    vatRate = invoiceSemantics.vatRate.coerceIn(0.0, 1.0),
                    recognizedVatAmount = invoiceSemantics.vatAmount,
                    confidence = confidence,
                    warnings = warnings.toList()
                )
            }
            .let(::dedupeAdjacentLines)
            .take(100)

        // Draft-level warnings are separate from the per-line warnings and are deduplicated with
        // distinct() at the end.
        val warnings = mutableListOf<String>()
        // Only values from 0 to 54 warn: 55 or more gives no warning, and a negative value skips
        // the check too.
        if (ocrConfidence in 0..54) {
            warnings += "وضوح الصورة منخفض (ثقة القراءة ${ocrConfidence}%). راجع جدول الأصناف قبل الحفظ."
        }
        when {
            // when applies only its first true branch, so an empty headerless result gets only the
            // empty-result message and not the headerless one as well.
            parsed.isEmpty() -> warnings += if (headed == null)
                "لم تُقرأ سطور أصناف: صوّر الفاتورة كاملة مستقيمة في إضاءة جيدة بحيث يظهر جدول الأصناف بوضوح."
            else
                "تم العثور على جدول الأصناف لكن لم تُقرأ سطور أصناف موثوقة. أعد التصوير بوضوح أكبر."
            headed == null -> warnings += "قُرئت الأصناف دون رأس جدول واضح؛ راجع الكميات والأسعار."
        }
        val unmatched = parsed.count { it.product == null }
        if (unmatched > 0) warnings += "$unmatched"

        // Details are searched over every line, not just the item region, because totals and tax
        // numbers sit in headers and footers.
        val details = invoiceDetails(lines)
        // Arguments are positional. The confidence is clamped to 0..100, and the normalised full
        // text is kept beside the parsed lines.
        return ScannedPurchaseDraft(
            null,
            "",
            details.taxNumber,
            "",
            details.date,
            details.subtotal,
            details.vat,
            details.total,
            null,
            parsed,
            ocrConfidence.coerceIn(0, 100),
            text,
            warnings.distinct()
        )
    }

    /**
     * Sums per-line confidence, line counts, named lines, matched lines and OCR confidence. For
     * example, three lines at confidence 0.8, all named, two matched, with OCR at 70, give 28.8 +
     * 12 + 9 + 3 + 2.8 = 55.6, so the number of lines dominates.
     */
    fun selectionScore(draft: ScannedPurchaseDraft): Double =
        draft.lines.sumOf { it.confidence * 12.0 } +
            draft.lines.size * 4.0 +
            draft.lines.count { it.rawName.isNotBlank() } * 3.0 +
            draft.lines.count { it.product != null } * 1.5 +
            draft.ocrConfidence.coerceIn(0, 100) * 0.04

    /**
     * copy keeps the scanned quantity, cost, VAT and raw text. Only the product, the unit
     * (re-derived through productUnit) and the filtered warnings change.
     */
    fun linkProductPreservingScan(line: ScannedPurchaseLine, product: Product): ScannedPurchaseLine =
        line.copy(
            product = product,
            unit = productUnit(product),
            warnings = line.warnings.filterNot { warning ->
                warning.contains("غير موجود في المخزون") ||
                    warning.contains("") ||
                    warning.contains("غير مطابق")
            }
        )

    /**
     * Delegates unchanged, so rematching behaves exactly like linking.
     */
    fun rematchProduct(line: ScannedPurchaseLine, product: Product): ScannedPurchaseLine =
        linkProductPreservingScan(line, product)

    // ------------------------------------------------------------------
    // Layout detection

    private data class ItemRegion(
        val bodyStart: Int,
        val bodyEnd: Int,
        val headerText: String,
        val headerOrder: Map<HeaderField, Int>
    )

    /**
     * Used when no header is detected. The body starts at the first line that has at least two
     * letters and two numbers and is neither a label nor a footer, so the returned region always
     * holds at least that line.
     */
    private fun bodyWithoutHeader(lines: List<String>): ItemRegion? {
        val firstRow = lines.indexOfFirst { line ->
            line.count { it.isLetter() } >= 2 &&
                numericValues(line).size >= 2 &&
                !isNonItemLine(line) &&
                !isFooterLine(line)
        }
        if (firstRow < 0) return null
        // With no footer after the first row, the body runs to the last line.
        var bodyEnd = lines.size
        for (i in firstRow + 1 until lines.size) {
            if (isFooterLine(lines[i])) {
                bodyEnd = i
                break
            }
        }
        return ItemRegion(
            bodyStart = firstRow,
            bodyEnd = bodyEnd,
            headerText = "",
            headerOrder = emptyMap()
        )
    }

    /**
     * Each amount is null when no line carries one of its labels. The date and the tax number are
     * empty instead.
     */
    private data class InvoiceDetails(
        val date: String,
        val taxNumber: String,
        val subtotal: Double?,
        val vat: Double?,
        val total: Double?
    )

    /**
     * Reads each field from the whole text independently of the item table, so the same line may
     * feed more than one field.
     */
    private fun invoiceDetails(lines: List<String>): InvoiceDetails {
        val whole = lines.joinToString("\n")
        /**
         * The first pattern uses group 2 as the month and group 3 as the day. If that pattern
         * fails or gives an out-of-range value, the elvis falls through to the second pattern,
         * which uses group 1 as the day and group 2 as the month. Each day is checked only against
         * 1..31, not against its month.
         */
        val date = Regex("")
            .find(whole)
            ?.let { match ->
                val month = match.groupValues[2].toInt()
                val day = match.groupValues[3].toInt()
                if (month in 1..12 && day in 1..31) {
                    "".format(match.groupValues[1], month, day)
                } else {
                    null
                }
            }
            ?: Regex("")
                .find(whole)
                ?.let { match ->
                    val day = match.groupValues[1].toInt()
                    val month = match.groupValues[2].toInt()
                    if (month in 1..12 && day in 1..31) {
                        "".format(match.groupValues[3], month, day)
                    } else {
                        null
                    }
                }
            .orEmpty()
        /**
         * Picks the first line containing a tax-number label, compared after normalisation.
         */
        val taxLine = lines.firstOrNull { line ->
            val t = normalizeSearch(line)
            listOf("الرقم الضريبي", "رقم ضريبي", "", "vat number", "", "tax number", "")
                .any { t.contains(normalizeSearch(it)) }
        }
        /**
         * Spaces are removed before matching, so a number printed in spaced groups is read as one
         * run.
         */
        val taxNumber = taxLine?.let { Regex("").find(it.replace(" ", ""))?.value }.orEmpty()
        /**
         * Uses the last line carrying any of the labels, so a summary near the bottom wins over
         * earlier mentions, and takes the largest positive number on that line.
         */
        fun labelled(vararg labels: String): Double? {
            val line = lines.lastOrNull { l ->
                val n = normalizeSearch(l)
                labels.any { n.contains(normalizeSearch(it)) }
            } ?: return null
            return numericValues(line).filter { it > 0.0 }.maxOrNull()
        }
        val total = labelled("الاجمالي شامل", "اجمالي الفاتوره", "المبلغ المستحق", "الصافي المستحق", "grand total", "total due", "amount due", "net total", "", "total")
        val vat = labelled("قيمه الضريبه", "ضريبه القيمه المضافه", "اجمالي الضريبه", "total vat", "vat amount")
        val subtotal = labelled("قبل الضريبه", "المجموع الفرعي", "subtotal", "total excl")
        return InvoiceDetails(date, taxNumber, subtotal, vat, total)
    }

    /**
     * Slides a four-line window and stops at the first window that scores at least 3 header groups
     * and names an item, a quantity and a price. The header then starts at the single line in that
     * window with the highest score, the first such line on a tie. It returns null when the body
     * would be empty, so parse falls back to bodyWithoutHeader.
     */
    private fun locateItemRegion(lines: List<String>): ItemRegion? {
        if (lines.isEmpty()) return null
        var headerStart = -1
        var headerEnd = -1
        for (i in lines.indices) {
            val window = lines.subList(i, minOf(lines.size, i + 4)).joinToString(" ")
            if (headerScore(window) >= 3 && hasCoreItemHeader(window)) {
                headerStart = (i until minOf(lines.size, i + 4))
                    .maxByOrNull { headerScore(lines[it]) }
                    ?: i
                // The header grows by up to two more lines while each following line still looks
                // like a header (score at least 2) and has fewer than two numbers. This caps the
                // header at three lines.
                headerEnd = headerStart + 1
                while (headerEnd < minOf(lines.size, headerStart + 3) &&
                    headerScore(lines[headerEnd]) >= 2 &&
                    numericValues(lines[headerEnd]).size < 2
                ) headerEnd++
                break
            }
        }
        if (headerStart < 0) return null

        // Up to two header-like lines just after the header are also skipped before the body
        // starts.
        var bodyStart = headerEnd.coerceAtMost(lines.size)
        while (bodyStart < minOf(lines.size, headerEnd + 2) && headerScore(lines[bodyStart]) >= 2) {
            bodyStart++
        }
        var bodyEnd = lines.size
        for (i in bodyStart until lines.size) {
            if (isFooterLine(lines[i])) {
                bodyEnd = i
                break
            }
        }
        // An empty body means the header was followed directly by a footer or by the end of the
        // text.
        if (bodyStart >= bodyEnd) return null

        // Only the header lines are joined here, and the column offsets are measured in this
        // joined text.
        val headerText = lines.subList(headerStart, headerEnd.coerceAtMost(lines.size)).joinToString(" ")
        return ItemRegion(
            bodyStart = bodyStart,
            bodyEnd = bodyEnd,
            headerText = headerText,
            headerOrder = buildHeaderOrder(headerText)
        )
    }

    /**
     * Maps each field to the earliest character offset of any of its phrases in the normalised
     * header. Fields with no phrase found are left out, so orderPenalty ignores them.
     */
    private fun buildHeaderOrder(headerText: String): Map<HeaderField, Int> {
        val n = normalizeSearch(headerText)
        return listOf(
            HeaderField.UNIT_PRICE to position(n, "سعر الوحده", "unit price", "price"),
            HeaderField.NET to position(n, "", "net price", "net"),
            HeaderField.VAT to position(n, "", "", ""),
            HeaderField.QUANTITY to position(n, "", "quantity", "qty"),
            HeaderField.TOTAL to position(n, "السعر الاجمالي", "total price", "amount", "")
        ).filter { it.second >= 0 }.toMap()
    }

    /**
     * Returns the smallest non-negative indexOf across the phrases, or -1 if none occur.
     */
    private fun position(n: String, vararg phrases: String): Int =
        phrases.map { normalizeSearch(it) }.map { n.indexOf(it) }.filter { it >= 0 }.minOrNull() ?: -1

    /**
     * Each group counts at most once in headerScore, however many of its phrases appear, so the
     * score is the number of distinct column kinds present.
     */
    private val headerGroups: List<List<String>> = listOf(
        listOf("اسم الصنف", "", "", "", "item name", "description", "item"),
        listOf("", "qty", "quantity"),
        listOf("سعر الوحده", "unit price", "", "price"),
        listOf("", "", ""),
        listOf("", "unit"),
        listOf("السعر الاجمالي", "", "total price", "amount"),
        listOf("", "net price", "net"),
        listOf("رقم الصنف", "item code", "code", "")
    )

    /**
     * Counts the groups with at least one phrase present in the normalised text.
     */
    private fun headerScore(text: String): Int {
        val n = normalizeSearch(text)
        return headerGroups.count { group -> group.any { n.contains(normalizeSearch(it)) } }
    }

    /**
     * All three kinds (name, quantity, price) must appear, so a window rich in other columns alone
     * is never taken as a header.
     */
    private fun hasCoreItemHeader(text: String): Boolean {
        val n = normalizeSearch(text)
        val hasName = listOf("", "item", "description").any { n.contains(normalizeSearch(it)) }
        val hasQty = listOf("", "qty", "quantity").any { n.contains(normalizeSearch(it)) }
        val hasPrice = listOf("", "price").any { n.contains(normalizeSearch(it)) }
        return hasName && hasQty && hasPrice
    }

    // ------------------------------------------------------------------
    // Row candidates

    private fun buildRowCandidates(lines: List<String>): List<String> {
        // Builds rows in three ways. A line with at least two letters and two numbers is a row by
        // itself. A name line with at most one number is joined with a following line that has two
        // or more numbers. A numbers-only line (three or more numbers, fewer than two letters) is
        // joined with a following name line. Any other line is skipped, and a joined pair advances
        // the index by two.
        val rows = mutableListOf<String>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (isNonItemLine(line) || isFooterLine(line)) {
                i++
                continue
            }
            val letters = line.count { it.isLetter() }
            val numbers = numericValues(line).size
            val next = lines.getOrNull(i + 1).orEmpty()
            val nextNumbers = numericValues(next).size
            val nextLetters = next.count { it.isLetter() }

            when {
                letters >= 2 && numbers >= 2 -> {
                    rows += line
                    i++
                }
                // The next line must itself be neither a label nor a footer, so a name is never
                // merged with a footer total.
                letters >= 2 && numbers <= 1 && next.isNotBlank() &&
                    !isNonItemLine(next) && !isFooterLine(next) && nextNumbers >= 2 -> {
                    rows += "$line $next"
                    i += 2
                }
                // Numbers come first in the merged text here, and extractNameAndResidual copes
                // with that because it picks the name by score, not by position.
                numbers >= 3 && letters < 2 && nextLetters >= 2 && nextNumbers <= 1 -> {
                    rows += "$line $next"
                    i += 2
                }
                else -> i++
            }
        }
        return rows
    }

    // ------------------------------------------------------------------
    // Name extraction

    private data class NameExtraction(val name: String, val residualText: String)

    /**
     * Marks every text token, lets size units join a preceding text token, then picks the
     * best-scoring run of consecutive marked tokens as the name. All other tokens form the
     * residual. When no token is marked, the name is empty and the whole row is the residual,
     * which looksLikeRealItemName then rejects.
     */
    private fun extractNameAndResidual(row: String, units: List<UnitDefinition>): NameExtraction {
        val tokens = row.split(Regex("")).filter { it.isNotBlank() }
        if (tokens.isEmpty()) return NameExtraction("", row)
        /**
         * The unit noise covers the fixed list plus the normalised names, symbols and codes of
         * every configured unit, with blank entries removed.
         */
        val unitNoise = HashSet(purchaseUnitNoise)
        units.forEach { unit ->
            listOf(unit.arabicName, unit.englishName, unit.symbol, unit.code)
                .map(::normalizeSearch)
                .filter(String::isNotBlank)
                .forEach { unitNoise += it }
        }

        val candidate = BooleanArray(tokens.size) { index -> isTextToken(tokens, unitNoise, index) }
        /**
         * candidate[i-1] may itself have just been set, so a chain of size-unit tokens after a
         * text token joins the run one after another.
         */
        for (i in tokens.indices) {
            if (normalizeSearch(tokens[i]) in sizeUnitTokens && i > 0 && candidate[i - 1]) {
                candidate[i] = true
            }
        }

        // Pick the best-scoring run of consecutive text tokens as the item name.
        data class Run(val start: Int, val end: Int, val score: Int)
        var best: Run? = null
        var i = 0
        while (i < tokens.size) {
            while (i < tokens.size && !candidate[i]) i++
            if (i >= tokens.size) break
            val start = i
            while (i + 1 < tokens.size && candidate[i + 1]) i++
            val end = i
            val slice = tokens.subList(start, end + 1)
            val letterWeight = slice.sumOf { t -> t.count { it.isLetter() } }
            // Score equals 5 per letter plus 4 per token, minus 6 per unit-noise token. For
            // example, two tokens with 4 and 5 letters score 45 + 8 = 53, against 19 for a single
            // 3-letter token. A tie keeps the earlier run, because the comparison is a strict
            // greater-than.
            val score = letterWeight * 5 + slice.size * 4 -
                slice.count { unitNoise.contains(normalizeSearch(it)) } * 6
            if (best == null || score > best.score) best = Run(start, end, score)
            i++
        }

        val run = best ?: return NameExtraction("", row)
        val nameIndexes = (run.start..run.end).toSet()
        val name = tokens.subList(run.start, run.end + 1).joinToString(" ").trim(*charArrayOf())
        /**
         * Text tokens outside the chosen run stay in the residual, but only their numbers are read
         * later.
         */
        val residual = tokens.filterIndexed { index, _ -> index !in nameIndexes }.joinToString(" ")
        return NameExtraction(name, residual)
    }

    /**
     * The token must both parse and contain a digit, so punctuation that happens to parse is not
     * counted as a number.
     */
    private fun isPureNumber(token: String): Boolean {
        val t = token.trim(*charArrayOf())
        parseFlexibleNumber(t) ?: return false
        return token.any { it.isDigit() }
    }

    /**
     * Digits are made ASCII and the token is normalised with spaces removed before the
     * whole-string match.
     */
    private fun isAttachedSizeToken(token: String): Boolean {
        val t = normalizeSearch(normalizeDigits(token)).replace(" ", "")
        return Regex("").matches(t)
    }

    @JvmName("isAttachedSizeTokenOf")
    private fun String.isAttachedSizeToken(): Boolean = isAttachedSizeToken(this)

    /**
     * Size tokens are excluded first, so a size written onto a number stays available to the name.
     */
    private fun isCodeToken(token: String): Boolean {
        val t = normalizeDigits(token).trim(*charArrayOf())
        if (t.isAttachedSizeToken()) return false
        if (t.length !in 3..40) return false
        val digits = t.count { it.isDigit() }
        val letters = t.count { it.isLetter() }
        val hasSeparator = t.contains('-') || t.contains('_')
        // For example, "AB-12" (a separator) and "X12" (one letter) are codes, "123456" is a code
        // with six digits, and "12345" is not, so it can still be read as a value.
        return (digits >= 2 && (hasSeparator || letters in 1..3)) || (digits >= 6 && letters == 0)
    }

    /**
     * The checks run in order: blank, unit noise, code, letters, pure number. A token with letters
     * is text unless it is noise or a code.
     */
    private fun isTextToken(tokens: List<String>, unitNoise: Set<String>, index: Int): Boolean {
        val token = tokens[index]
        val n = normalizeSearch(token)
        if (n.isBlank()) return false
        // Size units pass this check even when they also appear in the noise set.
        if (n in unitNoise && n !in sizeUnitTokens) return false
        if (isCodeToken(token)) return false
        if (token.any { it.isLetter() }) return true
        // A bare number counts as text only when it follows a non-noise letter token and comes
        // before a size unit, keeping a size such as "Milk 500 <unit>" inside the name.
        if (!isPureNumber(token)) return false

        val before = tokens.getOrNull(index - 1)
        val after = tokens.getOrNull(index + 1)
        val beforeIsText = before?.any { it.isLetter() } == true && normalizeSearch(before) !in unitNoise
        val afterIsUnit = normalizeSearch(after.orEmpty()) in sizeUnitTokens
        return beforeIsText && afterIsUnit
    }

    /**
     * Requires at least two characters and two letters after normalisation, no document label, and
     * fewer than two header words.
     */
    private fun looksLikeRealItemName(name: String): Boolean {
        val n = normalizeSearch(name)
        if (n.length < 2 || n.count { it.isLetter() } < 2) return false
        // A real name must not contain a document label.
        if (nonItemLabels.any { n.contains(normalizeSearch(it)) }) return false
        // Names hitting two or more header words are header fragments.
        val headerHits = headerWords.count { n.contains(normalizeSearch(it)) }
        return headerHits < 2
    }

    /**
     * Blank lines count as non-item. A line hitting two or more header words is treated as a
     * header fragment.
     */
    private fun isNonItemLine(line: String): Boolean {
        val n = normalizeSearch(line)
        if (n.isBlank()) return true
        if (nonItemLabels.any { n.contains(normalizeSearch(it)) }) return true
        val headerHits = headerWords.count { n.contains(normalizeSearch(it)) }
        return headerHits >= 2
    }

    /**
     * A plain substring test on normalised text, so a footer phrase anywhere in the line matches.
     */
    private fun isFooterLine(line: String): Boolean {
        val n = normalizeSearch(line)
        return footerLabels.any { n.contains(normalizeSearch(it)) }
    }

    /**
     * Entries are normalised at every check and matched as substrings, so short entries such as
     * "date" or "paid" also match inside longer text.
     */
    private val nonItemLabels = listOf(
        "فاتوره ضريبيه", "فاتوره مبسطه", "tax invoice", "invoice",
        "رقم الفاتوره", "invoice no", "issue no", "",
        "date", "", "time",
        "الرقم الضريبي", "tax number", "vat number",
        "", "", "", "subtotal", "grand total", "", "paid",
        "", "", "discount",
        "رقم السجل", "commercial registration", "",
        "", "phone", "mobile", "",
        "", "address", "",
        "", "thank you",
        "", "customer", "", "supplier",
        "salesman", "اسم البائع",
        "طريقه الدفع", "payment method", "المسؤول عن البيع",
        "اسم العميل", "توقيع العميل", "customer sig",
        "iban", "", "", "bank", "", "account", "",
        "page of",
        "رقم المبنى", "الرمز البريدي", "الرقم الاضافي"
    )

    /**
     * Hits are counted per entry, so overlapping entries add up: a line containing only "item
     * name" already hits both "item" and "item name" and reaches the two-hit threshold.
     */
    private val headerWords = listOf(
        "", "اسم الصنف", "رقم الصنف", "", "", "item", "item name", "item code",
        "description", "qty", "quantity", "", "",
        "price", "unit price", "net price", "", "unit",
        "", "amount", "total price", "", "serial",
        "", "", "", "", "net"
    )

    // Unit words treated as noise inside item names.
    private val purchaseUnitNoise = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", ""
    ).map(::normalizeSearch).toSet()

    /**
     * These may join an item name after a text token, even though unit noise is otherwise kept out
     * of names.
     */
    private val sizeUnitTokens = setOf(
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", ""
    ).map(::normalizeSearch).toSet()

    /**
     * The first of these found after the body start ends the item body. Several also appear among
     * the non-item labels, so such rows are dropped again inside the body.
     */
    private val footerLabels = listOf(
        "اجمالي الفاتوره", "المجموع الفرعي", "قبل الضريبه", "grand total", "subtotal", "net amount",
        "total /", "", "قيمه الضريبه", "ضريبه القيمه",
        "salesman", "المسؤول عن البيع", "customer name", "customer sig", "اسم العميل", "توقيع العميل",
        "iban", "", "bank", "", "account", "", "page of", ""
    )

    /**
     * Prefers the purchase unit, then the base unit, and falls back to unit when both are null or
     * blank.
     */
    private fun productUnit(product: Product): String =
        product.purchaseUnit?.takeIf { it.isNotBlank() } ?: product.baseUnit?.takeIf { it.isNotBlank() } ?: product.unit

    // ------------------------------------------------------------------
    // Row semantics

    private enum class HeaderField { UNIT_PRICE, NET, VAT, QUANTITY, TOTAL }

    /**
     * The guessed flags mark values taken from the fallback rather than from a consistent
     * solution. vatAmount is null only in those cases.
     */
    private data class RowSemantics(
        val quantity: Double,
        val unitCost: Double,
        val vatRate: Double,
        val vatAmount: Double?,
        val guessedQuantity: Boolean,
        val guessedCost: Boolean,
        val guessedVat: Boolean,
        val confidence: Double
    )

    /**
     * A lower score is better. evidence counts how many of net and net-plus-VAT were found among
     * the other values.
     */
    private data class SemanticCandidate(
        val quantity: Double,
        val unitCost: Double,
        val vatRate: Double,
        val vatAmount: Double,
        val score: Double,
        val evidence: Int
    )

    /**
     * Tries every ordered pair of positions as quantity and price without tax, and every ordered
     * triple with the tax read as an amount and as a percent, then keeps the lowest score. With 12
     * values that comes to 3600 candidate calls.
     */
    private fun inferRowSemantics(
        values: List<Double>,
        headerOrder: Map<HeaderField, Int>
    ): RowSemantics {
        /**
         * Values must be finite, non-negative and below a billion, and only the first 12 are kept,
         * which bounds the search.
         */
        val cleaned = values.filter { it.isFinite() && it >= 0.0 && it < 1_000_000_000.0 }.take(12)
        if (cleaned.isEmpty()) {
            return RowSemantics(0.0, 0.0, 0.0, null, true, true, true, 0.0)
        }

        val commonRates = listOf(0.0, 0.05, 0.10, 0.15, 0.20, 0.25)
        var best: SemanticCandidate? = null
        fun offer(candidate: SemanticCandidate?) {
            if (candidate == null) return
            // A strict less-than keeps the earliest candidate on ties, so the loop order settles
            // them: a lower quantity index first, and the untaxed reading before the taxed ones
            // for the same pair.
            if (best == null || candidate.score < best!!.score) best = candidate
        }

        for (q in cleaned.indices) {
            for (price in cleaned.indices) {
                offer(considerNoTax(cleaned, headerOrder, q, price))
                for (tax in cleaned.indices) {
                    offer(considerTaxed(cleaned, commonRates, headerOrder, q, price, tax, false))
                    offer(considerTaxed(cleaned, commonRates, headerOrder, q, price, tax, true))
                }
            }
        }

        val solved = best
        /**
         * A solution needs at least one evidence and a score of at most 0.70. Confidence is 1 -
         * score, clamped to 0.35..0.98. For example, a score of 0.10 gives 0.90, and a score of 0
         * is capped at 0.98.
         */
        if (solved != null && solved.evidence >= 1 && solved.score <= 0.70) {
            return RowSemantics(
                quantity = solved.quantity,
                unitCost = solved.unitCost,
                vatRate = solved.vatRate,
                vatAmount = solved.vatAmount,
                guessedQuantity = false,
                guessedCost = false,
                guessedVat = false,
                confidence = (1.0 - solved.score.coerceIn(0.0, 0.90)).coerceIn(0.35, 0.98)
            )
        }

        // No consistent combination: fall back to a rough guess flagged as unreliable.
        val positive = cleaned.filter { it > 0.0 }
        /**
         * The quantity is the first positive near-integer of at most 1000, or 0 if there is none.
         * The cost is the first positive value different from it. For example, [2, 7.25] gives
         * quantity 2 and cost 7.25.
         */
        val quantity = positive.firstOrNull { abs(it - it.toInt()) < 0.001 && it <= 1_000.0 } ?: 0.0
        val unitCost = positive.firstOrNull { it != quantity && it > 0.0 } ?: 0.0
        return RowSemantics(
            quantity = quantity,
            unitCost = unitCost,
            vatRate = 0.0,
            vatAmount = null,
            guessedQuantity = true,
            guessedCost = true,
            guessedVat = true,
            confidence = if (positive.size >= 3) 0.28 else 0.12
        )
    }

    /**
     * For each pair of fields present in the header, adds the weight when the header positions and
     * the row indexes both differ and their order disagrees. For example, if the header puts
     * quantity before unit price but the candidate takes the price from an earlier value, 0.28 is
     * added.
     */
    private fun orderPenalty(
        headerOrder: Map<HeaderField, Int>,
        qIndex: Int,
        priceIndex: Int,
        taxIndex: Int
    ): Double {
        var penalty = 0.0
        fun compare(fieldA: HeaderField, indexA: Int, fieldB: HeaderField, indexB: Int, weight: Double) {
            val a = headerOrder[fieldA] ?: return
            val b = headerOrder[fieldB] ?: return
            // Ties on either side add nothing, so a missing or equal header offset never
            // penalises.
            if (a.compareTo(b) != 0 && indexA.compareTo(indexB) != 0 && a.compareTo(b) != indexA.compareTo(indexB)) penalty += weight
        }
        compare(HeaderField.QUANTITY, qIndex, HeaderField.UNIT_PRICE, priceIndex, 0.28)
        compare(HeaderField.VAT, taxIndex, HeaderField.QUANTITY, qIndex, 0.08)
        compare(HeaderField.VAT, taxIndex, HeaderField.UNIT_PRICE, priceIndex, 0.06)
        return penalty
    }

    /**
     * Rejects overlapping indexes and out-of-range values, then derives the VAT rate and amount
     * from the tax value and checks the other values for the net and the total.
     */
    private fun considerTaxed(
        values: List<Double>,
        commonRates: List<Double>,
        headerOrder: Map<HeaderField, Int>,
        qIndex: Int,
        priceIndex: Int,
        taxIndex: Int,
        taxAsPercent: Boolean
    ): SemanticCandidate? {
        // All three roles must use distinct positions, because one value cannot serve as two
        // fields.
        if (qIndex == priceIndex || qIndex == taxIndex || priceIndex == taxIndex) return null
        val q = values[qIndex]
        val price = values[priceIndex]
        val rawTax = values[taxIndex]
        if (q <= 0.0 || q > 100_000.0 || price !in 0.0..10_000_000.0) return null
        val net = q * price
        if (net <= 0.0 || net > 100_000_000.0) return null

        val vatRate: Double
        val vatAmount: Double
        // As a percent, the tax value must lie in 0..30 and becomes a fraction. As an amount, the
        // implied rate must lie in 0..0.35. For example, q = 2, price = 10 and tax = 3 give net 20
        // and rate 0.15.
        if (taxAsPercent) {
            if (rawTax !in 0.0..30.0) return null
            vatRate = rawTax / 100.0
            vatAmount = net * vatRate
        } else {
            vatAmount = rawTax
            vatRate = vatAmount / net
            if (vatRate !in 0.0..0.35) return null
        }

        val reserved = setOf(qIndex, priceIndex, taxIndex)
        val independent = values.indices.filter { it !in reserved }
        // Only values not used as quantity, price or tax count as evidence. Continuing the
        // example, [2, 10, 3, 20, 23] leaves 20 and 23, so both errors are 0 and evidence is 2.
        val netError = independent.minOfOrNull { relativeError(values[it], net) } ?: 1.0
        val totalError = independent.minOfOrNull { relativeError(values[it], net + vatAmount) } ?: 1.0
        val hasNet = netError <= 0.055
        val hasTotal = totalError <= 0.055
        val evidence = (if (hasNet) 1 else 0) + (if (hasTotal) 1 else 0)
        // With exactly three values there is nothing left to check, so the candidate survives here
        // with evidence 0, and inferRowSemantics then refuses to accept it.
        if (evidence == 0 && values.size >= 4) return null

        // The distance to the closest listed rate is capped at 0.12 and weighted by 0.8. A rate of
        // 0.15 is in the list, so it adds nothing.
        val nearestRate = commonRates.minOf { kotlin.math.abs(it - vatRate) }
        // The fractional part of the quantity costs up to 0.04. For example, 2.5 adds 0.02.
        val integerPenalty = abs(q - q.toInt()).coerceAtMost(1.0) * 0.04
        val implausibleQuantityPenalty = when {
            q > 10_000.0 -> 0.28
            q > 1_000.0 -> 0.12
            else -> 0.0
        }
        // A missing total or net adds 0.13, and both missing adds 0.34. In the earlier example
        // only the order penalty remains, giving a confidence of up to 0.98.
        val evidencePenalty = when (evidence) {
            2 -> 0.0
            1 -> 0.13
            else -> 0.34
        }
        val score = netError.coerceAtMost(0.35) * 0.38 +
            totalError.coerceAtMost(0.35) * 0.38 +
            nearestRate.coerceAtMost(0.12) * 0.80 +
            integerPenalty + implausibleQuantityPenalty + evidencePenalty +
            orderPenalty(headerOrder, qIndex, priceIndex, taxIndex)
        return SemanticCandidate(q, price, vatRate.coerceIn(0.0, 1.0), vatAmount, score, evidence)
    }

    /**
     * Used for rows without tax. The net must match another value within 2%, and the fixed 0.05
     * makes an exact untaxed fit score just above an exact taxed fit with both pieces of evidence.
     * For example, [3, 4, 12] scores 0.05 for both 3×4 and 4×3, and the tie keeps quantity 3 and
     * cost 4.
     */
    private fun considerNoTax(
        values: List<Double>,
        headerOrder: Map<HeaderField, Int>,
        qIndex: Int,
        priceIndex: Int
    ): SemanticCandidate? {
        if (qIndex == priceIndex) return null
        val q = values[qIndex]
        val price = values[priceIndex]
        if (q <= 0.0 || q > 100_000.0 || price <= 0.0 || price > 10_000_000.0) return null
        val net = q * price
        val others = values.indices.filter { it != qIndex && it != priceIndex }
        if (others.isEmpty()) return null
        val netError = others.minOf { relativeError(values[it], net) }
        // This is stricter than the 5.5% tolerance for taxed candidates, because there is no
        // second piece of evidence.
        if (netError > 0.020) return null
        // Unless the quantity is 1, the value closest to the line total must not be below the unit price.
        if (q != 1.0) {
            val nearestOther = others.minBy { relativeError(values[it], net) }
            if (values[nearestOther] < price) return null
        }
        val integerPenalty = abs(q - q.toInt()).coerceAtMost(1.0) * 0.04
        // No VAT index is passed, so -1 stands in for it in the VAT comparisons.
        val score = netError * 0.76 + integerPenalty + (if (q > 1_000.0) 0.12 else 0.0) +
            orderPenalty(headerOrder, qIndex, priceIndex, -1) + 0.05
        return SemanticCandidate(q, price, 0.0, 0.0, score, evidence = 2)
    }

    /**
     * Only consecutive lines are merged, when their normalised names are equal and both quantity
     * and cost agree within 0.1%. The first line is kept, and equal lines that are not adjacent
     * all remain.
     */
    private fun dedupeAdjacentLines(lines: List<ScannedPurchaseLine>): List<ScannedPurchaseLine> {
        if (lines.isEmpty()) return lines
        val result = mutableListOf<ScannedPurchaseLine>()
        lines.forEach { line ->
            val previous = result.lastOrNull()
            val same = previous != null &&
                normalizeSearch(previous.rawName) == normalizeSearch(line.rawName) &&
                relativeError(previous.quantity, line.quantity) < 0.001 &&
                relativeError(previous.unitCost, line.unitCost) < 0.001
            if (!same) result += line
        }
        return result
    }

    // ------------------------------------------------------------------
    // Numbers and identifiers

    private fun stripProductIdentifiers(text: String, product: Product): String {
        // Identifiers shorter than three characters after trimming are skipped. Every occurrence
        // is replaced by a space, ignoring case.
        var t = normalizeDigits(text)
        listOf(product.barcode, product.code).filter { it.trim().length >= 3 }.forEach { id ->
            val normalized = normalizeDigits(id.trim())
            t = t.replace(normalized, " ", ignoreCase = true)
        }
        return t
    }

    /**
     * Uses the same shape rule as isCodeToken but without the six-digit clause, so long pure
     * numbers stay in the text as values. The remaining tokens are joined with single spaces.
     */
    private fun stripLikelyStandaloneCode(text: String): String {
        val tokens = text.split(Regex("")).filterNot { token ->
            val t = normalizeDigits(token).trim(*charArrayOf())
            val digits = t.count { it.isDigit() }
            val letters = t.count { it.isLetter() }
            t.length in 3..40 && digits >= 2 && (t.contains('-') || t.contains('_') || letters in 1..3)
        }
        return tokens.joinToString(" ")
    }

    /**
     * Searches the whole row, not the residual, and returns the first match of 3 to 32 characters
     * that has two digits and a letter or a separator, or an empty string.
     */
    private fun extractLikelyItemCode(text: String): String {
        val normalized = normalizeDigits(text)
        return Regex("")
            .findAll(normalized)
            .map { it.value.trim() }
            .firstOrNull { value ->
                value.length in 3..32 && value.count { it.isDigit() } >= 2 &&
                    (value.any { it.isLetter() } || value.contains('-') || value.contains('_'))
            }.orEmpty()
    }

    /**
     * Matches that fail to parse, or parse to a non-finite value, are dropped.
     */
    private fun numericValues(text: String): List<Double> {
        val normalized = normalizeDigits(text)
        return Regex("")
            .findAll(normalized)
            .mapNotNull { match -> parseFlexibleNumber(match.value) }
            .filter { it.isFinite() }
            .toList()
    }

    /**
     * When both separators appear, the last one is the decimal mark and the other is removed:
     * "1.234,50" and "1,234.50" both give 1234.5. A comma alone is a decimal mark with 1 or 2
     * digits after it ("12,5" gives 12.5) and a thousands mark otherwise ("1,250" gives 1250). A
     * dot followed by exactly three digits is a thousands mark ("1.250" gives 1250), while "12.50"
     * stays 12.5.
     */
    private fun parseFlexibleNumber(raw: String): Double? {
        var s = normalizeDigits(raw).trim().trim(*charArrayOf()).replace(" ", "")
        if (s.isBlank()) return null
        val comma = s.lastIndexOf(',')
        val dot = s.lastIndexOf('.')
        if (comma >= 0 && dot >= 0) {
            val decimal = if (comma > dot) ',' else '.'
            val thousand = if (decimal == ',') '.' else ','
            s = s.replace(thousand.toString(), "").replace(decimal, '.')
        } else if (comma >= 0) {
            val decimals = s.length - comma - 1
            s = if (decimals in 1..2) s.replace(',', '.') else s.replace(",", "")
        } else if (dot >= 0 && s.length - dot - 1 == 3 && s.substring(0, dot).length >= 1) {
            s = s.replace(".", "")
        }
        return s.toDoubleOrNull()
    }

    /**
     * The denominator is at least 1, so for expected values below 1 this is an absolute error. For
     * example, observed 0.6 against expected 0.5 gives 0.1.
     */
    private fun relativeError(observed: Double, expected: Double): Double =
        kotlin.math.abs(observed - expected) / maxOf(kotlin.math.abs(expected), 1.0)

    /**
     * Maps the two Arabic-Indic digit ranges to ASCII digits one character at a time, so the
     * length and every other character are preserved.
     */
    private fun normalizeDigits(value: String): String = buildString(value.length) {
        value.forEach { ch ->
            append(
                when (ch) {
                    in '\u0660'..'\u0669' -> ('0' + (ch - '\u0660'))
                    in '\u06F0'..'\u06F9' -> ('0' + (ch - '\u06F0'))
                    else -> ch
                }
            )
        }
    }

    /**
     * After the digits, lowercases, strips the listed Arabic marks, and folds alef, ya, ta marbuta
     * and hamza-seat variants together. Labels and text are both passed through this, so the
     * spelling variants compare as equal.
     */
    private fun normalizeSearch(value: String): String = normalizeDigits(value)
        .lowercase(Locale.ROOT)
        .replace(Regex("[\u064E\u064B\u064F\u064C\u0650\u064D\u0652\u0651\u0640]"), "")
        .replace('أ', 'ا')
        .replace('إ', 'ا')
        .replace('آ', 'ا')
        .replace('ى', 'ي')
        .replace('ة', 'ه')
        .replace('ؤ', 'و')
        .replace('ئ', 'ي')
        .replace(Regex(""), " ")
        .trim()
        .replace(Regex(""), " ")

    /**
     * Blank needles never match. The needle is escaped, so it is matched literally anywhere in the
     * haystack.
     */
    private fun containsToken(haystack: String, needle: String): Boolean {
        if (needle.isBlank()) return false
        return Regex("""${Regex.escape(needle)}""").containsMatchIn(haystack)
    }

    /**
     * A confidence of 0.0 with a null product means no tier matched.
     */
    private data class ProductMatch(val product: Product?, val confidence: Double)

    /**
     * Precomputes normalised fields for each product, keeping only the digits of the barcode.
     */
    private class ProductMatcher(products: List<Product>) {
        private data class IndexedProduct(
            val product: Product,
            val code: String,
            val barcode: String,
            val arabic: String,
            val english: String
        )

        private val indexed = products.map { product ->
            IndexedProduct(
                product = product,
                code = normalizeSearch(normalizeDigits(product.code)),
                barcode = normalizeDigits(product.barcode).filter(Char::isDigit),
                arabic = normalizeSearch(product.arabicName),
                english = normalizeSearch(product.englishName)
            )
        }

        /**
         * Tries the tiers in order: barcode (1.0), code (0.99), exact name (0.98), then
         * containment of the product name (0.94). Within a tier the first product in list order
         * wins, and the first tier to match returns.
         */
        fun authoritativeMatch(rawName: String, fullRow: String): ProductMatch {
            val name = normalizeSearch(rawName)
            val normalizedRow = normalizeSearch(normalizeDigits(fullRow))
            val rowNumbers = Regex("")
                .findAll(normalizeDigits(fullRow))
                .map { it.value }
                .toSet()

            // The barcode needs at least five digits and must equal a whole numeric run found in
            // the row, not merely appear inside a longer run.
            indexed.firstOrNull { it.barcode.length >= 5 && rowNumbers.contains(it.barcode) }?.let {
                return ProductMatch(it.product, 1.0)
            }
            // A code must have at least three characters and either a letter or four digits, so
            // short numeric codes cannot match stray quantities.
            indexed.firstOrNull { item ->
                val code = item.code
                code.length >= 3 && containsToken(normalizedRow, code) &&
                    (code.any(Char::isLetter) || code.count(Char::isDigit) >= 4)
            }?.let {
                return ProductMatch(it.product, 0.99)
            }
            indexed.firstOrNull { productItem ->
                (productItem.arabic.length >= 3 && name == productItem.arabic) ||
                    (productItem.english.length >= 3 && name == productItem.english)
            }?.let {
                return ProductMatch(it.product, 0.98)
            }
            // The scanned name must contain the product name, not the other way round, and names
            // shorter than five characters are skipped in this tier.
            indexed.firstOrNull { productItem ->
                (productItem.arabic.length >= 5 && name.contains(productItem.arabic)) ||
                    (productItem.english.length >= 5 && name.contains(productItem.english))
            }?.let {
                return ProductMatch(it.product, 0.94)
            }
            // An unmatched row adds nothing from matching to the line confidence and gets the
            // not-in-inventory warning in parse.
            return ProductMatch(null, 0.0)
        }
    }
}
